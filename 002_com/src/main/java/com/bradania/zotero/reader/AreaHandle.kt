/*
 * One value per press target, and each corner value names the corner it resizes.
 */
package com.bradania.zotero.reader

/**
 * The part of an AREA highlight a press landed on: the body (move) or one of the four corners
 * (resize). See [AreaHighlightEdit].
 */
enum class AreaHandle {
    BODY,
    TOP_LEFT,
    TOP_RIGHT,
    BOTTOM_LEFT,
    BOTTOM_RIGHT,
}
