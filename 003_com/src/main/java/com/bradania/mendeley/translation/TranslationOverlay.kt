package com.bradania.mendeley.translation

/** Overlay items grouped by page, plus the paragraph IDs whose math masks were withheld;
 *  equality follows the generation only. */
class TranslationOverlay(
    items: List<TranslationPageOverlayLayout.Item>,
    val mathWithheld: Set<String>,
    val generation: Int,
    /** Units the paint withholds for their place; compared against Plan.keptForPlace in [shows]. */
    val placeWithheld: Set<String> = emptySet(),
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

    /** Does this overlay paint what [plan] would paint: the same items on every page and the same withheld keys? */
    fun shows(plan: TranslationPageOverlayLayout.Plan): Boolean =
        itemsByPage == plan.items.groupBy { it.pageIndex } && placeWithheld == plan.keptForPlace
}
