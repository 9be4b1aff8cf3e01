package com.bradania.zotero.pdf.ocr

import kotlin.math.max

/**
 * Pixel space of one rendered bitmap: `y` grows downward.
 */
data class PxRect(
    val left: Double,
    val top: Double,
    val right: Double,
    val bottom: Double,
) {
    /**
     * Inverted edges give a width of zero, never a negative one.
     */
    val width: Double get() = max(0.0, right - left)
    val height: Double get() = max(0.0, bottom - top)
}
