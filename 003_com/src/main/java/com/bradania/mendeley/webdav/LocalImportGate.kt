package com.bradania.mendeley.webdav

import java.io.File

/** Decides whether local files may be fetched and opened. */
interface LocalImportGate {
    fun mayFetch(): Boolean

    /**
     * Suspending, so an implementation may wait before answering.
     */
    suspend fun mayOpen(file: File): Boolean
}
