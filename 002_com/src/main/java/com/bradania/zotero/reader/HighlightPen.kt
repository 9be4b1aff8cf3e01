package com.bradania.zotero.reader

import android.graphics.RectF
import com.bradania.zotero.pdf.ocr.OcrLine
import com.bradania.zotero.pdf.ocr.OcrRect
import kotlin.math.abs
import com.bradania.mendeley.reader.PageBox

/** This box as the pen's trace sees it: x from left to right, y from bottom to top. */
private val PageBox.traceBox: HighlightPenTrace.Box get() = HighlightPenTrace.Box(left, bottom, right, top)

internal object HighlightPen {

    const val MARKER_WIDTH_PT = 20f

    const val MARKER_ALPHA = 89

    const val MAX_LINE_HEIGHT_PT = 48f

    private const val GLYPH_SHAPE = 2.5f

    fun marks(stroke: HighlightPenStroke, lines: List<PageBox>): List<PageBox> =
        HighlightPenTrace.marks(
            stroke.tip,
            stroke.ink?.let(PageBox::traceBox),
            lines.map(PageBox::traceBox),
        ).map { PageBox(it.minX, it.minY, it.maxX, it.maxY) }

    /**
     * Returns maximal runs of consecutive glyph indices whose centres lie inside rect; boxes holds
     * four floats per glyph as left, bottom, right, top, and any trailing partial group is
     * ignored.
     */
    fun runsIn(boxes: FloatArray, rect: PageBox): List<IntRange> {
        val runs = ArrayList<IntRange>()
        var first = -1
        var last = -1
        val n = boxes.size / 4
        for (i in 0 until n) {
            val l = boxes[i * 4]; val b = boxes[i * 4 + 1]
            val r = boxes[i * 4 + 2]; val t = boxes[i * 4 + 3]
            // Boxes with zero or negative width or height are skipped without closing the current
            // run.
            if (r <= l || t <= b) continue
            val cx = (l + r) / 2; val cy = (b + t) / 2
            // The test is inclusive on all four edges, with bottom as the lower bound and top as
            // the upper.
            if (cx in rect.left..rect.right && cy in rect.bottom..rect.top) {
                if (first < 0) first = i
                last = i
            } else if (first >= 0) {
                runs += first..last
                first = -1
            }
        }
        if (first >= 0) runs += first..last
        return runs
    }

    // Drops degenerate pieces, optionally stitches stacked pieces together first, and splits every
    // piece at least twice the usual line height into bands at the glyph cells inside it.
    fun penLines(
        pieces: List<Pair<PageBox, IntRange>>,
        boxes: FloatArray,
        upOrDown: Boolean = false,
    ): List<PageBox> {
        val apiece = pieces.filter {
            // Pieces no more than half a point wide or high are dropped before any height is
            // measured.
            it.first.right - it.first.left > 0.5f && it.first.top - it.first.bottom > 0.5f
        }
        if (apiece.isEmpty()) return emptyList()
        val joined = if (upOrDown) stacked(apiece) else apiece
        // Pieces reaching twice the usual height of the joined pieces are treated as covering
        // several lines. For a usual height of 12 the limit is 24.
        val limit = HighlightPenTrace.usualHeight(joined.map { it.first.traceBox }) * 2f
        val out = ArrayList<PageBox>(joined.size)
        for ((tile, span) in joined) {
            if (tile.top - tile.bottom < limit) {
                out += tile
                continue
            }
            out += HighlightTallPiece.bands(HighlightTallPiece.cells(tile, span, boxes), limit)
        }
        return out
    }

    // Merges consecutive glyph-shaped chunks that share a column and lie no further apart
    // vertically than the wider one is wide; all other chunks are kept apart.
    internal fun stacked(pieces: List<Pair<PageBox, IntRange>>): List<Pair<PageBox, IntRange>> {
        if (pieces.size < 2) return pieces
        val out = ArrayList<Pair<PageBox, IntRange>>(pieces.size)
        var box = pieces[0].first
        var span = pieces[0].second
        var open = stackedGlyph(box)
        for (idx in 1 until pieces.size) {
            val next = pieces[idx].first
            val nextSpan = pieces[idx].second
            val across = minOf(box.right, next.right) - maxOf(box.left, next.left)
            val narrower = minOf(box.right - box.left, next.right - next.left)
            val wider = maxOf(box.right - box.left, next.right - next.left)
            // The vertical gap between the two chunks' edges; zero when they overlap.
            val apart = maxOf(0f, maxOf(box.bottom - next.top, next.bottom - box.top))
            // A merged chunk keeps merging only while the chunk that opened it was glyph-shaped
            // and the merged box stays no wider than GLYPH_SHAPE times its height. For example,
            // two 10 by 10 boxes 8 apart merge into a 10 by 28 column.
            if (open && stackedColumn(box) && stackedGlyph(next) && across >= narrower * 0.5f &&
                apart <= wider
            ) {
                box = PageBox(
                    minOf(box.left, next.left), minOf(box.bottom, next.bottom),
                    maxOf(box.right, next.right), maxOf(box.top, next.top),
                )
                // The merged span covers both index ranges, including any indices lying between
                // them.
                span = minOf(span.first, nextSpan.first)..maxOf(span.last, nextSpan.last)
            } else {
                out += box to span
                box = next
                span = nextSpan
                open = stackedGlyph(box)
            }
        }
        out += box to span
        return out
    }

