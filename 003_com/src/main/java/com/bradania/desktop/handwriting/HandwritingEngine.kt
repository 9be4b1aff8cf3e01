package com.bradania.desktop.handwriting

import com.bradania.mendeley.handwriting.InkStroke

/**
 * The handwriting recognition used by [DesktopHandwriting], independent of platform.
 *
 * - [status] reports what the engine can do; [refresh] asks for a fresh answer.
 * - [readLine] returns candidate readings of a line of strokes, or null.
 */
interface HandwritingEngine {
    /**
     * With refresh false, a previously found status may be answered again.
     */
    suspend fun status(refresh: Boolean = false): EngineStatus
    /**
     * Null means no reading at all, which is distinct from an empty list of candidates.
     */
    suspend fun readLine(
        recognizer: InstalledRecognizer,
        strokes: List<InkStroke>,
        maxCandidates: Int,
    ): List<String>?

    /**
     * Every platform without a recogniser: [status] is [EngineStatus.NotWindows] and
     * [readLine] always returns null.
     */
    object Unsupported : HandwritingEngine {
        // The answer never changes, so refresh is ignored.
        override suspend fun status(refresh: Boolean) = EngineStatus.NotWindows
        override suspend fun readLine(
            recognizer: InstalledRecognizer,
            strokes: List<InkStroke>,
            maxCandidates: Int,
        ) = null
    }
}
