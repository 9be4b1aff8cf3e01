/*
 * Axis-aligned rectangles for ink geometry, built from sample points by of and merged through
 * union or unionOf.
 */
package com.bradania.mendeley.handwriting

import kotlin.math.max
import kotlin.math.min

/** An axis-aligned box. */
data class InkBox(val minX: Float, val minY: Float, val maxX: Float, val maxY: Float) {
    val width get() = maxX - minX
    val height get() = maxY - minY
    val midX get() = (minX + maxX) / 2f
    val midY get() = (minY + maxY) / 2f

    fun union(o: InkBox) =
        InkBox(min(minX, o.minX), min(minY, o.minY), max(maxX, o.maxX), max(maxY, o.maxY))

    /** Inclusive edges: a stroke exactly tangent to a box's edge still counts. */
    fun intersects(o: InkBox) =
        minX <= o.maxX && o.minX <= maxX && minY <= o.maxY && o.minY <= maxY

    /**
     * Positive dx and dy shrink each side; insets past half the size leave min above max, so
     * contains then returns false.
     */
    fun inset(dx: Float, dy: Float) = InkBox(minX + dx, minY + dy, maxX - dx, maxY - dy)

    fun contains(x: Float, y: Float) =
        x in minX..maxX && y in minY..maxY

    companion object {
        /**
         * Extremes start at infinity; an empty list gives a zero box at the origin instead. For
         * example, points (1,5) and (3,2) give InkBox(1,2,3,5).
         */
        fun of(points: List<InkSample>): InkBox {
            var x0 = Float.POSITIVE_INFINITY
            var y0 = Float.POSITIVE_INFINITY
            var x1 = Float.NEGATIVE_INFINITY
            var y1 = Float.NEGATIVE_INFINITY
            for (p in points) {
                if (p.x < x0) x0 = p.x
                if (p.x > x1) x1 = p.x
                if (p.y < y0) y0 = p.y
                if (p.y > y1) y1 = p.y
            }
            return if (points.isEmpty()) InkBox(0f, 0f, 0f, 0f) else InkBox(x0, y0, x1, y1)
        }

        /**
         * Null for no boxes; otherwise the smallest box covering all of them.
         */
        fun unionOf(boxes: Iterable<InkBox>): InkBox? =
            boxes.reduceOrNull { a, b -> a.union(b) }
    }
}
