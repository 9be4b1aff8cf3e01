package com.bradania.mendeley.pdf

import android.graphics.RectF

/**
 * One line of text with its bounding rect and font size. [joinsNext] tells
 * whether the line continues on the next one.
 */
class LineFragment(
    val rect: RectF,
    val size: Float,
    val text: String,
    val joinsNext: Boolean,
    /** Index of this line's first character; -1 when not set. */
    val firstChar: Int = -1,
    val ownText: String? = null,
    val family: String? = null,
    /** True when the line is laid out sideways. */
    val sideways: Boolean = false,
)
