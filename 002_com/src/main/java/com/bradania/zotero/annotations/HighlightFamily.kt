package com.bradania.zotero.annotations

/**
 * The model's highlight palette. Identity is the `0xRRGGBB` value; [argb] is the same
 * value with alpha forced opaque.
 */
enum class HighlightFamily(val rgb: Int) {
    YELLOW(0xFFD400),
    RED(0xFF6666),
    GREEN(0x5FB236),
    BLUE(0x2EA8E5),
    PURPLE(0xA28AE5),
    PINK(0xE56EEE),
    ORANGE(0xF19837),
    GREY(0xAAAAAA);

    /** The ARGB value (alpha forced opaque). */
    val argb: Int get() = 0xFF000000.toInt() or rgb

    /** The (r, g, b) triple of [rgb]. */
    val triple: Triple<Int, Int, Int> get() = rgbTriple(rgb)

    /**
     * EARLIER keys are whole old RGB values, so a stored colour maps only on an exact match.
     */
    companion object {
        /** Earlier palette values, each paired with the family it maps to. */
        private val EARLIER: List<Pair<Int, HighlightFamily>> = listOf(
            0xFFE600 to YELLOW,
            0xBFE4BB to GREEN,
            0xF44336 to RED,
            0x64B5F6 to BLUE,
            0xEC407A to PINK,
            0xCE93D8 to PURPLE,
            0xFFB74D to ORANGE,
            0xBDBDBD to GREY,
        )

        /** The families of [EARLIER], in its order. */
        val BEFORE_2026_11_03: List<HighlightFamily> = EARLIER.map { it.second }

        /** [EARLIER] as a lookup from earlier value to family. */
        val EARLIER_VALUES: Map<Int, HighlightFamily> = EARLIER.toMap()
    }
}
