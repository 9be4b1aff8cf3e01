/*
 * Draws one lazy-list entry of the reading surface: the block row for the item at an index, then,
 * when translation is enabled, that item's translation row beneath it. The class holds the inputs
 * shared by all entries, so each call needs only an index.
 */
package com.bradania.desktop.reading

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.bradania.desktop.translation.ReadingTranslationRow
import com.bradania.zotero.annotations.StoredHighlight
import com.bradania.zotero.reading.ReadingItem
import com.bradania.zotero.translation.TranslationAILabel

internal class ReadingSurfaceItemContent(
    private val items: List<ReadingItem>,
    private val model: ReadingSurfaceModel,
    private val geometry: ReadingColumnGeometry,
    private val markups: Map<Int, List<InlineMarkup>>,
    private val badges: Map<Int, List<StoredHighlight>>,
    private val onRevealSource: (Int) -> Unit,
    private val scale: Float,
    private val aiLabel: TranslationAILabel,
) {
    @Composable
    fun Item(scope: LazyItemScope, index: Int) {
        // The index must fall inside items, or this lookup throws.
        val item = items[index]
        ReadingBlockRow(
            index = index,
            item = item,
            model = model,
            geometry = geometry,
            markups = markups[index].orEmpty(),
            badges = badges[index].orEmpty(),
            onRevealSource = onRevealSource,
        )
        if (model.translation.enabled) {
            // Translation rows are looked up by item id, not index; a null result draws nothing
            // under the block.
            model.translation.rowUnder(item.id)?.let { row ->
                ReadingTranslationRow(row, scale, model.typeface, aiLabel = aiLabel)
            }
        }
    }
}
