/*
 * Links sentences of a paper's source text to sentences of its translation, so that touching
 * either side can pick out a matching pair. Each unit's trimmed translation is aligned with its
 * source text through SentenceLinkMemo into a SentenceLinkMap. That map is used in both
 * directions: sourceTarget and translationTarget turn a touch into a Target, and sourceBoxesOf and
 * translationStretches turn a Target back into page boxes or per-item text ranges. Joined source
 * texts and computed sentence boxes are cached per unit id, so an instance keeps mutable state
 * between calls. Paragraph-level maps make the touch methods return pair 0 and make the box
 * methods use whole unit regions.
 */
package com.bradania.mendeley.translation

import com.bradania.desktop.reading.ReadingItem
import com.bradania.desktop.reading.isFigureCard
import com.bradania.mendeley.reading.SourceBlock

class SentenceLinkPaper(
    items: List<TranslationSourceBlock>,
    units: List<ReadingTranslationUnit>,
    private val blockOf: (TranslationSourceBlock) -> SourceBlock?,
    overlayItems: List<TranslationPageOverlayLayout.Item>,
    private val translations: Map<String, String>,
    private val language: String,
    private val turns: TranslationPageTurns = TranslationPageTurns.NONE,
) {
    companion object {
        /**
         * Adapts ReadingItem rows. The resolver gives null for any item that is not a ReadingItem,
         * the caption block for figure cards, and the item's own source block otherwise.
         */
        fun ofRows(
            rows: List<ReadingItem>,
            units: List<ReadingTranslationUnit>,
            blocks: Map<String, SourceBlock>,
            overlayItems: List<TranslationPageOverlayLayout.Item>,
            translations: Map<String, String>,
            language: String,
            turns: TranslationPageTurns = TranslationPageTurns.NONE,
        ): SentenceLinkPaper = SentenceLinkPaper(
            rows,
            units,
            { item ->
                if (item !is ReadingItem) {
                    null
                } else if (item.isFigureCard) {
                    // A figure card with no caption block id resolves to no block.
                    item.captionBlockId?.let(blocks::get)
                } else {
                    blocks[item.sourceBlockId]
                }
            },
            overlayItems,
            translations,
            language,
            turns,
        )
    }

    /**
     * Holds the unit, its trimmed non-empty translation, and the alignment built from those two
     * texts.
     */
    class Linked(val unit: ReadingTranslationUnit, val translation: String, val map: SentenceLinkMap)

    /**
     * pair indexes SentenceLinkMap.pairs, and paragraph-level maps always use 0.
     */
    data class Target(val unitId: String, val pair: Int)

    private val itemsById = items.associateBy { it.id }
    private val unitById = units.associateBy { it.id }
    private val seams = ReadingTranslationUnits.Seams(items)
    private val joinedByUnit = HashMap<String, ReadingTranslationUnits.Joined?>()
    /**
     * Overlay items keep their input order within each unit; the results of
     * SentenceLinkTarget.sliceRanges are matched to this list by position.
     */
    val itemsByUnit: Map<String, List<TranslationPageOverlayLayout.Item>> =
        overlayItems.groupBy { it.unitId }

    // The source block is only used while its text still matches the item's text (caption for figures/tables).
    private fun block(itemId: String): SourceBlock? {
        val item = itemsById[itemId] ?: return null
        val block = blockOf(item) ?: return null
        // Figures and tables are checked against their caption, and every other type is checked
        // against its body text; the match must be exact.
        val expected = if (item.type == "figure" || item.type == "table") {
            item.captionText
        } else {
            item.text
        }
        return if (block.text == expected) block else null
    }

    /**
     * Returns null when the unit is unknown, has no overlay items, has a blank translation after
     * trimming, or cannot be aligned. The Linked value itself is rebuilt on each call.
     */
    fun linked(unitId: String): Linked? {
        val unit = unitById[unitId] ?: return null
        val items = itemsByUnit[unitId]
        if (items.isNullOrEmpty()) return null
        val translation = translations[unitId]?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        // Formula mask texts are located in both the source and the translation and passed to the
        // aligner as protected ranges.
        val formulas = unit.mathMasks.map { it.text }
        val coarse = SentenceLinkMemo.map(
            source = unit.text,
            translation = translation,
            sourceLanguage = null,
            targetLanguage = language,
            protectedSource = { SentenceLinkMap.ranges(formulas, unit.text) },
            protectedTarget = { SentenceLinkMap.ranges(formulas, translation) },
        ) ?: return null
        if (coarse.isParagraph) return Linked(unit, translation, coarse)
        // Without a joined source text, sentences cannot be located, so fall back to a whole-paragraph link.
        if (joined(unit) == null) {
            // The fallback map spans both full texts, for example a 120-character source and a
            // 95-character translation give one pair covering both.
            return Linked(unit, translation, SentenceLinkMap.paragraph(unit.text.length, translation.length))
        }
        return Linked(unit, translation, coarse)
    }

    fun joined(unit: ReadingTranslationUnit): ReadingTranslationUnits.Joined? =
        joinedByUnit.getOrPut(unit.id) { SentenceLinkSource.joined(unit, itemsById, seams) }

    /**
     * Per unit, stores the sentence ranges a result was built for together with the boxes
     * themselves.
     */
    private val sourceBoxes = HashMap<String, Pair<List<IntRange>, List<List<SentenceLinkSource.PageBox>>>>()

    suspend fun sourceBoxes(
        unitId: String,
        map: SentenceLinkMap,
        regions: Map<Int, List<TranslationPageOverlayLayout.UnitRegion>>,
        selectionBounds: suspend (Int, IntRange) -> PdfRect?,
    ): List<List<SentenceLinkSource.PageBox>> {
        val unit = unitById[unitId] ?: return emptyList()
        // A cached result is reused only while the map's source sentence ranges are equal;
        // otherwise it is recomputed and replaced.
        sourceBoxes[unitId]?.takeIf { it.first == map.sourceSentences }?.let { return it.second }
        val joined = joined(unit)
        // The paragraph case yields a single sentence, at index 0, holding all of the unit's
        // region boxes.
        val result = if (map.isParagraph || joined == null) {
            listOf(paragraphBoxes(unitId, regions))
        } else {
            map.sourceSentences.map { sentence ->
                SentenceLinkSource.stretches(sentence, joined).flatMap { stretch ->
                    val block = block(stretch.blockId) ?: return@flatMap emptyList()
                    SentenceLinkSource.boxes(stretch.range, block, turns, selectionBounds)
                }
            }
        }
        sourceBoxes[unitId] = map.sourceSentences to result
        return result
    }

    fun paragraphBoxes(
        unitId: String,
        regions: Map<Int, List<TranslationPageOverlayLayout.UnitRegion>>,
    ): List<SentenceLinkSource.PageBox> =
        regions.flatMap { (page, list) ->
            list.filter { it.unitId == unitId }
                .map { SentenceLinkSource.PageBox(page, it.rect) }
        }

    suspend fun sourceTarget(
        pageIndex: Int,
        x: Float,
        y: Float,
        regions: Map<Int, List<TranslationPageOverlayLayout.UnitRegion>>,
        selectionBounds: suspend (Int, IntRange) -> PdfRect?,
    ): Target? {
        val unitId = TranslationPageOverlayLayout.unitAt(x, y, regions[pageIndex], false) ?: return null
        val linked = linked(unitId) ?: return null
        if (linked.map.isParagraph) return Target(unitId, 0)
        val boxes = sourceBoxes(unitId, linked.map, regions, selectionBounds)
        // Index of the first sentence that has a box on the touched page containing the point.
        val sentence = boxes.indexOfFirst { page ->
            page.any { it.pageIndex == pageIndex && it.rect.insetBy(-2f, -2f).contains(x, y) }
        }.takeIf { it >= 0 } ?: return null
        // Maps the sentence index to the first pair whose source side includes it.
        val pair = linked.map.pairs.indexOfFirst { sentence in it.source }.takeIf { it >= 0 } ?: return null
        return Target(unitId, pair)
    }

    fun translationTarget(item: TranslationPageOverlayLayout.Item, offset: Int): Target? {
        val linked = linked(item.unitId) ?: return null
        if (linked.map.isParagraph) return Target(item.unitId, 0)
        val items = itemsByUnit[item.unitId].orEmpty()
        val position = items.indexOf(item).takeIf { it >= 0 } ?: return null
        // Null when this item carries no part of the translation.
        val slice = SentenceLinkTarget.sliceRanges(items, linked.translation)[position] ?: return null
        // The offset is local to this item's slice and is clamped into it. For example, slice
        // 40..59 with offset 25 gives 40 + 19 = 59. The maxOf call keeps the bound at 0 or more
        // for an empty slice.
        val absolute = slice.first + offset.coerceIn(0, maxOf(slice.count() - 1, 0))
        val pair = linked.map.pairAtTargetOffset(absolute) ?: return null
        return Target(item.unitId, pair)
    }

    suspend fun sourceBoxesOf(
        target: Target,
        regions: Map<Int, List<TranslationPageOverlayLayout.UnitRegion>>,
        selectionBounds: suspend (Int, IntRange) -> PdfRect?,
    ): List<SentenceLinkSource.PageBox> {
        val linked = linked(target.unitId) ?: return emptyList()
        val pair = linked.map.pairs.getOrNull(target.pair) ?: return emptyList()
        val boxes = sourceBoxes(target.unitId, linked.map, regions, selectionBounds)
        // Paragraph maps return every box. Otherwise the result gathers the boxes of each source
        // sentence in the pair, and indices without boxes add nothing.
        return if (linked.map.isParagraph) boxes.flatten() else pair.source.flatMap { boxes.getOrNull(it).orEmpty() }
    }

    /**
     * Clips the pair's target range to each item's slice, and drops items that have no slice or no
     * overlap with the range.
     */
    fun translationStretches(target: Target): List<Pair<TranslationPageOverlayLayout.Item, IntRange>> {
        val linked = linked(target.unitId) ?: return emptyList()
        val pair = linked.map.targetRange(target.pair) ?: return emptyList()
        val items = itemsByUnit[target.unitId].orEmpty()
        return items.zip(SentenceLinkTarget.sliceRanges(items, linked.translation)).mapNotNull { (item, slice) ->
            val local = slice?.let { SentenceLinkTarget.local(pair, it) } ?: return@mapNotNull null
            item to local
        }
    }
}
