package com.bradania.desktop.reader

import com.bradania.mendeley.annotations.AnnotationSyncEngine
import com.bradania.mendeley.ink.InkSyncEngine

/**
 * Cloud sync operations the reader uses for the open paper.
 */
internal interface PaperSyncBackend {
    /**
     * Callers check this before syncAnnotations; only the interface declares it, so nothing here
     * ties it to the sync result, and an implementation must keep them consistent.
     */
    val canSyncAnnotations: Boolean
    /** Reconciles the annotations of the given document; null when no sync took place. */
    suspend fun syncAnnotations(doc: ByteArray): AnnotationSyncEngine.Outcome?
    suspend fun syncInk(input: InkSyncEngine.Input, readingState: InkSyncEngine.ReadingStateShare?): InkSyncEngine.Outcome?
    /** Reads the cloud annotations back as JSON, null when unavailable. */
    suspend fun remoteAnnotationsJson(): String?
    suspend fun markRead()
}
