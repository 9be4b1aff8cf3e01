package com.bradania.mendeley.reader

/**
 * Where in the app a reorder happened, for [ReorderUsage.moved].
 */
enum class ReorderTarget(val wire: String) {
    /**
     * Each wire string forms the prefix of the recorded value, as in "sidebar_drag".
     */
    PANES("panes"),
    READING_PDF("reading_pdf"),
    SIDEBAR("sidebar"),
    COLUMN("column"),
}
