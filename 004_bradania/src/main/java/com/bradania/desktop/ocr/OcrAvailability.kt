package com.bradania.desktop.ocr

/** Whether OCR can run in this process. */
sealed interface OcrAvailability {

    /** The OCR engine is present and usable. */
    data class Available(
        /** Languages the installed OCR engine reports. */
        val languages: List<OcrLanguage>,
        /** The engine's largest accepted image dimension, in pixels. */
        val maxImageDimension: Int,
        /** The API binding that served the call. */
        val binding: String,
    ) : OcrAvailability

    /** OCR was attempted and did not run. */
    data class Unavailable(val reason: Reason, val detail: String) : OcrAvailability

    /** Not running on Windows. */
    data object NotWindows : OcrAvailability

    /**
     * Why OCR was attempted and did not run. NotWindows covers the non-Windows case separately, so
     * these reasons apply only where OCR could otherwise run.
     */
    enum class Reason {
        /** The platform binding resolved to a different release than the one expected. */
        BINDING_MISMATCH,

        /** No recognition runtime is installed for any language. */
        NO_RUNTIME,

        /** The engine is present but a call into it failed. */
        ENGINE_FAILED,
    }
}
