package com.bradania.mendeley.handwriting

/**
 * Turns a page's ink strokes into [HandwritingPageText].
 *
 * [signature] identifies the recogniser.
 */
interface HandwritingRecognizing {
    val signature: String

    /**
     * Result is nullable; callers must handle null separately from empty text.
     */
    suspend fun recognize(strokes: List<InkStroke>): HandwritingPageText?
}
