package com.bradania.zotero.pdf.ocr

/**
 * Version of the recognition procedure.
 */
object OcrRecognizerVersion {
    /**
     * Compile-time constant, inlined into callers; recompile them after changing it.
     */
    const val VERSION = 1
}
