package com.bradania.mendeley.reader

/**
 * A page box given by its edges; empty unless left < right and bottom < top.
 */
data class PageBox(val left: Float, val bottom: Float, val right: Float, val top: Float) {
    /**
     * Zero width or height counts as empty, as do swapped edges.
     */
    val isEmpty: Boolean get() = right <= left || top <= bottom
}
