package com.bradania.zotero.pdf

import android.graphics.RectF

/**
 * A text run placed on a page, with its box and font size.
 */
class LineFragment(
    val rect: RectF,
    val size: Float,
    val text: String,
    /** Whether this fragment runs on into the next one. */
    val joinsNext: Boolean,
    /** Index of the first character; -1 when unknown. */
    val firstChar: Int = -1,
    /** The fragment's own text, when it differs from [text]. */
    val ownText: String? = null,
    val family: String? = null,
    /** Whether the text runs sideways. */
    val sideways: Boolean = false,
)
