package com.bradania.desktop.ocr

import com.bradania.zotero.pdf.ocr.PxRect

/** One recognized word with its box geometry. */
data class OcrWordBox(val text: String, val x: Float, val y: Float, val width: Float, val height: Float) {
    /**
     * The right and bottom edges come from the origin plus the size; x 2 and width 5 give a right
     * edge of 7.
     */
    val rect: PxRect get() = PxRect(x.toDouble(), y.toDouble(), (x + width).toDouble(), (y + height).toDouble())
}
