package com.bradania.zotero.reading

/**
 * This document's learned running-header/footer bands — lines that recur at the top or
 * bottom of pages and should not read as body text. [FIXED] is the default with nothing learned.
 */
data class MarginBands(
    /** Top band, null when none was learned. */
    val head: Float? = null,
    /** Bottom band, null when none was learned. */
    val foot: Float? = null,
    val headPages: Set<Int> = emptySet(),
    val footPages: Set<Int> = emptySet(),
    /** Every learned band line: where it sits, on how many pages, its text and which side. */
    val rows: List<Row> = emptyList(),
) {
    /**
     * Value equality over top, pages, text and side lets duplicate rows compare equal.
     */
    data class Row(
        /** Y of the band line's top. */
        val top: Float,
        /** How many pages carry it. */
        val pages: Int,
        val text: String,
        val atHead: Boolean,
    )

    /** Whether learning found a head or foot band. */
    val isLearned: Boolean get() = head != null || foot != null

    companion object {
        /** The state with no bands learned: both bands null, no pages, no rows. */
        val FIXED: MarginBands = MarginBands()
    }
}
