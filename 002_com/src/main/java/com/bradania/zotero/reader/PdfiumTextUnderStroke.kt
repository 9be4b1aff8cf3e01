/*
 * Turns highlight pen strokes on one page into captured text and line rectangles, using the open
 * document's character boxes. Each stroke's search rectangle picks glyph runs, and their selection
 * rectangles become page boxes that HighlightPen turns into marks. The runs covered by all the
 * marks then supply the text and its rectangles. When nothing usable is found, the optional
 * fallback answers instead.
 */
package com.bradania.zotero.reader

import android.graphics.RectF

import com.bradania.mendeley.reader.CapturedText
import com.bradania.mendeley.reader.PageBox
import com.bradania.mendeley.text.CjkText
import com.bradania.zotero.pdf.OpenPdfDocument

import kotlin.math.max
import kotlin.math.min

/**
 * Captures the PDFium-extracted text under highlight pen strokes: the glyph runs near each stroke
 * give the text lines, the stroke is marked against those lines, and the runs the marks cover give
 * the text and its line rectangles.
 */
class PdfiumTextUnderStroke(
    private val document: () -> OpenPdfDocument?,
    /** Consulted only when the page text yields nothing under the strokes (e.g. a scanned page). */
    private val fallback: TextUnderStroke? = null,
) : TextUnderStroke {

    /** Null when no document is open, without asking the fallback. */
    override suspend fun capture(pageIndex: Int, strokes: List<HighlightPenStroke>): CapturedText? {
        val doc = document() ?: return null
        // Character boxes are read once and shared by every stroke and by the covered-run step.
        val boxes = doc.charBoxes(pageIndex)
        val marks = ArrayList<PageBox>()
        for (stroke in strokes) {
            // Strokes without a search rectangle add no marks.
            val search = stroke.searchRect ?: continue
            // The text lines near the stroke, each with the glyph run it holds.
            val pieces = HighlightPen.runsIn(boxes, search).flatMap { run ->
                doc.selectionRects(pageIndex, run).map { r ->
                    PageBox(r.left, min(r.top, r.bottom), r.right, max(r.top, r.bottom)) to run
                }
            }
            // Marks from all strokes are collected first, so coveredRuns sees every stroke
            // together.
            marks += HighlightPen.marks(stroke, HighlightPen.penLines(pieces, boxes))
        }
        val lineRects = ArrayList<RectF>()
        val parts = ArrayList<String>()
        for (run in HighlightPen.coveredRuns(boxes, marks)) {
            val text = doc.selectedText(pageIndex, run).trim()
            // A run whose text trims to empty adds no rectangles either.
            if (text.isEmpty()) continue
            parts += text
            lineRects += HighlightPen.lineRects(doc.selectionRects(pageIndex, run), run, boxes)
        }
        val text = CjkText.collapseSpaces(parts.joinToString(" ")).trim()
        // Both text and at least one rectangle are needed. Otherwise, including when strokes is
        // empty, the fallback answers, or the result is null when there is no fallback.
        if (text.isNotEmpty() && lineRects.isNotEmpty()) return CapturedText(lineRects, text)
        return fallback?.capture(pageIndex, strokes)
    }
}
