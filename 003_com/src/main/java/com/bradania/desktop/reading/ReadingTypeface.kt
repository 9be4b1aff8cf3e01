package com.bradania.desktop.reading

import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.platform.SystemFont

/** The typeface choice for the PDF text view, and the line spacing used to display translations. */
data class ReadingTypeface(
    val family: Family = Family.STANDARD,
    val lineSpacing: LineSpacing = LineSpacing.STANDARD,
) {
    /**
     * labelKey is a lookup key for display text, so renaming it breaks the label rather than the
     * enum.
     */
    enum class Family(val labelKey: String) {
        STANDARD("reading.typeface.standard"),
        SERIF("reading.typeface.serif"),
    }

    /**
     * factor scales only the leading, never the font size, so COMPACT still leaves text at full
     * size.
     */
    enum class LineSpacing(val factor: Float, val labelKey: String) {
        /**
         * At scale 1, COMPACT gives a body line of 18 + 11 × 0.45 = 22.95.
         */
        COMPACT(0.45f, "reading.lineSpacing.compact"),
        STANDARD(1.0f, "reading.lineSpacing.standard"),
        RELAXED(1.6f, "reading.lineSpacing.relaxed"),
    }

    /** The family to apply, or null to fall back to the app's UI font (the standard choice). */
    val fontFamily: FontFamily? get() = if (family == Family.SERIF) SerifFamily else null

    /**
     * Line-height / gap overrides derived from [lineSpacing] for each text style. [bodyLineHeight]
     * and [smallLineHeight] grow the line box directly; [continuationGap] is the body leading alone.
     * Viewer [scale] multiplies each so the spacing stays proportional to the text.
     */
    fun bodyLineHeight(scale: Float): Float = (ReadingTypography.BODY + ReadingTypography.BODY_LEADING * lineSpacing.factor) * scale
    /**
     * Leading only, without the font size: at BODY_LEADING 11, RELAXED 1.6 and scale 1 this is
     * 17.6.
     */
    fun continuationGap(scale: Float): Float = ReadingTypography.BODY_LEADING * lineSpacing.factor * scale
    /**
     * With SMALL 15, SMALL_LEADING 3 and COMPACT 0.45 at scale 1, the line box is 15 + 1.35 =
     * 16.35.
     */
    fun smallLineHeight(scale: Float): Float = (ReadingTypography.SMALL + ReadingTypography.SMALL_LEADING * lineSpacing.factor) * scale

    companion object {
        /**
         * Equal to the constructor defaults, so STANDARD family and STANDARD spacing.
         */
        val DEFAULT = ReadingTypeface()

        /**
         * Serif families to try in order, Latin first, then Japanese, Chinese and Korean ones.
         */
        internal val SERIF_FAMILIES = listOf(
            // Latin.
            "Georgia", "Times New Roman", "Liberation Serif", "DejaVu Serif",
            // Japanese.
            "Yu Mincho", "MS Mincho", "Noto Serif CJK JP", "IPAexMincho", "IPAMincho",
            // Chinese (simplified → traditional), then Korean.
            "SimSun", "PMingLiU", "Batang",
            "Noto Serif CJK SC", "Noto Serif CJK TC", "Noto Serif CJK KR",
            // Last fallbacks.
            "Times", "Hiragino Mincho ProN", "Songti SC", "AppleMyungjo",
        )

        // A FontFamily built lazily from SERIF_FAMILIES.
        @OptIn(androidx.compose.ui.text.ExperimentalTextApi::class)
        private val SerifFamily: FontFamily by lazy {
            // Families are tried in list order; order decides which installed font wins for each
            // script.
            FontFamily(SERIF_FAMILIES.map { SystemFont(it) })
        }
    }
}
