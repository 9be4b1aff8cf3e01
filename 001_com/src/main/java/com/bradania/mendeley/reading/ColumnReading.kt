package com.bradania.mendeley.reading

/** How a page's columns are read and shown. [NONE] is the empty reading. */
internal class ColumnReading(
    /** x of the column split, or null when there is none. */
    val splitX: Float?,
    /** Width of the content the split applies to. */
    val contentWidth: Float,
    /** Whether the page is shown as two columns. */
    val showsTwoColumns: Boolean,
    /** Whether the page is read as one column. */
    val readsAsOneColumn: Boolean,
) {
    companion object {
        /**
         * Holds no split, zero content width, and neither display flag, so a page without column
         * data can use it instead of null.
         */
        val NONE = ColumnReading(splitX = null, contentWidth = 0f, showsTwoColumns = false, readsAsOneColumn = false)
    }
}
