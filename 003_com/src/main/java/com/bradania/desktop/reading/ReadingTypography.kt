package com.bradania.desktop.reading

/**
 * The viewer's type scale and column metrics.
 */
object ReadingTypography {
    const val BODY = 18f
    /**
     * At STANDARD spacing and scale 1 a body line is 18 + 11 = 29.
     */
    const val BODY_LEADING = 11f   // body is laid out at BODY + BODY_LEADING
    const val PARAGRAPH_GAP = 26f // between paragraphs
    const val SMALL = 15f
    const val SMALL_LEADING = 3f // small text is laid out at SMALL + SMALL_LEADING
    const val FIGURE_GAP = 36f // above and below a figure image

    /** The reading column's width. */
    const val COLUMN = 720f
    /**
     * Kept beside COLUMN so the two stay in one place.
     */
    const val GUTTER = 40f
}
