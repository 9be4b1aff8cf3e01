/*
 * Holds an axis-aligned rectangle and combines rectangles by overlap or by bounding union, while
 * of builds one from any two opposite corners by sorting each axis, so callers need not order
 * them.
 */
package com.bradania.mendeley.reading

import kotlin.math.max
import kotlin.math.min

/** Axis-aligned rectangle given by its minimum and maximum corners. */
data class ReadingPdfBox(
    val minX: Double,
    val minY: Double,
    val maxX: Double,
    val maxY: Double,
) {
    val width: Double get() = maxX - minX
    val height: Double get() = maxY - minY
    val isEmpty: Boolean get() = width <= 0.0 || height <= 0.0

    /**
     * Returns null when boxes merely touch or are apart, because zero width or height fails the
     * check; for example, [0,0,2,2] and [2,0,4,2] give null.
     */
    fun intersection(other: ReadingPdfBox): ReadingPdfBox? = ReadingPdfBox(
        minX = max(minX, other.minX),
        minY = max(minY, other.minY),
        maxX = min(maxX, other.maxX),
        maxY = min(maxY, other.maxY),
    ).takeIf { it.width > 0.0 && it.height > 0.0 }

    fun union(other: ReadingPdfBox): ReadingPdfBox = ReadingPdfBox(
        minX = min(minX, other.minX),
        minY = min(minY, other.minY),
        maxX = max(maxX, other.maxX),
        maxY = max(maxY, other.maxY),
    )

    companion object {
        fun of(x0: Double, y0: Double, x1: Double, y1: Double) = ReadingPdfBox(
            minX = min(x0, x1),
            minY = min(y0, y1),
            maxX = max(x0, x1),
            maxY = max(y0, y1),
        )
    }
}
