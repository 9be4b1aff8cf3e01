package com.bradania.zotero.annotations

/**
 * The annotation filter scope. Empty == no filter.
 *
 * - [kinds]: annotation kinds (highlight / underline / sticky note / ...); empty = all.
 * - [colors]: colour-family OR-set; empty = all. A row's colour is snapped to its family via
 *   [family].
 */
data class AnnotationFilter(
    val kinds: Set<String> = emptySet(),
    val colors: Set<HighlightFamily> = emptySet(),
) {
    val isEmpty: Boolean get() = kinds.isEmpty() && colors.isEmpty()

    fun matches(kind: String, colorArgb: Int?): Boolean {
        if (kinds.isNotEmpty() && kind !in kinds) return false
        if (colors.isNotEmpty() && (colorArgb == null || family(colorArgb) !in colors)) return false
        return true
    }

    fun toggling(kind: String): AnnotationFilter = copy(kinds = kinds.toggle(kind))

    fun toggling(family: HighlightFamily): AnnotationFilter = copy(colors = colors.toggle(family))

    companion object {
        /** Order of the kind chips. */
        val KIND_ORDER: List<String> = listOf("highlight", "underline", "sticky_note", "text", "image")

        /** Snaps a raw ARGB colour to its family: an exact match in [HighlightFamily.EARLIER_VALUES]
         * first, otherwise by hue, with desaturated or very dark colours as GREY. */
        fun family(argb: Int): HighlightFamily {
            // The alpha byte is masked off, so the same RGB at any opacity hits the same exact
            // entry.
            HighlightFamily.EARLIER_VALUES[argb and 0x00FFFFFF]?.let { return it }
            // Achromatic first: desaturated or very dark colours have no meaningful hue.
            val r = ((argb shr 16) and 0xFF) / 255f
            val g = ((argb shr 8) and 0xFF) / 255f
            val b = (argb and 0xFF) / 255f
            val mx = maxOf(r, g, b)
            val mn = minOf(r, g, b)
            // HSV saturation: range over max, e.g. (255,128,128) gives (1-0.5)/1 = 0.5.
            val sat = if (mx == 0f) 0f else (mx - mn) / mx
            // Very dark colours are grey whatever their saturation, e.g. (30,0,0) has sat 1 but
            // max about 0.12.
            if (sat < 0.12f || mx < 0.15f) return HighlightFamily.GREY
            val d = mx - mn
            var hue =
                when (mx) {
                    // The modulo can go negative when g is below b; the wrap below lifts it back
                    // into 0..360.
                    r -> 60f * (((g - b) / d) % 6f)
                    g -> 60f * ((b - r) / d + 2f)
                    else -> 60f * ((r - g) / d + 4f)
                }
            // E.g. (255,0,64) gives -15 here, then 345, which falls in the upper RED band.
            if (hue < 0f) hue += 360f
            // Hue bands; red wraps around at both ends of the circle.
            return when {
                hue < 15f -> HighlightFamily.RED
                hue < 45f -> HighlightFamily.ORANGE
                hue < 72f -> HighlightFamily.YELLOW
                hue < 170f -> HighlightFamily.GREEN
                hue < 250f -> HighlightFamily.BLUE
                hue < 275f -> HighlightFamily.PURPLE
                hue < 345f -> HighlightFamily.PINK
                else -> HighlightFamily.RED
            }
        }

        // Adding a present value removes it, so toggling twice restores the original set.
        private fun <T> Set<T>.toggle(value: T): Set<T> = if (value in this) this - value else this + value
    }
}
