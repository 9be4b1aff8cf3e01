package com.bradania.desktop.reader

import android.graphics.RectF

/** One located figure. */
data class SlotFigure(
    val id: String,
    val label: String?,
    val caption: String,
    val pageIndex: Int,
    val region: RectF?,
    val top: Float?,
    val isTable: Boolean,
    /** The area the caption was found in, if any. */
    val captionArea: RectF? = null,
)
