package com.bradania.zotero.ui

import kotlin.math.roundToInt

/**
 * The colour a PDF page is read on: paper, one of the preset shades, or a custom colour.
 */
class PageColor private constructor(val kind: Kind, val rgb: Int) {

    enum class Kind(val word: String, val rgb: Int?) {
        PAPER("paper", 0xFFFFFF),
        SEPIA("sepia", 0xF4ECD8),
        GREEN("green", 0xCFE3D6),
        GRAY("gray", 0xE4E4E4),
        CUSTOM("custom", null),
    }

    val isPaper: Boolean get() = kind == Kind.PAPER
    val isCustom: Boolean get() = kind == Kind.CUSTOM

    /** Darkens one channel for the surround. */
    private fun surroundDarker(channel: Int) = (channel * SURROUND_FACTOR).roundToInt().coerceIn(0, 0xFF)

    /** The stored value: empty for paper, a preset's word, or a custom colour's `#RRGGBB`. */
    val rawValue: String
        get() = when (kind) {
            // Paper stores as empty, and fromRaw reads empty back as paper.
            Kind.PAPER -> ""
            Kind.CUSTOM -> hex(rgb)
            else -> kind.word
        }

    /** The word reported to analytics: the kind's word, so every custom colour reports "custom". */
    val analyticsWord: String
        get() = kind.word

    /** The word to report after changing to this from [from], or null when the word did not change. */
    fun changeWord(from: PageColor): String? {
        val to = analyticsWord
        // Switching between two custom colours gives null, since both report "custom".
        return if (to != from.analyticsWord) to else null
    }

    /** The page colour as an opaque ARGB, and the tint applied when it is anything but paper. */
    val argb: Int get() = OPAQUE or rgb

    val tint: Int? get() = if (isPaper) null else argb

    /**
     * The colour of the band around the page. Paper keeps the given surround; any other colour gets
     * its own shade, each channel slightly darker.
     */
    fun surround(paperSurround: Int): Int {
        // For other colours each channel is scaled by 0.94, e.g. a red of 0xF4 (244) becomes 229
        // (0xE5).
        if (isPaper) return paperSurround
        return OPAQUE or
            (surroundDarker(red(rgb)) shl 16) or
            (surroundDarker(green(rgb)) shl 8) or
            surroundDarker(blue(rgb))
    }

    /** The band colour, or [darkSurround] when the page is darkened. */
    fun surround(paperSurround: Int, darkened: Boolean, darkSurround: Int): Int =
        if (darkened) darkSurround else surround(paperSurround)

    /** The reading paper tint; none when dark. */
    fun readingPaper(dark: Boolean): Int? = if (dark) null else tint

    /** The paper behind a translation: [darkPaper] when darkened, otherwise the page colour. */
    fun translationPaper(darkened: Boolean, darkPaper: Int): Int =
        if (darkened) darkPaper else argb

    /** The colour matrix for the page, or null when darkened or on paper. */
    fun pageMatrix(darkened: Boolean): FloatArray? =
        if (!darkened && !isPaper) multiplyMatrix() else null

    /**
     * A colour matrix that multiplies each channel by the page colour and leaves alpha as it is.
     * Matrix rows are red, green, blue, alpha; the last column is the offset.
     */
    fun multiplyMatrix(): FloatArray = floatArrayOf(
        red(rgb) / 255f, 0f, 0f, 0f, 0f,
        0f, green(rgb) / 255f, 0f, 0f, 0f,
        0f, 0f, blue(rgb) / 255f, 0f, 0f,
        0f, 0f, 0f, 1f, 0f,
    )

    override fun equals(other: Any?): Boolean {
        if (other !is PageColor) return false
        return other.kind == kind && other.rgb == rgb
    }

    /**
     * This uses the same two fields as equals, so equal colours hash alike.
     */
    override fun hashCode(): Int = 31 * kind.hashCode() + rgb

    override fun toString(): String = "PageColor(${rawValue.ifEmpty { "paper" }})"

