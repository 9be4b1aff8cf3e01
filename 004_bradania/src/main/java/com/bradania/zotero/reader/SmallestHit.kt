package com.bradania.zotero.reader

/**
 * Resolves an overlapping hit to the smallest element under the point: among the
 * items that are hit, the one with the smallest area wins.
 */
object SmallestHit {
    inline fun <T> pick(
        items: Iterable<T>,
        area: (T) -> Float,
        hits: (T) -> Boolean,
    ): T? {
        var best: T? = null
        // MAX_VALUE is only a start value; the best == null check lets the first hit win even with
        // an infinite area.
        var bestArea = Float.MAX_VALUE
        for (candidate in items) {
            if (!hits(candidate)) continue
            val candidateArea = area(candidate)
            // Strictly smaller only: on a tie the earlier item wins.
            if (best == null || candidateArea < bestArea) {
                best = candidate
                bestArea = candidateArea
            }
        }
        return best
    }

    /**
     * Boxes are compared by clamped area, so an inverted box has area zero and wins over any hit
     * with positive area.
     */
    fun <T : ViewRect> pick(
        boxes: Iterable<T>,
        x: Float,
        y: Float,
        slopX: Float,
        slopY: Float,
    ): T? = pick(boxes, ViewRect::area) { it.contains(x, y, slopX, slopY) }
}
