package com.bradania.desktop.library

/** Per-row display state: whether the paper is downloaded, its progress, and when it was last
 *  opened. */
data class RowState(
    val downloaded: Boolean = false,
    val progress: Float? = null,
    val hasProgress: Boolean = false,
    val lastOpenedAt: Long? = null,
) {
    companion object {
        /**
         * Shared all-default state for rows with nothing recorded: not downloaded, no progress,
         * never opened.
         */
        val NONE = RowState()
    }
}
