package com.bradania.mendeley.annotations

import kotlin.math.max
import kotlin.math.min

/**
 * An axis-aligned bounding box in PDF coordinates (Doubles), used by the annotation geometry
 * helpers.
 */
internal data class PdfRect(val minX: Double, val minY: Double, val maxX: Double, val maxY: Double) {
    val width get() = maxX - minX
    val height get() = maxY - minY

    /** The overlap, or null when the boxes do not intersect (touching edges count). */
    fun intersection(other: PdfRect): PdfRect? {
        val x0 = max(minX, other.minX)
        val y0 = max(minY, other.minY)
        val x1 = min(maxX, other.maxX)
        val y1 = min(maxY, other.maxY)
        // Equal edges pass this check, so touching boxes yield a zero-width or zero-height overlap
        // rather than null.
        if (x1 < x0 || y1 < y0) return null
        return PdfRect(x0, y0, x1, y1)
    }

    /** The smallest rect enclosing both. */
    fun union(other: PdfRect) = PdfRect(
        min(minX, other.minX), min(minY, other.minY),
        max(maxX, other.maxX), max(maxY, other.maxY),
    )

    /**
     * The corner fields are not trusted to be ordered; normalizing keeps width and height
     * non-negative.
     */
    companion object {
        /** The normalized rect of an annotation position (corners may arrive inverted). */
        fun of(p: AnnotationPosition) = PdfRect(
            min(p.topLeftX, p.bottomRightX), min(p.topLeftY, p.bottomRightY),
            max(p.topLeftX, p.bottomRightX), max(p.topLeftY, p.bottomRightY),
        )
    }
}
