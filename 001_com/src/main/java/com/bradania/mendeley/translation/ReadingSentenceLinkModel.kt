/*
 * Maps offsets between a reading unit's source text and its translation through sentence pairs,
 * where one unit may span several blocks. Block ids resolve to unit ids via unitsOfBlock. linked()
 * then bundles the translation, a SentenceLinkMap and the joined layout, and targetAtSource,
 * targetAtTranslation and lit all start from that bundle. Any missing step returns null to the
 * caller: no unit, a blank translation, no map, or no pair.
 */
package com.bradania.mendeley.translation

// 回读模式的句对联动内核：一个单元可能横跨多个块，句对对齐按单元整段进行。
// 它不碰视图，只回答四个问题：源文 offset 落在哪个句对目标、译文 offset 落在哪个
// 句对目标、命中句对的高亮区间（单元跨多块时的整段 join 偏移先拆成各块区段）、
// 单元的联动地图。对齐证据的组装复用 SentenceLinkSource/SentenceLinkMemo。
class ReadingSentenceLinkModel(
    items: List<TranslationSourceBlock>,
    private val translationOf: (String) -> String?,
    private val language: String,
    units: List<ReadingTranslationUnit> = ReadingTranslationUnits.units(items),
) {
    /**
     * With duplicate ids, the last item wins.
     */
    private val itemsById = items.associateBy { it.id }
    private val unitById = units.associateBy { it.id }
    // 正文块 id → 包含它的各单元 id（按单元顺序）
    private val unitsOfBlock: Map<String, List<String>> =
        buildMap<String, MutableList<String>> {
            for (unit in units) {
                for (id in unit.blockIDs) {
                    getOrPut(id) { mutableListOf() }.add(unit.id)
                }
            }
        }
    /**
     * Built once from the items and passed to every SentenceLinkSource.joined call.
     */
    private val seams = ReadingTranslationUnits.Seams(items)
    /**
     * getOrPut treats a stored null as absent, so units without a joined layout are recomputed on
     * each linked() call.
     */
    private val joinedByUnit = HashMap<String, ReadingTranslationUnits.Joined?>()

    fun unitOf(blockId: String): String? = unitsOfBlock[blockId]?.firstOrNull()

    // 源文 offset → 落在哪个单元：块属于多个单元时，取 item 文本区间包含该
    // offset 的单元，找不到则取第一个。
    fun unitAt(blockId: String, offset: Int): String? {
        val ids = unitsOfBlock[blockId].orEmpty()
        // With zero or one owning unit, no range check is needed.
        if (ids.size <= 1) return ids.firstOrNull()
        // For example, if a block is in units A and B and only B's item textRange contains the
        // offset, the result is B; if neither contains it, the result is A.
        return ids.firstOrNull { id ->
            unitById[id]?.item?.textRange?.contains(offset) == true
        } ?: ids.first()
    }

    // 单元 + 它的译文 + 联动地图 + 整段拼接信息（可能没有）。
    class Linked(
        val unit: ReadingTranslationUnit,
        val translation: String,
        val map: SentenceLinkMap,
        val joined: ReadingTranslationUnits.Joined?,
    )

    fun linked(unitId: String): Linked? {
        val unit = unitById[unitId] ?: return null
        /**
         * A blank translation counts as untranslated, so every caller sees the unit as having no
         * target.
         */
        val text = translationOf(unitId)?.takeIf { it.isNotBlank() } ?: return null
        val joined = joinedByUnit.getOrPut(unitId) {
            SentenceLinkSource.joined(unit, itemsById, seams)
        }
        /**
         * The same formula texts are located separately in the source and in the translation.
         */
        val formulas = unit.mathMasks.map { it.text }
        // 公式掩码的文本在源文与译文中各自定位成保护区间。
        val map = SentenceLinkMemo.map(
            source = unit.text,
            translation = text,
            sourceLanguage = null,
            targetLanguage = language,
            protectedSource = { SentenceLinkMap.ranges(formulas, unit.text) },
            protectedTarget = { SentenceLinkMap.ranges(formulas, text) },
        ) ?: return null
        // 没有整段拼接信息时句对无法落到块上——退化为整段对整段。
        val finalMap = if (!map.isParagraph && joined == null) {
            SentenceLinkMap.paragraph(unit.text.length, text.length)
        } else {
            map
        }
        return Linked(unit, text, finalMap, joined)
    }

    // 源文 offset → 句对目标。
    fun targetAtSource(blockId: String, offset: Int): SentenceLinkPaper.Target? {
        val unitId = unitAt(blockId, offset) ?: return null
        val source = linked(unitId) ?: return null
        // A paragraph map has one pair, so any offset in the unit selects pair 0.
        if (source.map.isParagraph) return SentenceLinkPaper.Target(unitId, 0)
        val joined = source.joined ?: return null
        // Converts the block-local offset into an offset within the unit's joined text.
        val joinedOffset = SentenceLinkSource.joinedOffset(blockId, offset, joined)
            ?: return null
        val pair = source.map.pairAtSourceOffset(joinedOffset) ?: return null
        return SentenceLinkPaper.Target(unitId, pair)
    }

    // 译文 offset → 句对目标。单元尚未翻译→无目标。
    fun targetAtTranslation(unitId: String, offset: Int): SentenceLinkPaper.Target? {
        val source = linked(unitId) ?: return null
        // Offsets equal to the length fall outside, so a caret at the very end selects nothing.
        if (offset !in source.translation.indices) return null
        val pair = source.map.pairAtTargetOffset(offset) ?: return null
        return SentenceLinkPaper.Target(unitId, pair)
    }

    // 句对目标 → 高亮区间：源文拆成各块区段，译文区间截到译文长度以内。
    // 没有整段拼接信息时，单块单元用 item 的文本区间，否则覆盖每块全文
    // （图、表取标题文本）。
    fun lit(target: SentenceLinkPaper.Target): Lit? {
        val source = linked(target.unitId) ?: return null
        val sourceRange = source.map.sourceRange(target.pair) ?: return null
        val targetRange = source.map.targetRange(target.pair) ?: return null
        val joined = source.joined
        val unitItem = source.unit.item
        val spans = when {
            // Splits the joined source range back into per-block stretches.
            joined != null -> SentenceLinkSource.stretches(sourceRange, joined)
            unitItem != null && source.unit.blockIDs.size == 1 ->
                listOf(SentenceLinkSource.BlockStretch(source.unit.blockIDs[0], unitItem.textRange))
            else -> source.unit.blockIDs.mapNotNull { id ->
                val block = itemsById[id] ?: return@mapNotNull null
                // Figures and tables are measured by their caption, and other blocks by their
                // text; blocks with no text are dropped.
                val caption = block.type == "figure" || block.type == "table"
                val length = (if (caption) block.captionText else block.text)?.length ?: 0
                if (length <= 0) return@mapNotNull null
                SentenceLinkSource.BlockStretch(id, 0 until length)
            }
        }
        // For example, targetRange 5..20 with a 12-character translation becomes 5 until 12, which
        // is 5..11; a range of 15..20 becomes 15 until 12, which is empty.
        val clamped = targetRange.first until minOf(targetRange.last + 1, source.translation.length)
        // Rejects the empty ranges from the clamp above and units with no usable block stretches.
        if (spans.isEmpty() || clamped.last < clamped.first) return null
        return Lit(spans, target.unitId, clamped)
    }

    // 源文各块区段 + 单元 + 译文区间。
    data class Lit(
        val source: List<SentenceLinkSource.BlockStretch>,
        val unitId: String,
        val translation: IntRange,
    )
}
