package com.bradania.mendeley.annotations

/**
 * Annotation filter. All state is EMPTY = show everything; a non-empty dimension restricts.
 * Within a dimension entries OR (any selected kind/family matches); across dimensions they AND.
 *
 * Kinds are wire kinds (`highlight`/`underline`/`sticky_note`/`text`/`image`).
 */
data class AnnotationFilter(
    val kinds: Set<String> = emptySet(),
    val colors: Set<HighlightFamily> = emptySet(),
) {
    val isEmpty: Boolean get() = kinds.isEmpty() && colors.isEmpty()

    /**
     * Does an entry with this [kind] (and RGB [colorArgb], when it has one) pass? A color filter
     * EXCLUDES colorless entries.
     */
    fun matches(kind: String, colorArgb: Int?): Boolean {
        if (kinds.isNotEmpty() && kind !in kinds) return false
        // A colorless entry never passes an active color filter, even when its kind is selected.
        if (colors.isNotEmpty() && (colorArgb == null || family(colorArgb) !in colors)) return false
        return true
    }

    /**
     * Adds the kind when absent and removes it when present, so a repeated toggle restores the
     * filter.
     */
    fun toggling(kind: String): AnnotationFilter = copy(kinds = kinds.toggle(kind))

    fun toggling(family: HighlightFamily): AnnotationFilter = copy(colors = colors.toggle(family))

    companion object {
        /** Canonical order of annotation kinds. */
        val KIND_ORDER = listOf("highlight", "underline", "sticky_note", "text", "image")

        /**
         * Bucket an arbitrary swatch into the fixed [HighlightFamily] palette by its HSV hue; near-achromatic
         * or very dark swatches map to GREY. Alpha is ignored.
         */
        fun family(argb: Int): HighlightFamily {
            val r = (argb shr 16 and 0xFF) / 255f
            val g = (argb shr 8 and 0xFF) / 255f
            val b = (argb and 0xFF) / 255f
            val max = maxOf(r, g, b)
            val min = minOf(r, g, b)
            // Black has max 0, so saturation is forced to 0 rather than dividing by zero.
            val saturation = if (max == 0f) 0f else (max - min) / max
            // Low saturation or very dark swatches go to GREY before hue is computed, so delta is
            // never zero below.
            if (saturation < 0.12f || max < 0.15f) return HighlightFamily.GREY
            val delta = max - min
            var hueDegrees = when (max) {
                // Kotlin % keeps the sign, so a magenta-side red gives a negative hue that is
                // wrapped next.
                r -> 60f * ((g - b) / delta % 6f)
                g -> 60f * ((b - r) / delta + 2f)
                else -> 60f * ((r - g) / delta + 4f)
            }
            if (hueDegrees < 0f) hueDegrees += 360f
            return when {
                // Red spans both ends of the wheel: below 15 and from 345. For example, pure
                // yellow 0xFFFF00 has hue 60 and maps to YELLOW.
                hueDegrees < 15f -> HighlightFamily.RED
                hueDegrees < 45f -> HighlightFamily.ORANGE
                hueDegrees < 72f -> HighlightFamily.YELLOW
                hueDegrees < 170f -> HighlightFamily.GREEN
                hueDegrees < 250f -> HighlightFamily.BLUE
                hueDegrees < 320f -> HighlightFamily.PURPLE
                hueDegrees < 345f -> HighlightFamily.PINK
                else -> HighlightFamily.RED
            }
        }

        private fun <T> Set<T>.toggle(value: T): Set<T> = if (value in this) this - value else this + value
    }
}
