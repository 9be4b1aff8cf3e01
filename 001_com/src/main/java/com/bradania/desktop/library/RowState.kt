package com.bradania.desktop.library

/**
 * Every field defaults to its empty value, so NONE is the state of a document neither downloaded
 * nor read.
 */
data class RowState(
    val downloaded: Boolean = false,
    val progress: Float? = null,
    val hasProgress: Boolean = false,
    val lastOpenedAt: Long? = null,
    /** The downloaded document is a web snapshot. */
    val webPage: Boolean = false,
) {
    companion object {
        /**
         * Compared by value, so any instance with all default fields equals NONE.
         */
        val NONE = RowState()
    }
}
