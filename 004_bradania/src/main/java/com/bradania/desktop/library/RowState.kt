package com.bradania.desktop.library

/** Per-row progress/state surfaced on the library rows. */
data class RowState(
    val downloaded: Boolean = false,
    val progress: Float? = null,
    val hasProgress: Boolean = false,
    val lastOpenedAt: Long? = null,
    val markedRead: Boolean = false,
    /** Star flag — the user's favorites shelf. */
    val starred: Boolean = false,
) {
    /**
     * NONE is the all-defaults instance, meaning not downloaded, no progress, never opened, unread
     * and unstarred.
     */
    companion object {
        val NONE = RowState()
    }
}
