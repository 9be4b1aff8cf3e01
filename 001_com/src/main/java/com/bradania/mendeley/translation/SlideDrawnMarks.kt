package com.bradania.mendeley.translation

/**
 * Finds small drawn marks that open lines of a text block, judged from
 * outline geometry alone.
 *
 * Pure geometry over resolved outlines: no PDF library and no activity
 * context, so the rule can be tested in isolation.
 */
object SlideDrawnMarks {

    /**
     * The shape-only part of the rule: a candidate has finite size, a short
     * side of at least [CANDIDATE_MINIMUM_SIDE], a long side of at most
     * [CANDIDATE_MAXIMUM_SIDE] and is no more elongated than
     * [CANDIDATE_MAXIMUM_ASPECT].
     */
    fun isCandidate(op: PdfRect): Boolean {
        val longSide = maxOf(op.width, op.height)
        val shortSide = minOf(op.width, op.height)
        return op.width.isFinite() && op.height.isFinite() &&
            shortSide >= CANDIDATE_MINIMUM_SIDE &&
            longSide <= CANDIDATE_MAXIMUM_SIDE &&
            longSide <= shortSide * CANDIDATE_MAXIMUM_ASPECT
    }

    /**
     * Whether [mark] opens [line]: the mark is sized relative to the line's
     * height, sits to the line's left within the allowed overlap and gap, and
     * its vertical centre lies inside the line.
     */
    fun opens(line: PdfRect, mark: PdfRect): Boolean {
        // A zero or negative height would collapse every height-relative limit below, so such a
        // line never counts as opened.
        if (line.height <= 0f) return false
        // For a line 10 high, each side of the mark may be at most 9, and its longer side must be
        // at least 1.5.
        if (mark.width > line.height * MARK_MAXIMUM_SHARE ||
            mark.height > line.height * MARK_MAXIMUM_SHARE ||
            maxOf(mark.width, mark.height) < line.height * MARK_MINIMUM_SHARE
        ) return false
        // The mark must end near or before the line's left edge, and not too far from it.
        return !(mark.maxX > line.minX + line.height * MARK_MAXIMUM_OVERLAP) &&
            !(line.minX - mark.maxX > line.height * MARK_MAXIMUM_GAP) &&
            (mark.minY + mark.maxY) / 2f in line.minY..line.maxY
    }

    /**
     * Indices of the lines opened by any of [marks]. Empty when there are
     * fewer than two lines, no marks, or fewer than two marked lines.
     */
    fun markedLines(lines: List<PdfRect>, marks: List<PdfRect>): Set<Int> {
        // With fewer than two lines, the two-line minimum below can never be met.
        if (lines.size < 2 || marks.isEmpty()) return emptySet()
        val marked = lines.indices.filter { index ->
            marks.any { mark -> opens(lines[index], mark) }
        }.toSet()
        // A single marked line is discarded, so at least two lines must share the pattern before
        // any is reported.
        return if (marked.size >= 2) marked else emptySet()
    }

    private const val CANDIDATE_MINIMUM_SIDE = 1f
    private const val CANDIDATE_MAXIMUM_SIDE = 40f
    /**
     * A 10 by 20 outline passes, while 10 by 21 is too elongated.
     */
    private const val CANDIDATE_MAXIMUM_ASPECT = 2f

    /**
     * Kept below 1 so the mark stays smaller than the line it opens.
     */
    private const val MARK_MAXIMUM_SHARE = 0.9f
    private const val MARK_MINIMUM_SHARE = 0.15f
    /** Measured in multiples of the line's own height. */
    private const val MARK_MAXIMUM_GAP = 2.5f
    /** Measured in multiples of the line's own height. */
    private const val MARK_MAXIMUM_OVERLAP = 0.15f
}
