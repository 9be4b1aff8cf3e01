package com.bradania.desktop.companion

import java.io.File

/**
 * One open document in the companion's tab bar. Implemented by [NoteDocument] and
 * [DocumentPreview], so the shell manages open files, unsaved state, and scroll memory uniformly
 * without knowing which kind a tab is.
 */
sealed interface CompanionDocument {
    /**
     * Identifies the tab's backing file on disk.
     */
    val file: File

    /** Last visible topmost block index; banks the scroll position across tab switches. */
    var scrollAnchor: Int

    /** Pixel offset within [scrollAnchor]. */
    var scrollOffset: Int

    /** True while the document holds work not yet written to disk. */
    val hasUnsavedWork: Boolean

    /** Flushes pending work; [appClosing] is true when the app is shutting down. */
    suspend fun flush(appClosing: Boolean = false)
}
