package com.bradania.mendeley.translation

/** Overlay items grouped by page, plus the paragraph IDs whose math masks were withheld;
 *  equality follows the generation only. */
class TranslationOverlay(
    items: List<TranslationPageOverlayLayout.Item>,
    val mathWithheld: Set<String>,
    val generation: Int,
) {
    /**
     * Pages with no items have no key here, not an empty list.
     */
    val itemsByPage: Map<Int, List<TranslationPageOverlayLayout.Item>> = items.groupBy { it.pageIndex }
    /**
     * Two overlays with the same generation are equal even if their items or withheld sets differ.
     * Bump the generation whenever the content changes.
     */
    override fun equals(other: Any?): Boolean = other is TranslationOverlay && other.generation == generation
    override fun hashCode(): Int = generation
}
