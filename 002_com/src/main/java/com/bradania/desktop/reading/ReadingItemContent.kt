package com.bradania.desktop.reading

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.bradania.desktop.translation.ReadingTranslationRow
import com.bradania.zotero.annotations.StoredHighlight
import com.bradania.zotero.reading.ReadingItem
import com.bradania.zotero.translation.TranslationAILabel

private class ReadingItemContent(
    private val items: List<ReadingItem>,
    private val model: ReadingSurfaceModel,
    private val geometry: ReadingColumnGeometry,
    private val markups: Map<Int, List<InlineMarkup>>,
    private val stickies: Map<Int, List<StoredHighlight>>,
    private val onRevealSource: (Int) -> Unit,
    private val scale: Float,
    private val aiLabel: TranslationAILabel,
    private val sentenceLink: DesktopReadingSentenceLink?,
) {
    @Composable
    @Suppress("UNUSED_PARAMETER") operator fun invoke(scope: LazyItemScope, index: Int) {
        // The cast throws unless every entry in items is a ReadingItem.
        val block = items[index]
        ReadingBlockRow(
            index = index,
            item = block,
            model = model,
            geometry = geometry,
            markups = markups[index].orEmpty(),
            badges = stickies[index].orEmpty(),
            onRevealSource = onRevealSource,
        )
        // Translations sit directly under the block they belong to.
        if (model.translation.enabled) {
            // The translation rows are composed right after the block inside the same lazy item,
            // so they scroll with it and share its key.
            model.translation.rowUnder(block.id)?.let { row ->
                ReadingTranslationRow(row, scale, model.typeface,
                    aiLabel = aiLabel, sentenceLink = sentenceLink)
            }
        }
    }
}
