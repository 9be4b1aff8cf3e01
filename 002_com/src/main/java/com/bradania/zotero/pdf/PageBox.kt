package com.bradania.zotero.pdf

import android.graphics.RectF
import kotlin.math.max
import kotlin.math.min

/**
 * Builds a page-space rectangle with `right ≥ left` and `top ≥ bottom` from bounds given in
 * any order, or null when the rectangle has no area.
 */
object PageBox {
    /**
     * Page space has y growing upward, so top takes the larger y and bottom the smaller.
     */
    fun of(left: Float, top: Float, right: Float, bottom: Float): RectF? {
        val box = RectF(min(left, right), max(top, bottom), max(left, right), min(top, bottom))
        // Zero width or zero height returns null rather than an empty box.
        return if (box.right > box.left && box.top > box.bottom) box else null
    }
}
