package com.bradania.desktop.ocr

import android.graphics.RectF
import com.bradania.zotero.pdf.ocr.OcrLine
import com.bradania.zotero.pdf.ocr.OcrPage
import com.bradania.zotero.pdf.ocr.OcrRect
import com.bradania.zotero.pdf.ocr.OcrTextLayer

/**
 * Geometry that translates a (page, point) / (page, from, to) into the
 * OCR text model of a page (lines with per-character edges).
 */
object OcrSelection {

    /** A text position: which OCR line the pointer is over and where the caret sits between glyphs. */
    data class Caret(val line: Int, val offset: Int) : Comparable<Caret> {
        /**
         * Carets order by line index first, then by offset within the line, so any caret on an
         * earlier line sorts before one on a later line.
         */
        override fun compareTo(other: Caret): Int = compareValuesBy(this, other, Caret::line, Caret::offset)
    }

    /** A selection: its [text] plus one highlight rect in [rects] per OCR line crossed. */
    data class Selected(
        val text: String,
        val rects: List<RectF>,
        val start: Caret,
        val end: Caret,
    )

    /** The caret on the line under (x, y), or on the nearest one within [tolerance], else null. */
    fun caretAt(page: OcrPage, x: Double, y: Double, tolerance: Double = 6.0): Caret? {
        var best: Pair<Int, Double>? = null
        for (i in page.lines.indices) {
            val line = page.lines[i]
            val dx = maxOf(0.0, maxOf(line.minX - x, x - line.maxX))
            val dy = maxOf(0.0, maxOf(line.minY - y, y - line.maxY))
            // dx and dy are zero when the point is inside the line's box, and lines farther than
            // tolerance on either axis are never picked.
            if (dx > tolerance || dy > tolerance) continue
            val distance = dx + dy
            // Strict less-than keeps the earlier line when two lines are equally near.
            if (best == null || distance < best.second) best = i to distance
        }
        val (index, _) = best ?: return null
        val line = page.lines[index]
        val along = if (line.vertical) y else x
        return Caret(index, offsetAt(line, along))
    }

    /** The character boundary nearest [along] (an x for horizontal lines, a y for vertical ones). */
    fun offsetAt(line: OcrLine, along: Double): Int {
        val edges = line.charEdges
        val n = line.text.length
        // Without exactly one edge per glyph boundary the glyphs can't be placed, so the caret
        // falls back to the line start.
        if (n == 0 || edges.size != n + 1) return 0
        // Edges may run backwards, as in right-to-left or bottom-to-top text, which flips the
        // comparison below.
        val forward = edges[n] >= edges[0]
        var offset = 0
        while (offset < n) {
            // The caret passes a glyph once the pointer is beyond its midpoint; with edges 0 and
            // 10, along 6 gives offset 1.
            val mid = (edges[offset] + edges[offset + 1]) / 2
            val before = if (forward) mid < along else mid > along
            if (!before) break
            offset++
        }
        return offset
    }

    /** A selection between two caret positions (any order), or null when it spans no text. */
    fun between(page: OcrPage, a: Caret, b: Caret): Selected? {
        val (start, end) = if (a <= b) a to b else b to a
        val rects = mutableListOf<RectF>()
        val lines = mutableListOf<String>()
        for (index in start.line..end.line) {
            val line = page.lines.getOrNull(index) ?: continue
            // Offsets are clamped to the line length. Lines between the first and last are taken
            // whole.
            val from = if (index == start.line) start.offset.coerceIn(0, line.text.length) else 0
            val to = if (index == end.line) end.offset.coerceIn(0, line.text.length) else line.text.length
            if (to <= from) continue
            val segment = line.text.substring(from, to)
            // Whitespace-only segments get no highlight and no text.
            if (segment.isBlank()) continue
            rects += rectF(line.rectForCharacters(from, to))
            lines += segment
        }
        if (rects.isEmpty()) return null
        val text = OcrTextLayer.joinLines(lines).takeIf { it.isNotEmpty() } ?: return null
        return Selected(text, rects, start, end)
    }

    /** The word under a caret (whitespace-delimited), or null off a word. */
    fun wordAt(page: OcrPage, caret: Caret): Selected? {
        val line = page.lines.getOrNull(caret.line) ?: return null
        val text = line.text
        if (text.isEmpty()) return null
        // A caret at the end of the line is clamped onto the last character.
        var pivot = caret.offset.coerceIn(0, text.length - 1)
        if (text[pivot].isWhitespace()) {
            // A caret just after a word, on the whitespace, selects the word before it.
            if (pivot > 0 && !text[pivot - 1].isWhitespace()) pivot -= 1 else return null
        }
        var start = pivot
        while (start > 0 && !text[start - 1].isWhitespace()) start -= 1
        var end = pivot + 1
        while (end < text.length && !text[end].isWhitespace()) end += 1
        return between(page, Caret(caret.line, start), Caret(caret.line, end))
    }

    /** Converts an OCR rect to a [RectF] with top taken from maxY and bottom from minY. */
    fun rectF(rect: OcrRect): RectF =
        RectF(rect.minX.toFloat(), rect.maxY.toFloat(), rect.maxX.toFloat(), rect.minY.toFloat())
}
