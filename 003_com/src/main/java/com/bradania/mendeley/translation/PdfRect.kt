/*
 * Rectangle arithmetic for PDF page coordinates: bounding-box union, clipping, margin insets and
 * point tests where the edges count as inside.
 */
package com.bradania.mendeley.translation

/** Axis-aligned rectangle in PDF page space. */
data class PdfRect(val minX: Float, val minY: Float, val maxX: Float, val maxY: Float) {
    val width get() = maxX - minX
    val height get() = maxY - minY
    val area get() = width * height

    fun union(other: PdfRect) = PdfRect(
        minOf(minX, other.minX),
        minOf(minY, other.minY),
        maxOf(maxX, other.maxX),
        maxOf(maxY, other.maxY),
    )

    fun intersection(other: PdfRect): PdfRect? {
        val x0 = maxOf(minX, other.minX)
        val y0 = maxOf(minY, other.minY)
        val x1 = minOf(maxX, other.maxX)
        val y1 = minOf(maxY, other.maxY)
        // Strict comparison returns null for rectangles that only touch, e.g. (0,0,2,2) and
        // (2,0,4,2), so any result has positive area.
        return if (x1 > x0 && y1 > y0) PdfRect(x0, y0, x1, y1) else null
    }

    /**
     * Positive dx and dy shrink each side inward; negative values grow the rectangle.
     */
    fun insetBy(dx: Float, dy: Float) = PdfRect(minX + dx, minY + dy, maxX - dx, maxY - dy)

    fun contains(x: Float, y: Float) =
        x in minX..maxX && y in minY..maxY
}
