/*
 * Describes one inline math run by its character range, page, edge coordinates, font size and
 * suppressed flag.
 */
package com.bradania.mendeley.reading

import android.graphics.RectF
import kotlin.math.abs

data class InlineMathSpan(
    val start: Int,
    val length: Int,
    val pageIndex: Int,
    val left: Float,
    val top: Float,
    val right: Float,
    val bottom: Float,
    val fontSize: Float,
    val suppressed: Boolean
) {
    val end: Int get() = start + length
    /**
     * Width and height take abs, so swapped edges still give non-negative sizes.
     */
    val width: Float get() = abs(right - left)
    val height: Float get() = abs(top - bottom)
    fun box(): RectF = RectF(left, top, right, bottom)
}
