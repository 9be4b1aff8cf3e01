package com.bradania.mendeley.ui

/**
 * Pure e-ink sizing rules for typography and pointer targets.
 * Kept free of any UI imports so it can be reasoned about and tested in isolation.
 */
object EinkUi {
    /** Upper bound of the extra text boost applied on top of the system font scale. */
    const val TEXT_SCALE = 1.15f

    /** Minimum size (dp) for tappable targets. */
    const val MIN_TOUCH_TARGET_DP = 52.0f

    /**
     * Combined scale (system font scale × boost) the boost aims for; the boost
     * itself stays between 1 and [TEXT_SCALE].
     */
    const val MAX_COMBINED_SCALE = 1.30f

    /**
     * The boost for one `sp` size: [MAX_COMBINED_SCALE] divided by the system font
     * scale, kept between 1 and [TEXT_SCALE], so it never shrinks text.
     */
    fun textScale(systemFontScale: Float): Float =
        (MAX_COMBINED_SCALE / sane(systemFontScale)).coerceIn(1f, TEXT_SCALE)

    /** Boost a base point size: the larger of the boosted size, the [MIN_TEXT_SP]
     * floor (before system scaling) and the base size itself. */
    fun fontSize(baseSp: Float, systemFontScale: Float): Float =
        maxOf(
            baseSp * textScale(systemFontScale),
            maxOf(MIN_TEXT_SP / sane(systemFontScale), baseSp),
        )

    /** Hairline border width (dp) for panels, fields and the inset page edge. */
    const val HAIRLINE_DP = 1.50f

    /** Minimum rendered text size (sp) for non-incidental text. */
    const val MIN_TEXT_SP = 14.0f

    /** Scale an explicit line height with its text so wrapped copy keeps its spacing. */
    fun lineHeight(baseLineSp: Float, baseSp: Float, newSp: Float): Float =
        if (baseSp > 0f) baseLineSp * newSp / baseSp else baseLineSp

    // The sizing math divides and multiplies by this, so a non-finite or
    // non-positive scale falls back to 1.
    private fun sane(systemFontScale: Float) =
        if (systemFontScale.isFinite() && systemFontScale > 0f) systemFontScale else 1f
}
