package com.bradania.zotero.pdf.ocr

/** The OCR recognition state of one attachment. */
sealed interface OcrStatus {
    /** Not checked yet. */
    data object Unknown : OcrStatus

    /** OCR does not apply to the file. */
    data object NotNeeded : OcrStatus

    /** Recognition is running: [done] of [total] pages finished. */
    data class Recognizing(val done: Int, val total: Int) : OcrStatus

    /** An on-device text layer exists. */
    data object Ready : OcrStatus

    /** Recognition failed. */
    data object Failed : OcrStatus
}
