package com.bradania.zotero.reading

/** The detected column layout for a page. */
internal class ColumnReading(
    /** Where a two-column page splits, if anywhere. */
    val splitX: Float?,
    /** The width of the page's content area. */
    val contentWidth: Float,
    /** `true` when the page reads as two columns. */
    val showsTwoColumns: Boolean,
    /** `true` when the page has a single reading column. */
    val readsAsOneColumn: Boolean,
) {
    /**
     * Both flags false, so NONE reads as neither one nor two columns.
     */
    companion object {
        /** No column layout: no split, zero width. */
        val NONE: ColumnReading = ColumnReading(
            null, 0f, showsTwoColumns = false, readsAsOneColumn = false,
        )
    }
}
