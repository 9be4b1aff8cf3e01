/*
 * Holds a rect's edges in view pixels as floats; through ViewRect it supplies the area and
 * slop-widened contains checks that SmallestHit.pick uses, and of() converts Android Rect or RectF
 * into it.
 */
package com.bradania.zotero.reader

import android.graphics.Rect
import android.graphics.RectF

/**
 * A view-space rect for hit testing, in view pixels.
 */
data class ViewBox(
    override val left: Float,
    override val top: Float,
    override val right: Float,
    override val bottom: Float,
) : ViewRect {
    /**
     * Unlike ViewRect.area, these are not clamped, so inverted edges give a negative width or
     * height.
     */
    val width: Float get() = right - left
    val height: Float get() = bottom - top
    val centerX: Float get() = (left + right) / 2f
    val centerY: Float get() = (top + bottom) / 2f

    /**
     * Returns a new box shifted by dx and dy, so width and height stay the same.
     */
    fun offset(dx: Float, dy: Float): ViewBox = ViewBox(left + dx, top + dy, right + dx, bottom + dy)

    companion object {
        fun of(rect: Rect) = ViewBox(rect.left.toFloat(), rect.top.toFloat(), rect.right.toFloat(), rect.bottom.toFloat())
        fun of(rect: RectF) = ViewBox(rect.left, rect.top, rect.right, rect.bottom)
    }
}