    companion object {
        /**
         * The literal does not fit in an Int, so it is converted, keeping the bit pattern of full
         * alpha.
         */
        private const val OPAQUE = 0xFF000000.toInt()

        /** How much darker the surround is than a coloured page, per channel. */
        const val SURROUND_FACTOR = 0.94

        /** The lowest relative luminance a page colour may have. */
        const val MINIMUM_LUMINANCE = 0.5

        /**
         * CUSTOM has no rgb and drops out here, so the list holds only the fixed shades, in enum
         * order.
         */
        val PRESETS: List<PageColor> = Kind.entries.mapNotNull { kind -> kind.rgb?.let { PageColor(kind, it) } }
        val PAPER = preset(Kind.PAPER)
        val SEPIA = preset(Kind.SEPIA)
        val GREEN = preset(Kind.GREEN)
        val GRAY = preset(Kind.GRAY)

        /**
         * first throws if a kind has no preset, so this is called only with kinds that carry an
         * rgb.
         */
        private fun preset(kind: Kind): PageColor = PRESETS.first { it.kind == kind }

        /**
         * Read a stored raw value: a preset's word in any case or `#RRGGBB`, after trimming tabs and
         * spaces. Anything else, including null or empty, reads as paper.
         */
        fun fromRaw(raw: String?): PageColor {
            // Only tabs and Unicode space separators are trimmed, so a raw value with a newline in
            // it reads as paper.
            val word = raw.orEmpty().trim { it == '\t' || Character.getType(it) == Character.SPACE_SEPARATOR.toInt() }
            if (word.isEmpty()) return PAPER
            // Paper is skipped because its raw value is empty. Lowercasing the input lets "Sepia"
            // or "SEPIA" match.
            PRESETS.firstOrNull { !it.isPaper && it.rawValue == word.lowercase() }?.let { return it }
            if (word.length == 7 && word[0] == '#' && word.drop(1).all { it in "0123456789abcdefABCDEF" }) {
                // This goes through fromRgb, so a stored dark custom colour comes back lightened.
                // A hex equal to a preset's shade comes back as that preset.
                return fromRgb(word.drop(1).toInt(16))
            }
            return PAPER
        }

        /**
         * A colour made readable first; a preset's exact shade becomes that preset, anything else
         * a custom colour.
         */
        fun fromRgb(rgb: Int): PageColor {
            val clean = rgb and 0xFFFFFF
            val safe = readable(clean)
            // The preset match is made after lightening, so a colour that lightens to a preset's
            // exact shade becomes that preset rather than a custom colour.
            return PRESETS.firstOrNull { it.rgb == safe } ?: PageColor(Kind.CUSTOM, safe)
        }

        /**
         * Lighten a colour toward white just enough to reach [MINIMUM_LUMINANCE], found by a binary
         * search over the blend; colours already light enough are returned as they are.
         */
        fun readable(rgb: Int): Int {
            val clean = rgb and 0xFFFFFF
            if (relativeLuminance(clean) >= MINIMUM_LUMINANCE) return clean
            var low = 0.0
            var high = 1.0
            // Each of the 24 halvings narrows the blend range, leaving it well under one 8-bit
            // step wide. High always meets the minimum: a blend of 1 is white, with luminance 1.
            repeat(24) {
                val mid = (low + high) / 2
                if (relativeLuminance(mixed(clean, mid)) >= MINIMUM_LUMINANCE) high = mid else low = mid
            }
            // The result is high, not mid, because high is the side known to reach the minimum
            // luminance.
            return mixed(clean, high)
        }

        /** Blend toward white by [t], rounding each channel up. */
        private fun mixed(rgb: Int, t: Double): Int {
            // Rounding up keeps every channel at least at its exact blended level. The rounded
            // colour therefore stays at or above the luminance that was tested.
            fun channel(c: Int) = Math.ceil(c + (255 - c) * t).toInt().coerceIn(0, 0xFF)
            return rgbOf(channel(red(rgb)), channel(green(rgb)), channel(blue(rgb)))
        }

        // WCAG 2.x: the coefficients apply to linear light, not to the 8-bit levels.
        fun relativeLuminance(rgb: Int): Double {
            fun linear(c: Int): Double {
                val v = c / 255.0
                // This is the sRGB transfer curve, turning an encoded level into linear light
                // before weighting.
                return if (v <= 0.04045) v / 12.92 else Math.pow((v + 0.055) / 1.055, 2.4)
            }
            return 0.2126 * linear(red(rgb)) + 0.7152 * linear(green(rgb)) + 0.0722 * linear(blue(rgb))
        }

        /** Splits a 0xRRGGBB colour into its red, green and blue channels. */
        fun channels(rgb: Int): Triple<Int, Int, Int> = Triple(red(rgb), green(rgb), blue(rgb))

        fun rgbOf(red: Int, green: Int, blue: Int): Int =
            (red.coerceIn(0, 0xFF) shl 16) or (green.coerceIn(0, 0xFF) shl 8) or blue.coerceIn(0, 0xFF)

        private fun red(rgb: Int): Int = (rgb shr 16) and 0xFF
        private fun green(rgb: Int): Int = (rgb shr 8) and 0xFF
        private fun blue(rgb: Int): Int = rgb and 0xFF

        private fun hex(rgb: Int): String = (rgb and 0xFFFFFF).toString(16).uppercase().padStart(6, '0').let { "#$it" }
    }
}
