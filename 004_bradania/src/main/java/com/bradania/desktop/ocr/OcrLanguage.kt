package com.bradania.desktop.ocr

/**
 * One language the installed OCR engine can recognise.
 */
data class OcrLanguage(
    /** Language tag, e.g. `en-US`. */
    val tag: String,
    /** Human-readable name. */
    val displayName: String,
)
