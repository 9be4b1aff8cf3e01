package com.bradania.mendeley.translation

/**
 * Height is a total for the given wrapping width, not a per-line value.
 */
interface OverlayTextMeasure {
    /** Total height the text needs at that font size and width. */
    fun height(text: String, fontSize: Float, width: Float): Float
}
