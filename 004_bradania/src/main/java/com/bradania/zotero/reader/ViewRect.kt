package com.bradania.zotero.reader

/**
 * Geometry of a rect used for hit testing.
 */
interface ViewRect {
    val left: Float
    val top: Float
    val right: Float
    val bottom: Float

    /** Area of the rect; a negative width or height counts as zero. */
    val area: Float
        get() = (right - left).coerceAtLeast(0f) * (bottom - top).coerceAtLeast(0f)

    /**
     * [slopX]/[slopY] widen the target on each axis, so a point just outside the rect
     * still counts as inside. [slopY] defaults to [slopX].
     */
    fun contains(x: Float, y: Float, slopX: Float = 0f, slopY: Float = slopX): Boolean =
        x >= left - slopX && x <= right + slopX && y >= top - slopY && y <= bottom + slopY
}
