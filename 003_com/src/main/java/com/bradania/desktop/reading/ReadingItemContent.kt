/*
 * Renders one lazy-list row: the block at the given index, then, when translation is enabled and a
 * row exists for the item's id, its translation below.
 */
package com.bradania.desktop.reading

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.bradania.desktop.translation.ReadingTranslationRow
import com.bradania.mendeley.translation.TranslationAILabel

@Composable
private fun LazyItemScope.ReadingItemContent(
    index: Int,
    items: List<ReadingItem>,
    model: ReadingSurfaceModel,
    geometry: ReadingColumnGeometry,
    markups: Map<Int, List<ReadingMarkup>>,
    stickies: Map<Int, List<ReadingMarkup>>,
    scale: Float,
    aiLabel: TranslationAILabel,
    onRevealSource: (ReaderHit) -> Unit,
) {
    val item = items[index]
    // Indexes absent from the markup or sticky maps get empty lists.
    ReadingBlockRow(
        index = index,
        item = item,
        model = model,
        geometry = geometry,
        markups = markups[index].orEmpty(),
        stickies = stickies[index].orEmpty(),
        onRevealSource = onRevealSource,
    )
    if (model.translation.enabled) {
        // A null row means no translation shows for this item.
        model.translation.rowUnder(item.id)?.also { row ->
            ReadingTranslationRow(row, scale, model.typeface, aiLabel = aiLabel)
        }
    }
}
