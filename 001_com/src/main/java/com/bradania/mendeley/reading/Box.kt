package com.bradania.mendeley.reading

import android.graphics.RectF
import kotlin.math.max
import kotlin.math.min

/** An axis-aligned box given by its minimum and maximum corners. */
data class Box(val minX: Float, val minY: Float, val maxX: Float, val maxY: Float) {
    val width get() = maxX - minX
    val height get() = maxY - minY
    val midY get() = (minY + maxY) / 2
    val area get() = width * height

    /**
     * False when any corner is NaN or infinite.
     */
    val isFinite: Boolean
        get() = minX.isFinite() && minY.isFinite() && maxX.isFinite() && maxY.isFinite()

    /**
     * Covers both boxes, so for disjoint inputs it also takes in the gap between them;
     * Box(0,0,1,1) with Box(3,3,4,4) gives Box(0,0,4,4).
     */
    fun union(o: Box) = Box(min(minX, o.minX), min(minY, o.minY), max(maxX, o.maxX), max(maxY, o.maxY))

    fun contains(o: Box) = o.minX >= minX && o.maxX <= maxX && o.minY >= minY && o.maxY <= maxY

    /** True when the two boxes overlap with positive area. */
    fun intersects(o: Box) = minX < o.maxX && o.minX < maxX && minY < o.maxY && o.minY < maxY

    /** Overlap where touching edges count. */
    fun touches(o: Box) = maxX >= o.minX && minX <= o.maxX && maxY >= o.minY && minY <= o.maxY

    /**
     * Positive dx and dy shrink the box from both sides; once 2*dx exceeds width, minX passes maxX
     * and width turns negative.
     */
    fun inset(dx: Float, dy: Float) = Box(minX + dx, minY + dy, maxX - dx, maxY - dy)

    /** Horizontal overlap; negative is the signed gap. */
    fun sharedWidth(o: Box) = min(maxX, o.maxX) - max(minX, o.minX)

    /** Vertical overlap; negative is the signed gap. */
    fun sharedHeight(o: Box) = min(maxY, o.maxY) - max(minY, o.minY)

    companion object {
        // Orders each pair, so the result keeps minX <= maxX and minY <= maxY whichever way the
        // quad runs.
        fun of(quad: DocumentStructureEstimator.Quad) = Box(
            minX = min(quad.left, quad.right),
            minY = min(quad.top, quad.bottom),
            maxX = max(quad.left, quad.right),
            maxY = max(quad.top, quad.bottom),
        )

        /** Takes the rect's bottom as minY and its top as maxY. */
        fun of(rect: RectF) = Box(rect.left, rect.bottom, rect.right, rect.top)
    }
}
