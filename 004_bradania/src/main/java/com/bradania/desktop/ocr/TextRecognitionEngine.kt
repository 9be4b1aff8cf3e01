package com.bradania.desktop.ocr

import com.bradania.zotero.pdf.ocr.RawLine

/** A text recognition backend that turns page bitmaps into raw lines. */
interface TextRecognitionEngine {
    /**
     * Pass refresh = true to re-check availability rather than reuse an earlier answer.
     */
    fun availability(refresh: Boolean = false): OcrAvailability
    /**
     * Null signals recognition could not run, distinct from an empty list of lines.
     */
    fun recognize(image: OcrImage, languageTag: String): List<RawLine>?
}