    // Neither side is more than GLYPH_SHAPE times the other.
    private fun stackedGlyph(box: PageBox): Boolean {
        val w = box.right - box.left
        val h = box.top - box.bottom
        return w <= h * GLYPH_SHAPE && h <= w * GLYPH_SHAPE
    }

    // No wider than GLYPH_SHAPE times its height.
    private fun stackedColumn(box: PageBox): Boolean =
        box.right - box.left <= (box.top - box.bottom) * GLYPH_SHAPE

    // Runs of glyph indices whose centres fall inside a mark. A glyph that overlaps a mark's column
    // and rows without its centre being inside does not break the current run.
    fun coveredRuns(boxes: FloatArray, marks: List<PageBox>): List<IntRange> {
        // Empty marks are removed; with none left there are no runs.
        val search = marks.filterNot { it.isEmpty }
        if (search.isEmpty()) return emptyList()
        val runs = ArrayList<IntRange>()
        var first = -1
        var last = -1
        val n = boxes.size / 4
        for (i in 0 until n) {
            val l = boxes[i * 4]; val b = boxes[i * 4 + 1]
            val r = boxes[i * 4 + 2]; val t = boxes[i * 4 + 3]
            if (r <= l || t <= b) continue
            val cx = (l + r) / 2; val cy = (b + t) / 2
            val across = search.filter { s -> cx >= s.left && cx <= s.right }
            if (across.any { s -> cy >= s.bottom && cy <= s.top }) {
                if (first < 0) first = i
                last = i
            } else if (across.none { s -> b < s.top && t > s.bottom } && first >= 0) {
                runs += first..last
                first = -1
            }
        }
        if (first >= 0) runs += first..last
        return runs
    }

    // Highlight marks of every stroke against the OCR line boxes.
    fun ocrMarks(lines: List<OcrLine>, strokes: List<HighlightPenStroke>): List<OcrRect> {
        // Each OCR line's min and max coordinates become the trace boxes that every stroke is
        // matched against.
        if (lines.isEmpty()) return emptyList()
        val traces = lines.map {
            PageBox(it.minX.toFloat(), it.minY.toFloat(), it.maxX.toFloat(), it.maxY.toFloat())
        }
        return strokes
            .flatMap { stroke -> marks(stroke, traces) }
            .map { OcrRect(it.left.toDouble(), it.bottom.toDouble(), it.right.toDouble(), it.top.toDouble()) }
    }

    // Splits the rects in `rects` that are taller than a text line into band rects at the glyph cells
    // inside them, keeping the input order. Degenerate rects are dropped and short rects pass through
    // unchanged.
    fun lineRects(rects: List<RectF>, run: IntRange, boxes: FloatArray): List<RectF> {
        val out = ArrayList<RectF>(rects.size)
        rects.forEach forEach@{ mark ->
            if (mark.right - mark.left <= 0.5f) return@forEach
            val height = abs(mark.top - mark.bottom)
            if (height < 0.5f) return@forEach
            // Rects of up to MAX_LINE_HEIGHT_PT are kept as they are; only taller ones are split.
            if (height <= MAX_LINE_HEIGHT_PT) { out += mark; return@forEach }
            // Rects may come with top below bottom; the orientation is remembered so each band is
            // written back the same way round as its source rect.
            val up = mark.top >= mark.bottom
            val tall = PageBox(mark.left, minOf(mark.top, mark.bottom), mark.right, maxOf(mark.top, mark.bottom))
            val cells = HighlightTallPiece.cells(tall, run, boxes)
            HighlightTallPiece.bands(cells).forEach { band ->
                out += RectF(
                    band.left, if (up) band.top else band.bottom,
                    band.right, if (up) band.bottom else band.top,
                )
            }
        }
        return out
    }

    // Fetches the page's glyph boxes only when some rect is taller than a line; a tall rect that
    // yields no bands is kept as it is.
    suspend fun selectionLineRects(
        rects: List<RectF>,
        run: IntRange,
        boxes: suspend () -> FloatArray,
    ): List<RectF> {
        // A tall rect is one whose height, in either orientation, exceeds MAX_LINE_HEIGHT_PT; when
        // none is tall the input list is returned as is and the glyph boxes are never fetched.
        if (rects.none(::isTall)) return rects
        val page = boxes()
        return buildList {
            rects.forEach { mark ->
                if (!isTall(mark)) add(mark)
                else lineRects(listOf(mark), run, page).let { addAll(it.ifEmpty { listOf(mark) }) }
            }
        }
    }

    private fun isTall(mark: RectF): Boolean =
        abs(mark.top - mark.bottom) > MAX_LINE_HEIGHT_PT
}
