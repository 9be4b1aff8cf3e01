package com.bradania.mendeley.reader

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * Highlight geometry: the search box around a marker stroke and the runs
 * of text boxes the marker rects cover. Pure geometry.
 */
object HighlightPen {
    /** Marker width in PDF points. */
    const val MARKER_WIDTH_PT = 20f

    /** ~35 % alpha. */
    const val MARKER_ALPHA = 89

    /** Extra vertical reach of the search box beyond the stroke, at both ends. */
    const val SEARCH_EXPAND_Y_PT = 4f

    /** Maximum line height, in PDF points. */
    const val MAX_LINE_HEIGHT_PT = 48f

    /**
     * How far a box centre may sit outside a mark's line band while the
     * box still counts as covered by the stroke.
     */
    const val STROKE_BAND_PT = 5f

    /**
     * Page-space box to hand the text engine: the bounding box of the
     * stroke's finite points, grown by half the marker width on every side
     * and by a further [SEARCH_EXPAND_Y_PT] vertically.
     *
     * Null for fewer than two coordinates or when no point is finite.
     */
    fun searchRect(
        points: FloatArray,
        markerWidthPt: Float = MARKER_WIDTH_PT,
    ): PageBox? {
        if (points.size < 2) return null
        var l = Float.MAX_VALUE
        var r = -Float.MAX_VALUE
        var b = Float.MAX_VALUE
        var t = -Float.MAX_VALUE
        // An odd trailing coordinate is ignored, since the loop pairs values by integer division.
        for (i in 0 until points.size / 2) {
            val x = points[2 * i]
            val y = points[2 * i + 1]
            // Written as a negated comparison so that NaN, which fails every comparison, is
            // skipped along with the infinities.
            if (!(abs(x) <= Float.MAX_VALUE && abs(y) <= Float.MAX_VALUE)) continue
            l = min(l, x); r = max(r, x)
            b = min(b, y); t = max(t, y)
        }
        // Only a pass with no accepted point leaves l at MAX_VALUE and r at -MAX_VALUE; a single
        // finite point gives l == r.
        if (l > r) return null // every point non-finite
        val half = markerWidthPt / 2
        return PageBox(
            l - half, b - half - SEARCH_EXPAND_Y_PT,
            r + half, t + half + SEARCH_EXPAND_Y_PT,
        )
    }

    /**
     * Indices of the boxes in `boxes` (left, bottom, right, top per box)
     * covered by the non-empty marks in `rects`, as maximal contiguous
     * runs. Degenerate boxes are skipped.
     *
     * A box is covered when a mark holds it — its horizontal centre lies
     * within the mark and it sits vertically inside it — and its vertical
     * centre lies in that mark's line band, widened by [STROKE_BAND_PT].
     * A box no mark holds ends the current run; a held box off the band
     * neither extends nor ends it.
     *
     * Empty `rects` means nothing to mark.
     */
    fun coveredRuns(boxes: FloatArray, rects: List<PageBox>): List<IntRange> {
        val marks = rects.filterNot(PageBox::isEmpty)
        if (marks.isEmpty()) return emptyList()
        // Inset of the line band from each mark edge.
        val grow = 14f
        val runs = mutableListOf<IntRange>()
        var start = -1
        var end = -1
        for (i in 0 until boxes.size / 4) {
            val l = boxes[4 * i]
            val b = boxes[4 * i + 1]
            val r = boxes[4 * i + 2]
            val t = boxes[4 * i + 3]
            if (r <= l || t <= b) continue
            val cx = (l + r) / 2
            val cy = (b + t) / 2
            val holding = marks.filter { s ->
                cx >= s.left && cx <= s.right && b >= s.bottom && t <= s.top
            }
            val onStroke = holding.any { s ->
                val low = min(s.bottom + grow, s.top - grow)
                // When a mark is shorter than 28 pt the two insets cross; min and max keep the
                // band well-formed. Example: bottom 100, top 120 gives a band from 106 to 114.
                val high = max(s.bottom + grow, s.top - grow)
                cy >= low - STROKE_BAND_PT && cy <= high + STROKE_BAND_PT
            }
            if (onStroke) {
                if (start < 0) start = i
                end = i
            } else if (holding.isEmpty() && start >= 0) {
                runs += start..end
                start = -1
            }
        }
        // Closes a run that reaches the last box.
        if (start >= 0) runs += start..end
        return runs
    }
}
