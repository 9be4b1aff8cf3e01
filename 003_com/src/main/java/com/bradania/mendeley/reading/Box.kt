/*
 * Models an axis-aligned rectangle as min and max corners, with derived width, height, vertical
 * middle and area, plus union, containment, overlap and inset operations. of() normalizes a quad
 * whose edges may come in either order, so left=10, right=4 gives minX=4, maxX=10.
 */
package com.bradania.mendeley.reading

import kotlin.math.absoluteValue
import kotlin.math.max
import kotlin.math.min

/** An axis-aligned rectangle given by its min and max corners. */
data class Box(val minX: Float, val minY: Float, val maxX: Float, val maxY: Float) {
    val width: Float get() = maxX - minX
    val height: Float get() = maxY - minY
    val midY: Float get() = (minY + maxY) / 2f
    val area: Float get() = width * height

    /**
     * NaN fails because every comparison with NaN is false, and infinity fails because it exceeds
     * Float.MAX_VALUE.
     */
    val isFinite: Boolean
        get() = minX.absoluteValue <= Float.MAX_VALUE && minY.absoluteValue <= Float.MAX_VALUE &&
            maxX.absoluteValue <= Float.MAX_VALUE && maxY.absoluteValue <= Float.MAX_VALUE

    infix fun union(o: Box): Box = Box(min(minX, o.minX), min(minY, o.minY), max(maxX, o.maxX), max(maxY, o.maxY))
    operator fun contains(o: Box): Boolean =
        o.minX >= minX && o.maxX <= maxX && o.minY >= minY && o.maxY <= maxY
    /**
     * Uses strict comparisons, so boxes that only share an edge do not intersect.
     */
    infix fun intersects(o: Box): Boolean =
        minX < o.maxX && o.minX < maxX && minY < o.maxY && o.minY < maxY
    /**
     * If dx is more than half the width, minX ends up above maxX and width turns negative.
     */
    fun inset(dx: Float, dy: Float): Box = Box(minX + dx, minY + dy, maxX - dx, maxY - dy)

    companion object {
        fun of(quad: DocumentStructureEstimator.Quad): Box = Box(
            min(quad.left, quad.right), min(quad.top, quad.bottom),
            max(quad.left, quad.right), max(quad.top, quad.bottom),
        )
    }
}
