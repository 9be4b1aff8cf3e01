package com.bradania.zotero.reader

import android.graphics.RectF

import com.bradania.zotero.pdf.ocr.OcrTextLayer
import com.bradania.mendeley.reader.CapturedText

/**
 * Text under pen strokes, taken from an OCR text layer.
 *
 * @property layer Supplies the layer, or null when there is none.
 */
class OcrTextUnderStroke(private val layer: () -> OcrTextLayer?) : TextUnderStroke {

    override suspend fun capture(pageIndex: Int, strokes: List<HighlightPenStroke>): CapturedText? {
        // A missing layer, page or line set, no marks, or no hit all give null rather than empty
        // text.
        val layer = layer() ?: return null
        val page = layer.page(pageIndex) ?: return null
        val lines = page.lines ?: return null
        val marks = HighlightPen.ocrMarks(lines, strokes)
        if (marks.isEmpty()) return null
        val hit = layer.highlight(marks, pageIndex) ?: return null
        // The OCR rect's maxY goes in the top slot and minY in the bottom slot.
        val rects = hit.rects.map { rect -> RectF(rect.minX.toFloat(), rect.maxY.toFloat(), rect.maxX.toFloat(), rect.minY.toFloat()) }
        return CapturedText(rects, hit.text)
    }
}
