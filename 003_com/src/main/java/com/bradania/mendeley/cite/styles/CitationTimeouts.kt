package com.bradania.mendeley.cite.styles

/** Timeouts, in milliseconds, for citation copy and export. */
object CitationTimeouts {
    /**
     * Copy has a shorter limit than export.
     */
    const val COPY_MILLIS: Long = 4_000

    const val EXPORT_MILLIS: Long = 15_000
}
