package com.bradania.mendeley.pdf

import android.graphics.RectF

/**
 * Joins a run of selection rects into one rect per line: consecutive rects that overlap
 * vertically and sit close together horizontally are merged into a single box, keeping the
 * corner order of the first rect in each group.
 */
internal object LineRects {
    /** Fraction of the shorter box's height that two boxes must share vertically to count as
     *  being on the same line. */
    const val LINE_OVERLAP = 0.5f

    /** Largest horizontal gap between two boxes, relative to the taller of the two, that still
     *  joins them into one. */
    const val BRIDGE_FACTOR = 1.0f

    /** Merges consecutive rects on the same line that bridge each other. Lists of fewer than two
     *  rects are returned unchanged. */
    fun joined(rects: List<RectF>): List<RectF> {
        // Returns the same list, not a copy, so callers must not assume the result is independent
        // of the input.
        if (rects.size < 2) return rects
        val out = ArrayList<RectF>(rects.size)
        var current = Box.of(rects[0])
        for (i in 1 until rects.size) {
            val next = Box.of(rects[i])
            // Only adjacent rects are compared, so rects on one line separated by a rect on
            // another line stay separate boxes.
            if (current.sameLine(next) && current.bridges(next)) current = current.union(next)
            else {
                out.add(current.toRectF())
                current = next
            }
        }
        // The last group is always pending after the loop, so it is flushed here.
        out.add(current.toRectF())
        return out
    }

    private class Box(val left: Float, val right: Float, val low: Float, val high: Float,
                      /** Whether the source rect had `top >= bottom`; [toRectF] restores that
                       *  corner order. */
                      val topIsHigh: Boolean) {
        val height: Float get() = high - low

        fun sameLine(other: Box): Boolean {
            val overlap = minOf(high, other.high) - maxOf(low, other.low)
            // A zero-height box never counts as on the same line, even when it overlaps exactly;
            // e.g. heights 10 and 4 need at least 2 of shared height.
            return minOf(height, other.height) > 0f && overlap >= minOf(height, other.height) * LINE_OVERLAP
        }

        /** The horizontal gap is measured against the taller box's height. */
        fun bridges(other: Box): Boolean =
            (maxOf(other.left - right, left - other.right) <= maxOf(height, other.height) * BRIDGE_FACTOR)

        /**
         * Keeps the first box's corner order, so a merged group comes out oriented like its first
         * rect.
         */
        fun union(other: Box) = Box(
            minOf(left, other.left), maxOf(right, other.right), minOf(low, other.low), maxOf(high, other.high), topIsHigh,
        )

        /** In the source rect's corner order. */
        fun toRectF(): RectF =
            if (topIsHigh) RectF(left, high, right, low) else RectF(left, low, right, high)

        companion object {
            /** Normalizes [r] so that left <= right and low <= high. */
            fun of(r: RectF): Box = Box(
                minOf(r.left, r.right),
                maxOf(r.left, r.right),
                minOf(r.top, r.bottom),
                maxOf(r.top, r.bottom),
                r.top >= r.bottom,
            )
        }
    }
}
