package com.bradania.zotero.translation

import com.bradania.zotero.translation.TranslationPageOverlayLayout

/**
 * The translation overlay's page items grouped by page, together with the keys
 * the paint withholds. [generation] identifies the overlay.
 */
class TranslationOverlay(
  items: List<TranslationPageOverlayLayout.Item>,
  val generation: Int,
  // Keys the paint withholds; compared against Plan.keptForPlace in [shows].
  val placeWithheld: Set<String> = emptySet(),
) {
  /**
   * Equality is by generation, never structural.
   */
  override fun equals(other: Any?) = other is TranslationOverlay && other.generation == generation
  /**
   * Hashing by generation alone keeps hashCode consistent with equals, so two overlays with the
   * same generation collide and match in sets and maps even when their items differ.
   */
  override fun hashCode() = generation

  /**
   * Does this overlay paint what [plan] would paint: the same items on every
   * page and the same withheld keys?
   */
  fun shows(plan: TranslationPageOverlayLayout.Plan): Boolean =
    itemsByPage == plan.items.groupBy { it.pageIndex } && placeWithheld == plan.keptForPlace

  /**
   * The items grouped by page once.
   */
  val itemsByPage: Map<Int, List<TranslationPageOverlayLayout.Item>> =
    items.groupBy { it.pageIndex }
}
