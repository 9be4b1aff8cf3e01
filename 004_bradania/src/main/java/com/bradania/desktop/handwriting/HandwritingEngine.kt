package com.bradania.desktop.handwriting

import com.bradania.mendeley.handwriting.InkStroke

/** The engine that reads handwritten strokes as text. */
interface HandwritingEngine {

    /** Probes the engine's status. */
    suspend fun status(refresh: Boolean = false): EngineStatus

    /** The candidate strings read from a stroke group, or null if none. */
    suspend fun readLine(
        recognizer: InstalledRecognizer,
        strokes: List<InkStroke>,
        maxCandidates: Int,
    ): List<String>?

    /** Not Windows: no engine, nothing recognised. */
    object Unsupported : HandwritingEngine {
        // Reports NotWindows for every call, whether refresh is asked for or not.
        override suspend fun status(refresh: Boolean) = EngineStatus.NotWindows
        // Always null, so callers treat every stroke group as unread on this platform.
        override suspend fun readLine(
            recognizer: InstalledRecognizer,
            strokes: List<InkStroke>,
            maxCandidates: Int,
        ): List<String>? = null
    }
}
