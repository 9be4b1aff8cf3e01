package com.bradania.mendeley.pdf

import android.graphics.RectF

/**
 * A run of text on one line (or a slice of one).
 *
 * @param rect  bounds of the fragment
 * @param size  glyph size of the fragment
 * @param text  the fragment's characters
 * @param joinsNext `false` if a space must be inserted before the *next*
 *              fragment
 */
class LineFragment(
    val rect: RectF,
    val size: Float,
    val text: String,
    val joinsNext: Boolean,
)
