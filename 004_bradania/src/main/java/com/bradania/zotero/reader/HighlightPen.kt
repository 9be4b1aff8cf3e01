package com.bradania.zotero.reader

/**
 * Pure-math helpers for the pen's drawn text-marker highlight: the search rect
 * around a stroke and the glyphs that stroke covers.
 */
object HighlightPen {
    /** Thickness of the text-marker stroke, in PDF points. */
    const val MARKER_WIDTH_PT: Float = 20f

    /** Marker opacity (~35%), like a highlighter laid over the ink. */
    const val MARKER_ALPHA: Int = 89

    /** Extra vertical slack added above and below the search rect, in points. */
    const val SEARCH_EXPAND_Y_PT: Float = 4f

    /** Maximum text line height, in points. */
    const val MAX_LINE_HEIGHT_PT: Float = 48f

    /** Vertical tolerance around the stroke band for the covered-glyph test, in points. */
    const val STROKE_BAND_PT: Float = 5f

    /** PDF-space rect around the stroke [points] (packed x, y), grown by half the
     *  marker width on every side and by [SEARCH_EXPAND_Y_PT] vertically. Non-finite
     *  points are skipped; null when there is no usable point. */
    fun searchRect(points: FloatArray, markerWidthPt: Float = MARKER_WIDTH_PT): PageBox? {
        // A trailing odd value has no partner and is ignored.
        if (points.size < 2) return null
        var minX = Float.MAX_VALUE
        var minY = Float.MAX_VALUE
        var maxX = -Float.MAX_VALUE
        var maxY = -Float.MAX_VALUE
        for (i in 0 until points.size / 2) {
            val x = points[i * 2]
            val y = points[i * 2 + 1]
            if (!x.isFinite() || !y.isFinite()) continue
            minX = minOf(minX, x)
            maxX = maxOf(maxX, x)
            minY = minOf(minY, y)
            maxY = maxOf(maxY, y)
        }
        // This holds only when no pair was finite, because the sentinels never crossed.
        if (minX > maxX) return null
        val half = markerWidthPt / 2f
        // For example, points (10, 100) and (50, 102) with width 20 give left 0, right 60, bottom
        // 86 and top 116.
        return PageBox(
            left = minX - half,
            bottom = minY - half - SEARCH_EXPAND_Y_PT,
            right = maxX + half,
            top = maxY + half + SEARCH_EXPAND_Y_PT,
        )
    }

    /** Runs of glyph indices in [boxes] (packed L, B, R, T) covered by the search
     *  [rects], as inclusive ranges. A glyph is covered when some rect holds it and
     *  its center lies on that rect's stroke band; a glyph held by no rect ends the
     *  current run. */
    fun coveredRuns(boxes: FloatArray, rects: List<PageBox>): List<IntRange> {
        val search = rects.filterNot { it.isEmpty }
        if (search.isEmpty()) return emptyList()
        // Inset from the search rect's bottom/top to the stroke's own vertical extent.
        val grow = 14f
        val runs = ArrayList<IntRange>()
        var start = -1
        var end = -1
        for (i in 0 until boxes.size / 4) {
            val l = boxes[i * 4]
            val b = boxes[i * 4 + 1]
            val r = boxes[i * 4 + 2]
            val t = boxes[i * 4 + 3]
            // Degenerate glyph boxes are skipped without ending a run.
            if (r <= l || t <= b) continue
            val cx = (l + r) / 2
            val cy = (b + t) / 2
            // A glyph must fit vertically inside the rect, while horizontally only its centre is
            // tested.
            val holding = search.filter { s ->
                cx >= s.left && cx <= s.right && b >= s.bottom && t <= s.top
            }
            // minOf and maxOf keep the band ordered even when a rect is shorter than 28, where the
            // two grown edges cross.
            val onStroke = holding.any { s ->
                cy >= minOf(s.bottom + grow, s.top - grow) - STROKE_BAND_PT &&
                    cy <= maxOf(s.bottom + grow, s.top - grow) + STROKE_BAND_PT
            }
            if (onStroke) {
                if (start < 0) start = i
                end = i
            } else if (holding.isEmpty() && start >= 0) {
                runs.add(start..end)
                start = -1
            }
        }
        // This flushes a run that was still open at the last glyph.
        if (start >= 0) runs.add(start..end)
        return runs
    }
}
