package com.bradania.desktop.reading

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.bradania.desktop.translation.ReadingTranslationRow
import com.bradania.zotero.reading.ReadingItem
import com.bradania.zotero.translation.TranslationAILabel

private class ReadingItemContent(
    private val items: List<Any>,
    private val model: ReadingSurfaceModel,
    private val geometry: ReadingColumnGeometry?,
    private val markups: Map<Int, List<Any>>,
    private val stickies: Map<Int, List<Any>>,
    private val onRevealSource: (String) -> Unit,
    private val scale: Float,
    private val aiLabel: TranslationAILabel,
    private val sentenceLink: DesktopReadingSentenceLink?,
) {
    @Composable
    @Suppress("UNUSED_PARAMETER") operator fun invoke(scope: LazyItemScope, index: Int) {
        // The cast throws unless every entry in items is a ReadingItem.
        val block = items[index] as ReadingItem
        ReadingBlockRow(
            index = index,
            block = block,
            model = model,
            geometry = geometry,
            itemMarkups = markups[index].orEmpty(),
            itemStickies = stickies[index].orEmpty(),
            onRevealSource = onRevealSource,
        )
        // Translations sit directly under the block they belong to.
        if (model.translation.enabled) {
            // The translation rows are composed right after the block inside the same lazy item,
            // so they scroll with it and share its key.
            model.translation.rowsUnder(block.id).forEach { row ->
                ReadingTranslationRow(row, scale, model.typeface,
                    aiLabel = aiLabel, sentenceLink = sentenceLink)
            }
        }
    }
}
