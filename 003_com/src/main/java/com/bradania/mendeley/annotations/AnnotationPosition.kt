package com.bradania.mendeley.annotations

import android.graphics.RectF
import org.json.JSONObject

/**
 * One rectangle of an annotation's geometry in page points. `page` is
 * 1-based.
 */
data class AnnotationPosition(
    val topLeftX: Double,
    val topLeftY: Double,
    val bottomRightX: Double,
    val bottomRightY: Double,
    val page: Int,
) {
    /** `{bottom_right, page, top_left}` wire form of this position. */
    fun toWireJson(): JSONObject = JSONObject()
        .put(
            "bottom_right",
            JSONObject().put("x", bottomRightX).put("y", bottomRightY),
        )
        .put("page", page)
        .put(
            "top_left",
            JSONObject().put("x", topLeftX).put("y", topLeftY),
        )

    /**
     * fromPageRect shifts a 0-based page index to the 1-based wire page, so index 0 becomes page
     * 1. The rect is copied edge for edge, with no flipping or scaling.
     */
    companion object {
        /**
         * Build a position from a rect already converted to page points
         * and a 0-based page index.
         */
        fun fromPageRect(rect: RectF, pageIndex: Int) = AnnotationPosition(
            topLeftX = rect.left.toDouble(),
            topLeftY = rect.top.toDouble(),
            bottomRightX = rect.right.toDouble(),
            bottomRightY = rect.bottom.toDouble(),
            page = pageIndex + 1,
        )
    }
}
