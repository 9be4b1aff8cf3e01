package com.bradania.zotero.reader

/**
 * The outcome of turning the user's selection into a stored text highlight.
 */
enum class TextCaptureOutcome {
    CREATED,
    NO_SELECTION,
    NOT_ENTITLED,
    FAILED,
    /**
     * Unlike the other values, this one is not an end state of the capture.
     */
    RECOGNIZING,
}
