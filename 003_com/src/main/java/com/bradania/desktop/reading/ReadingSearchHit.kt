/*
 * Marks a search match's character range within one item, or its caption.
 */
package com.bradania.desktop.reading

data class ReadingSearchHit(
    val itemIndex: Int,
    val start: Int,
    val end: Int,
    val inCaption: Boolean = false,
)
