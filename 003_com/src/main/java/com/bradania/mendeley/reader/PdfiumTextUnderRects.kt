package com.bradania.mendeley.reader

import android.graphics.RectF

import com.bradania.mendeley.pdf.OpenPdfDocument
import com.bradania.mendeley.text.CjkText

import kotlin.math.abs

/**
 * Captures the PDFium-extracted text under a set of drawn page rectangles,
 * together with the line rectangles of the character runs the stroke covers.
 */
class PdfiumTextUnderRects(
    private val document: () -> OpenPdfDocument?,
    /**
     * Caller-supplied fallback ([TextUnderRects]) consulted only when the
     * extraction yields no text or no usable line rectangles.
     */
    private val fallback: TextUnderRects? = null,
) : TextUnderRects {
    /**
     * Returns null when no document is open, without asking the fallback; the fallback is used
     * only when extraction runs but gives no text or no usable line rectangles.
     */
    override suspend fun capture(pageIndex: Int, rects: List<PageBox>): CapturedText? {
        val doc = document() ?: return null
        val boxes = doc.charBoxes(pageIndex)
        // Character runs covered by the pen footprint over the drawn rectangles.
        val runs = HighlightPen.coveredRuns(boxes, rects)
        val lineRects = ArrayList<RectF>()
        val parts = ArrayList<String>()
        for (run in runs) {
            val text = doc.selectedText(pageIndex, run).trim()
            // Runs whose text trims to empty add neither text nor rectangles, so the captured text
            // and the rectangles always come from the same runs.
            if (text.isNotEmpty()) {
                parts.add(text)
                // Skip degenerate or implausibly tall line rectangles.
                lineRects += doc.selectionRects(pageIndex, run).filter {
                    // Keeps rectangles wider than 0.5 and between 0.5 and 48 tall in either
                    // vertical direction; a 60-unit-tall box is dropped.
                    it.width() > 0.5f && abs(it.top - it.bottom) in 0.5f..48f
                }
            }
        }
        // Parts are joined with single spaces and then passed through CjkText.collapseSpaces.
        val text = CjkText.collapseSpaces(parts.joinToString(" ")).trim()
        if (text.isNotEmpty() && lineRects.isNotEmpty()) {
            return CapturedText(lineRects, text)
        }
        return fallback?.capture(pageIndex, rects)
    }

}
