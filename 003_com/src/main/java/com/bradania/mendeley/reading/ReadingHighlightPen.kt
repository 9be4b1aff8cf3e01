package com.bradania.mendeley.reading

import kotlin.math.max
import kotlin.math.min

/**
 * Highlighter-pen selection over the reading layout, kept free of UI types: sampling a drag and
 * matching it against lines, returning line indices or an [IntRange] of text.
 */
object ReadingHighlightPen {
    /**
     * Sampling budget for a drag: points are tested every `count / MAX_SAMPLES` samples
     * (at least every sample).
     */
    const val MAX_SAMPLES = 100

    /** Stroke alpha for the translucent highlighter marker. */
    const val MARKER_ALPHA = 0.35f

    /** Indices of the samples to test for a drag of [count] points (always includes the last). */
    fun sampleIndices(count: Int): List<Int> {
        if (count <= 0) return emptyList()
        // Integer division is 0 below MAX_SAMPLES points, so the step is floored at 1.
        val step = max(1, count / MAX_SAMPLES)
        val indices = (0 until count step step).toMutableList()
        // The stride rarely lands on the final sample, so it is appended to keep the stroke's end;
        // e.g. 250 points give step 2 and indices 0, 2 … 248, then 249.
        if (indices.last() != count - 1) indices.add(count - 1)
        return indices
    }

    /**
     * The character span covered by a drag: [sampleCount] samples of a stroke, sparsely tested
     * through [hit], from the lowest to (excluding) the highest character offset they hit.
     * Null when the hits don't span at least one character.
     */
    fun characterRange(sampleCount: Int, hit: (Int) -> Int?): IntRange? {
        var lo = Int.MAX_VALUE
        var hi = Int.MIN_VALUE
        for (i in sampleIndices(sampleCount)) {
            val offset = hit(i) ?: continue
            lo = min(lo, offset)
            hi = max(hi, offset)
        }
        // Hits mark single characters, so a stroke touching only one offset yields null; the last
        // hit is excluded, e.g. hits 4 and 9 give 4..<9.
        return if (hi > lo) lo..<hi else null
    }

    /**
     * One line: the page it sits on, its box, and its text offset and length within the
     * block's text.
     */
    data class Line(
        val page: Int,
        val box: ReadingPdfBox,
        val blockTextOffset: Int,
        val length: Int,
    )

    /**
     * Indices into [lines] of the lines on [page] whose vertical extent overlaps the band from
     * [yBottom] to [yTop], ordered by descending `maxY`, then by `minX`. When [clampTop] is given
     * the band's top is the smaller of [yTop] and [clampTop].
     */
    fun linesUnder(
        lines: List<Line>,
        page: Int,
        yTop: Double,
        yBottom: Double,
        clampTop: Double? = null,
    ): List<Int> {
        val top = clampTop?.let { min(yTop, it) } ?: yTop
        /**
         * All indices are sorted before filtering, so the result order is top-down reading order
         * independent of the input order.
         */
        return lines.indices
            .sortedWith(compareByDescending<Int> { lines[it].box.maxY }.thenBy { lines[it].box.minX })
            .filter { i -> lines[i].page == page && lines[i].box.maxY >= yBottom && lines[i].box.minY <= top }
    }

    /**
     * The character span covered by [matched] lines — from the smallest [Line.blockTextOffset] to
     * the largest `blockTextOffset + length`, clamped to [textLength]. Null when nothing matched
     * or the span is empty.
     */
    fun textRange(
        lines: List<Line>,
        matched: List<Int>,
        textLength: Int,
    ): IntRange? {
        if (matched.isEmpty()) return null
        val start = matched.minOf { lines[it].blockTextOffset }
        // Clamping keeps a line whose length runs past the text from producing an end beyond it.
        val end = matched.maxOf { lines[it].blockTextOffset + lines[it].length }.coerceAtMost(textLength)
        return if (end > start) start..<end else null
    }

}
