package com.bradania.zotero.reader

/** Which reorderable surface the move happened on. */
enum class ReorderTarget(val wire: String) {
    /**
     * Wire values are reported to analytics; renaming one changes the reported data.
     */
    PANES("panes"),

    READING_PDF("reading_pdf"),

    SIDEBAR("sidebar"),

    COLUMN("column"),
}
