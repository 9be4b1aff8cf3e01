package com.bradania.mendeley.pdf

/** One glyph slot, in PDF user space (bottom-left origin). Immutable. */
data class PdfChar(
    val index: Int,
    val left: Float,
    val bottom: Float,
    val right: Float,
    val top: Float,
    /** Font size. */
    val size: Float,
    val isBold: Boolean,
    /** Unicode code point for the glyph. */
    val unicode: Int,
) {
    val centerX: Float get() = (left + right) / 2f
    val centerY: Float get() = (top + bottom) / 2f
    val width: Float get() = right - left
    /**
     * Positive only when top is above bottom, as in PDF user space where y grows upward.
     */
    val height: Float get() = top - bottom
}
