/*
 * Collects a swipe's points as a flat x,y array, skipping non-finite points and steps shorter than
 * minimumStep; points() returns a trimmed copy.
 */
package com.bradania.mendeley.annotations

class EraserTrail(private val minimumStep: Float = 0.5f) {
    private var xy = FloatArray(64)
    private var count = 0

    fun isEmpty(): Boolean = count == 0

    fun add(x: Float, y: Float) {
        if (!x.isFinite() || !y.isFinite()) return
        if (count > 0) {
            val dx = x - xy[count - 2]
            val dy = y - xy[count - 1]
            // Squared lengths avoid a square root: with the default 0.5, a step of dx=0.3, dy=0.3
            // gives 0.18, which is under 0.25, so the point is dropped.
            if (dx * dx + dy * dy < minimumStep * minimumStep) return
        }
        if (count + 2 > xy.size) xy = xy.copyOf(xy.size * 2)
        xy[count++] = x
        xy[count++] = y
    }

    fun points(): FloatArray = xy.copyOf(count)
}
