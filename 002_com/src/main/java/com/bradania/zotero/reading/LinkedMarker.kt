package com.bradania.zotero.reading

/**
 * A note marker's box on a page, together with the id of the entry block it links to.
 */
data class LinkedMarker(
    val pageIndex: Int,
    val left: Float,
    val bottom: Float,
    val right: Float,
    val top: Float,
    val entryBlockId: String,
) {
    /**
     * Height is positive only while top lies above bottom, as in PDF coordinates where y grows
     * upward.
     */
    val height: Float get() = top - bottom
    /**
     * The vertical centre of the box, for example 105 for bottom 100 and top 110.
     */
    val midY: Float get() = (top + bottom) / 2
}
