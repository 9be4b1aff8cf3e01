package com.bradania.zotero.cite.styles

/**
 * Budgets in milliseconds, each covering a whole operation rather than one request.
 */
object CitationTimeouts {
    /** Time budget for a whole export, including formatting and delivery. */
    const val EXPORT_MILLIS: Long = 15_000L

    /** Time budget for a whole clipboard copy, including the remote round trip. */
    const val COPY_MILLIS: Long = 4_000L
}
