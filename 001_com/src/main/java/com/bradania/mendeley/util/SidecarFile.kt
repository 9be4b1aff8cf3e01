/*
 * Holds one process-wide listener and calls it whenever a sidecar file is reported as written.
 * Setting a new listener replaces the old one.
 */
package com.bradania.mendeley.util

import java.io.File

/**
 * Hook for sidecar writes: one process-wide listener told about each sidecar file written,
 * so a watcher (the LaTeX family catalogue) can react without polling.
 */
object SidecarFile {

    /**
     * Volatile, so a listener set on one thread is seen by writes reported from others; the
     * default listener does nothing.
     */
    @Volatile
    private var onWritten: (File) -> Unit = {}

    /** Replaces the listener called after a sidecar file is written. */
    fun setOnWritten(listener: (File) -> Unit) {
        onWritten = listener
    }

    /** Reports that [file] was just written. */
    fun written(file: File) = onWritten(file)
}
