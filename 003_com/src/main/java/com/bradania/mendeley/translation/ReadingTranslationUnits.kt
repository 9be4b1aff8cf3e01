/*
 * Turns source blocks into reading translation units. Consecutive paragraph blocks linked by
 * continuesIntoNext are merged into one unit. Short lines that recur on three or more pages are
 * dropped as running heads, and so are units classified as not prose or as equation fragments.
 * Figure and table captions are then added back, and everything is ordered by where each unit's
 * first block appears. Row ids are unit ids plus a suffix, and the prose classification is cached
 * in a synchronized map keyed by the text pair.
 */
package com.bradania.mendeley.translation

internal object ReadingTranslationUnits {
    const val ROW_SUFFIX: String = "#tr"
    const val MINIMUM_CHARACTERS: Int = 12
    private const val PARAGRAPH: String = "paragraph"
    private const val FIGURE: String = "figure"
    private const val TABLE: String = "table"
    const val RUNNING_HEAD_WORDS: Int = 12
    const val RUNNING_HEAD_PAGES: Int = 3

    fun rowID(unitID: String): String = "$unitID$ROW_SUFFIX"

    /**
     * This reverses rowID: "b7#tr" gives "b7", and any id without the suffix gives null.
     */
    fun unitID(rowID: String): String? =
        if (rowID.endsWith(ROW_SUFFIX)) rowID.dropLast(ROW_SUFFIX.length) else null

    fun units(items: List<TranslationSourceBlock>): List<ReadingTranslationUnit> {
        val paragraphUnits = paragraphUnits(items)
        val runningHeads = runningHeadIDs(paragraphUnits, items)
        val paragraphs = paragraphUnits.filter {
            it.id !in runningHeads && UnitKinds.kind(it) == UnitKinds.Kind.TRANSLATED
        }
        val captions = captionUnits(items)
        // paragraphUnits walks the items in order, so without captions the paragraphs are already
        // in block order and need no sort.
        if (captions.isEmpty()) return paragraphs
        // First occurrence of each block id decides its position.
        val order = HashMap<String, Int>(items.size)
        items.forEachIndexed { index, block -> order.putIfAbsent(block.id, index) }
        // sortedBy is stable, so ties keep their input order; a unit whose first block id is not
        // found sorts as position 0, at the front.
        return (paragraphs + captions).sortedBy { unit ->
            order[unit.blockIDs.firstOrNull()] ?: 0
        }
    }

    fun captionUnits(items: List<TranslationSourceBlock>): List<ReadingTranslationUnit> =
        items.mapNotNull { item ->
            if (item.type != FIGURE && item.type != TABLE) return@mapNotNull null
            // A null caption becomes empty and then fails the length check below, so the block
            // yields no unit.
            val caption = item.captionText?.let(TranslationText::trimmed).orEmpty()
            if (TranslationText.count(caption) < MINIMUM_CHARACTERS) return@mapNotNull null
            ReadingTranslationUnit(
                id = item.id,
                blockIDs = listOf(item.id),
                text = caption,
            )
        }

    // Short paragraphs whose normalized text recurs on several pages are treated as running heads.
    fun runningHeadIDs(
        units: List<ReadingTranslationUnit>,
        blocks: List<TranslationSourceBlock>,
    ): Set<String> {
        // Candidates are at most 192 characters and at most 12 words long.
        val candidates = units.filter {
            it.text.length <= 192 &&
                TranslationText.words(it.text).size <= RUNNING_HEAD_WORDS
        }
        // Fewer than three candidates cannot span three distinct pages, so the grouping is
        // skipped.
        if (candidates.size < RUNNING_HEAD_PAGES) return emptySet()

        val pageOfBlock = blocks
            .filter { it.type == PARAGRAPH && it.sourcePage != null }
            .associate { it.id to it.sourcePage!! }
        val pagesByKey = mutableMapOf<String, MutableSet<Int>>()
        val idsByKey = mutableMapOf<String, MutableList<String>>()
        for (unit in candidates) {
            // The page comes from the unit's first block, and only paragraph blocks with a page
            // are mapped; candidates without a page are skipped.
            val page = unit.blockIDs.firstOrNull()?.let { pageOfBlock[it] } ?: continue
            val key = runningHeadKey(unit.text)
            pagesByKey.getOrPut(key) { HashSet() }.add(page)
            idsByKey.getOrPut(key) { mutableListOf() }.add(unit.id)
        }
        val result = HashSet<String>()
        for ((key, pages) in pagesByKey) {
            // Pages are counted as a set, so a repeat on the same page counts once; "Journal of X
            // 12" on pages 1, 2 and 3 has key "journal of x #" with three pages, and all three ids
            // are returned.
            if (pages.size >= RUNNING_HEAD_PAGES) result += idsByKey[key].orEmpty()
        }
        return result
    }

