package com.bradania.mendeley.reader

/** Outcome of capturing text from a selection. */
enum class TextCaptureOutcome {
    CREATED,

    NO_SELECTION,

    /**
     * The selection exists but capture is not allowed.
     */
    NOT_ENTITLED,

    FAILED,
}
