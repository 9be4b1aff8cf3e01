/*
 * Selects the word under a packed page point, using the PDF text layer when a character is hit and
 * the page's OCR words otherwise, and records which kind of anchor the selection started from.
 */
package com.bradania.desktop.reader

import com.bradania.desktop.ocr.OcrSelection
import com.bradania.zotero.pdf.OpenPdfDocument

internal suspend fun ReaderState.selectWordAt(doc: OpenPdfDocument, pageIndex: Int, point: Long) {
    val charIndex = doc.charIndexAt(pageIndex, point)
    if (charIndex < 0) {
        // No text layer at this point: fall back to the OCR result of the page.
        val page = ocr.page(pageIndex) ?: return
        // The point packs x as float bits in the high 32 bits and y in the low 32.
        val x = Float.fromBits((point shr 32).toInt()).toDouble()
        val y = Float.fromBits((point and 0xFFFFFFFFL).toInt()).toDouble()
        val caret = OcrSelection.caretAt(page, x, y) ?: return
        val word = OcrSelection.wordAt(page, caret) ?: return
        ocrAnchor = pageIndex to word.start
        anchor = null
        applyRecognized(pageIndex, word)
        return
    }
    val range = doc.wordRangeAt(pageIndex, charIndex) ?: return
    anchor = pageIndex to range.first
    ocrAnchor = null
    selectedAnnotationId = null
    apply(doc, pageIndex, range)
}
