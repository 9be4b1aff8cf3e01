package com.bradania.zotero.reading

import android.graphics.RectF
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * A rectangle given by its minimum and maximum corners.
 */
data class Box(
    val minX: Float,
    val minY: Float,
    val maxX: Float,
    val maxY: Float,
) {
    /**
     * Negative when maxX is below minX, as with a box built from a RectF whose top is numerically
     * smaller than its bottom.
     */
    val width: Float get() = maxX - minX
    val height: Float get() = maxY - minY
    val midY: Float get() = (minY + maxY) / 2f
    /**
     * Width times height, so two negative sides give a positive area; (0,0,2,3) gives 6.
     */
    val area: Float get() = width * height

    /** `true` when no corner coordinate is infinite or NaN. */
    val isFinite: Boolean
        get() = abs(minX) <= Float.MAX_VALUE &&
            abs(minY) <= Float.MAX_VALUE &&
            abs(maxX) <= Float.MAX_VALUE &&
            abs(maxY) <= Float.MAX_VALUE

    fun union(o: Box): Box =
        Box(min(minX, o.minX), min(minY, o.minY), max(maxX, o.maxX), max(maxY, o.maxY))

    fun contains(o: Box): Boolean =
        o.minX >= minX && o.maxX <= maxX && o.minY >= minY && o.maxY <= maxY

    /**
     * Strict comparisons: boxes that only share an edge do not intersect, though touches still
     * reports them.
     */
    fun intersects(o: Box): Boolean =
        minX < o.maxX && o.minX < maxX && minY < o.maxY && o.minY < maxY

    /**
     * Inclusive comparisons, so a shared edge or corner counts; (0,0,1,1) touches (1,1,2,2).
     */
    fun touches(o: Box): Boolean =
        maxX >= o.minX && minX <= o.maxX && maxY >= o.minY && minY <= o.maxY

    /**
     * Positive insets shrink the box; insets larger than half a side leave min above max.
     */
    fun inset(dx: Float, dy: Float): Box = Box(minX + dx, minY + dy, maxX - dx, maxY - dy)

    /**
     * Negative when the boxes do not overlap horizontally; (0,0,2,1) and (3,0,5,1) give -1.
     */
    fun sharedWidth(o: Box): Float = min(maxX, o.maxX) - max(minX, o.minX)
    fun sharedHeight(o: Box): Float = min(maxY, o.maxY) - max(minY, o.minY)

    companion object {
        /** Orders the quad's edges so min is never above max on either axis. */
        fun of(quad: DocumentStructureEstimator.Quad): Box = Box(
            minX = min(quad.left, quad.right),
            minY = min(quad.top, quad.bottom),
            maxX = max(quad.left, quad.right),
            maxY = max(quad.top, quad.bottom),
        )

        /** Takes the rect's bottom as minY and its top as maxY. */
        fun of(rect: RectF): Box = Box(rect.left, rect.bottom, rect.right, rect.top)
    }
}