    // Lowercases, collapses whitespace and replaces each run of digits with '#'.
    fun runningHeadKey(text: String): String {
        val out = StringBuilder()
        var inDigits = false
        var pendingSpace = false
        for (grapheme in TranslationText.graphemes(TranslationText.lowercasedPerScalar(text))) {
            val scalar = grapheme.codePointAt(0)
            if (TranslationText.isWhiteSpace(scalar)) {
                // A space is only queued once output exists, and it is written just before the
                // next non-space grapheme, so leading and trailing whitespace never appear.
                pendingSpace = out.isNotEmpty()
                // Whitespace ends a digit run, so "12 34" becomes "# #" rather than "#".
                inDigits = false
                continue
            }
            if (pendingSpace) {
                out.append(' ')
                pendingSpace = false
            }
            if (TranslationText.isNumeric(scalar)) {
                // Only the first digit of a run writes '#': "Page 127" gives "page #".
                if (!inDigits) out.append('#')
                inDigits = true
            } else {
                out.append(grapheme)
                inDigits = false
            }
        }
        return out.toString()
    }

    fun isEquationFragment(unit: ReadingTranslationUnit): Boolean =
        TranslationMathFidelity.isEquationFragment(unit.maskedText)

    private object UnitKinds {
        enum class Kind { TRANSLATED, NOT_PROSE, FRAGMENT }

        private val kinds = HashMap<Pair<String, String?>, Kind>()

        @Synchronized
        fun kind(unit: ReadingTranslationUnit): Kind {
            val key = unit.text to unit.maskedText
            kinds[key]?.let { return it }
            // The whole cache is cleared once it holds more than 4096 entries, which bounds its
            // size.
            if (kinds.size > 4096) kinds.clear()
            val kind = when {
                // Prose is checked first, so a non-prose unit is NOT_PROSE even if it is also an
                // equation fragment.
                TranslationChecks.sourceKind(unit.text) != TranslationChecks.Kind.PROSE -> Kind.NOT_PROSE
                isEquationFragment(unit) -> Kind.FRAGMENT
                else -> Kind.TRANSLATED
            }
            kinds[key] = kind
            return kind
        }
    }

    fun paragraphUnits(items: List<TranslationSourceBlock>): List<ReadingTranslationUnit> {
        val units = mutableListOf<ReadingTranslationUnit>()
        var i = 0
        while (i < items.size) {
            val first = items[i]
            if (first.type != PARAGRAPH) {
                i++
                continue
            }
            val chain = mutableListOf(first)
            var j = i
            // The chain grows while the current block continues and the next block is a paragraph;
            // a non-paragraph next block ends it.
            while (items[j].continuesIntoNext && j + 1 < items.size && items[j + 1].type == PARAGRAPH) {
                j++
                chain += items[j]
            }
            val text = chainText(chain)
            // A chain shorter than MINIMUM_CHARACTERS makes no unit, but its blocks are still
            // consumed, so none of them starts another unit.
            if (TranslationText.count(text) >= MINIMUM_CHARACTERS) {
                val masked = maskedChainText(chain)
                units += ReadingTranslationUnit(
                    id = first.id,
                    blockIDs = chain.map { it.id },
                    text = text,
                    maskedText = masked.text,
                    mathMasks = masked.masks,
                )
            }
            i = j + 1
        }
        return units
    }

    private fun chainText(chain: List<TranslationSourceBlock>): String =
        chain.mapNotNull { it.text?.let(TranslationText::trimmed) }
            .filter { it.isNotEmpty() }
            .joinToString(" ")

    fun maskedChainText(chain: List<TranslationSourceBlock>): TranslationInlineMath.MaskedText {
        val spanCount = chain.sumOf { it.inlineMath.size }
        // With no inline math spans, or more than 20, no masking is done and the plain joined text
        // is returned.
        if (spanCount == 0 || spanCount > 20) {
            return TranslationInlineMath.MaskedText(chainText(chain), emptyList())
        }
        val masks = mutableListOf<TranslationInlineMath.Mask>()
        val parts = mutableListOf<String>()
        for (block in chain) {
            val text = block.text ?: continue
            // The third argument is one more than the masks collected so far; after two masks from
            // the first block it is 3 for the second block.
            val masked = TranslationInlineMath.mask(text, block.inlineMath, masks.size + 1)
            masks += masked.masks
            val trimmed = TranslationText.trimmed(masked.text)
            if (trimmed.isNotEmpty()) parts += trimmed
        }
        return TranslationInlineMath.MaskedText(parts.joinToString(" "), masks)
    }
}
