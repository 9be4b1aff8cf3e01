package com.bradania.zotero.reading

/**
 * Thresholds for detecting duplicate, overlaid text on a PDF page: twins drawn at a small
 * offset, shadows lying on top of other text, and overprinted lines.
 */
internal object Overlaid {
    /**
     * Ratios are relative to the font size, so a twin at 10pt may sit at most 3.5 units off.
     */
    const val TWIN_MAX_OFFSET_RATIO = 0.35f
    const val TWIN_MIN_HORIZONTAL_OVERLAP = 0.85f
    const val SHADOW_MIN_HORIZONTAL_OVERLAP = 0.4f
    const val MAX_FONT_SIZE_RATIO = 1.35f
    const val SHADOW_MIN_SIMILARITY = 0.5
    const val SHADOW_MIN_RUN_LENGTH = 20
    /**
     * One third, written as a double literal so it compares directly with double shares.
     */
    const val SHADOW_MIN_RUN_OF_DROPPED = 0.3333333333333333
    const val CROSS_PAGE_MIN_SIMILARITY = 0.6
    const val SHADOW_MIN_FUZZY_LENGTH = 16
    const val SHADOW_MIN_EXACT_LENGTH = 4
    const val PAGE_MIN_PAIRS = 3
    const val PAGE_MIN_COVERAGE = 0.35
    /**
     * An overprinted share of at least one third is required, alongside at least two overprinted
     * pairs.
     */
    const val PAGE_MIN_OVERPRINTED_SHARE = 0.3333333333333333
    const val PAGE_MIN_OVERPRINTED_PAIRS = 2
    const val OVERPRINT_MAX_OFFSET_RATIO = 0.75f
    const val OVERPRINT_MIN_OVERLAP = 0.5f
    const val OVERPRINT_MIN_WIDTH_RATIO = 4.0f
    const val LINE_BOX_MAX_HEIGHT_RATIO = 2.0f
    /**
     * Text is compared in fixed runs of eight characters.
     */
    const val GRAM_LENGTH = 8
}
