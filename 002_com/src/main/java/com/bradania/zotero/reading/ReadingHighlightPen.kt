package com.bradania.zotero.reading

import com.bradania.zotero.reader.HighlightPenTrace
import kotlin.ranges.IntRange
import com.bradania.mendeley.reading.ReadingPdfBox

/** Turns a pen stroke over the reading view into highlight marks and text ranges. */
internal object ReadingHighlightPen {

    /** Alpha of the highlight tint. */
    const val MARKER_ALPHA = 0.35f

    /** The marks of a stroke, traced only against the lines within `reach` of the stroke's
     *  bounding box. */
    fun marks(
        tip: FloatArray,
        lines: List<HighlightPenTrace.Box>,
        reach: Float,
        step: Float,
    ): List<HighlightPenTrace.Box> {
        val points = HighlightPenTrace.tip(tip, step)
        if (points.isEmpty()) return emptyList()
        var left = Float.MAX_VALUE
        var top = Float.MAX_VALUE
        // The negated maximum, not Float.MIN_VALUE (the smallest positive float), seeds the
        // running maximum.
        var right = -Float.MAX_VALUE
        var bottom = -Float.MAX_VALUE
        // Points are flat x,y pairs, so x sits at even indices and y at odd ones.
        for (i in 0 until points.size / 2) {
            left = minOf(left, points[2 * i]); right = maxOf(right, points[2 * i])
            top = minOf(top, points[2 * i + 1]); bottom = maxOf(bottom, points[2 * i + 1])
        }
        // Only lines whose boxes come within reach of the stroke's bounds are traced, e.g. with
        // reach 4 a stroke spanning x 10 to 50 admits lines reaching from x 6 to 54.
        return HighlightPenTrace.marks(points, null,
            lines.filter { it.maxX >= left - reach && it.minX <= right + reach && it.maxY >= top - reach && it.minY <= bottom + reach },
            0f,
        )
    }

    /** The characters the marks cover: each line whose middle lies within a mark contributes
     *  the carets at the mark's horizontal extent. */
    fun characterRange(
        marks: List<HighlightPenTrace.Box>,
        lines: List<HighlightPenTrace.Box>,
        caretAt: (line: Int, x: Float) -> Int?,
    ): IntRange? {
        var first = Int.MAX_VALUE
        var last = Int.MIN_VALUE
        for (mark in marks) for ((index, line) in lines.withIndex()) {
            // A line counts only when its vertical middle falls inside the mark, so a mark grazing
            // a line's edge does not select it.
            if (line.midY < mark.minY || line.midY > mark.maxY) continue
            val a = caretAt(index, mark.minX) ?: continue
            val b = caretAt(index, mark.maxX) ?: continue
            first = minOf(first, a, b); last = maxOf(last, a, b)
        }
        // The range is end-exclusive, so equal carets select nothing and give null.
        return if (last > first) first until last else null
    }

    /** A line as the pen judges it: its page, its box, where it begins in the block text and
     *  how long it is. */
    data class Line(
        val page: Int,
        val box: ReadingPdfBox,
        val blockTextOffset: Int,
        val length: Int,
    )

    /** Indices of the lines on `page` whose boxes overlap the span from `yTop` (lowered to
     *  `clampTop` when given) down to `yBottom`, topmost first. */
    fun linesUnder(
        lines: List<Line>, page: Int, yTop: Double, yBottom: Double, clampTop: Double? = null,
    ): List<Int> {
        /**
         * The top bound is moved to the lower of the two values, never raised.
         */
        val top = clampTop?.let { minOf(yTop, it) } ?: yTop
        /**
         * Ordered by descending maxY, then by text offset, so same-height lines keep reading
         * order.
         */
        return lines.indices.sortedWith(
            compareByDescending<Int> { lines[it].box.maxY }.thenBy { lines[it].blockTextOffset },
        )
            .filter { lines[it].page == page && lines[it].box.maxY >= yBottom && lines[it].box.minY <= top }
    }

    /** The block-text range spanned by the matched lines, capped at `textLength`. */
    fun textRange(lines: List<Line>, matched: List<Int>, textLength: Int): IntRange? {
        if (matched.isEmpty()) return null
        val start = matched.minOf { lines[it].blockTextOffset }
        // Capping at textLength keeps the range within the block text even if a line's length runs
        // past its end.
        val end = minOf(matched.maxOf { lines[it].blockTextOffset + lines[it].length }, textLength)
        return if (end > start) start until end else null
    }
}
