package com.bradania.zotero.translation

import com.bradania.zotero.reading.DocumentStructureEstimator
import com.bradania.zotero.reading.FootnoteMarker
import com.bradania.zotero.reading.HyphenVocabulary
import com.bradania.zotero.reading.InlineScriptRules
import com.bradania.zotero.reading.LineJoiner
import com.bradania.zotero.reading.ReadingScripts
import com.bradania.mendeley.translation.TranslationText

object ReadingTranslationUnits {

    const val ROW_SUFFIX = "#tr"
    const val MINIMUM_CHARACTERS = 12
    const val HEADING_MINIMUM_CHARACTERS = 4
    const val RUNNING_HEAD_WORDS = 12
    const val RUNNING_HEAD_PAGES = 3

    /** [rowID] minus [ROW_SUFFIX] — any other string maps to null. */
    fun unitID(rowID: String): String? =
        if (rowID.endsWith(ROW_SUFFIX)) rowID.dropLast(ROW_SUFFIX.length) else null

    /**
     * This is the inverse of unitID, so unitID(rowID(x)) == x for every x.
     */
    fun rowID(unitID: String): String = "$unitID$ROW_SUFFIX"

    /**
     * Translation units over an extracted document — exactly [sieve(items).units].
     */
    fun units(items: List<TranslationSourceBlock>): List<ReadingTranslationUnit> = sieve(items).units

    /**
     * The units to translate, and the ones left out together with the reason why.
     */
    class Sieve(
        val units: List<ReadingTranslationUnit>,
        val leftOut: List<Pair<ReadingTranslationUnit, LeftOut>>,
    )

    sealed interface LeftOut {
        /** The source text is of another kind than prose. */
        data class NotProse(val kind: TranslationChecks.Kind) : LeftOut

        data object EquationFragment : LeftOut

        /** Short text that recurs on several pages. */
        data object RunningHead : LeftOut
    }

    /**
     * Memoized per-unit verdicts, keyed by the two strings they read.
     */
    private object UnitKinds {
        private val verdicts = HashMap<Pair<String, String>, Any?>()

        @Synchronized
        fun leftOut(unit: ReadingTranslationUnit): LeftOut? {
            // The verdict depends only on text and maskedText, so units with equal strings share
            // one cached verdict whatever their id.
            val key = unit.text to unit.maskedText
            val verdict = verdicts.getOrPut(key) {
                // Cleared wholesale once it grows past 4096 entries, so it never grows without bound.
                if (verdicts.size > 4096) verdicts.clear()
                when (val kind = TranslationChecks.sourceKind(unit.text)) {
                    TranslationChecks.Kind.PROSE -> when {
                        isEquationFragment(unit) -> LeftOut.EquationFragment
                        else -> Translated
                    }
                    else -> LeftOut.NotProse(kind)
                }
            }
            // The sentinel is not a LeftOut, so it reads back as null, which means keep the unit.
            return verdict as? LeftOut
        }

        private object Translated
    }

    fun sieve(items: List<TranslationSourceBlock>): Sieve {
        // Paragraph units come before heading units here, but the final order comes only from the
        // sort by rank.
        val all = paragraphUnits(items) + headingUnits(items)
        val runningHeads = runningHeadIDs(all, items)

        val kept = mutableListOf<ReadingTranslationUnit>()
        val dropped = mutableListOf<Pair<ReadingTranslationUnit, LeftOut>>()
        for (unit in all) {
            val reason = when {
                // A running head is dropped before any kind check, so its verdict is never
                // computed or cached.
                unit.id in runningHeads -> LeftOut.RunningHead
                else -> UnitKinds.leftOut(unit)
            }
            if (reason == null) kept += unit else dropped += unit to reason
        }
        // Caption units skip the sieve entirely, so they are never left out as running heads,
        // non-prose or equation fragments.
        val figures = captionUnits(items)
        // Units come back in the reading order of `items`.
        val rank = HashMap<String, Int>(items.size)
        // putIfAbsent keeps the first index if an id repeats, so the unit sorts at the block's
        // earliest position.
        items.forEachIndexed { index, item -> rank.putIfAbsent(item.id, index) }
        return Sieve(
            units = (kept + figures).sortedBy { rank[it.id] },
            leftOut = dropped,
            )
    }

    /**
     * Section titles are translated too. Headings shorter than
     * [HEADING_MINIMUM_CHARACTERS] or without any letter are skipped.
     */
    fun headingUnits(items: List<TranslationSourceBlock>): List<ReadingTranslationUnit> =
        items.mapNotNull { item ->
            if (item.type != "heading") return@mapNotNull null
            val text = item.text?.let(TranslationText::trimmed).orEmpty()
            // Headings are measured after trimming, so surrounding whitespace does not count
            // toward the minimum.
            if (TranslationText.count(text) < ReadingTranslationUnits.HEADING_MINIMUM_CHARACTERS) return@mapNotNull null
            // A heading such as "1.2" has no letter and gets no unit.
            if (TranslationText.words(text).none { word -> word.any(Char::isLetter) }) return@mapNotNull null
            ReadingTranslationUnit(item.id, listOf(item.id), text)
        }

    /**
     * Only floats that own a caption get a unit: a `figure`/`table` block
     * without caption text yields none.
     */
    fun captionUnits(items: List<TranslationSourceBlock>): List<ReadingTranslationUnit> =
        items.mapNotNull { item ->
            if ((item.type != "figure" && item.type != "table") || item.isCaptionlessFloat) return@mapNotNull null
            val text = item.captionText?.let(TranslationText::trimmed).orEmpty()
            if (TranslationText.count(text) < MINIMUM_CHARACTERS) return@mapNotNull null
            ReadingTranslationUnit(
                id = item.id,
                blockIDs = listOf(item.id),
                text = text,
                raisedMarks = raisedMarks(listOf(item)),
                )
        }

    /**
     * Stored translations of masked units that were not made for the units' current
     * masks — no recorded origin, and the text does not carry the unit's formulas —
     * are dropped. Contents saved under AST 39 are returned unchanged.
     */
    fun droppingTextsMadeForOtherMasks(
        stored: ParagraphTranslationStore.Contents,
        units: List<ReadingTranslationUnit>,
    ): ParagraphTranslationStore.Contents {
        // Contents saved under AST 39 are returned as they are, without checking any unit.
        if (stored.savedUnderAst == 39) return stored
        val unfit = units
            .filter { unit ->
                val text = stored.entries[unit.id] ?: return@filter false
                // Only stored entries are judged, so a unit without stored text is never unfit.
                unit.isMasked &&
                    stored.origins[unit.id] == null &&
                    !TranslationPaintMath.carriesFormulas(unit.mathMasks, text)
            }
            .mapTo(HashSet(), ReadingTranslationUnit::id)
        // When nothing is unfit, the stored contents are returned without making a copy.
        if (unfit.isEmpty()) return stored
        return stored.copy(
            entries = stored.entries - unfit,
            sources = stored.sources - unfit,
            stops = stored.stops - unfit,
            )
    }

    /**
     * Footnote markers raised in the chain's text: superscripts holding a digit that
     * follow a non-space character and are accepted by [FootnoteMarker].
     */
    fun raisedMarks(chain: List<TranslationSourceBlock>): List<String> = chain.flatMap { block ->
        val isList = block.type == "figure" || block.type == "table"
        // Figures and tables read their caption text and caption scripts. Inline math is not
        // passed for them, because it belongs to the block text.
        val text = (if (isList) block.captionText else block.text) ?: return@flatMap emptyList()
        val runs = if (isList) block.captionScripts else block.scripts
        ReadingScripts
            .usable(runs, text.length, if (isList) emptyList() else block.inlineMath)
            .mapNotNull { run ->
                if (!run.superscript) return@mapNotNull null
                // A superscript at the start of the text or after whitespace is not attached to a
                // word, so it is not a marker.
                if (run.start == 0 || TranslationText.isWhitespaceOrNewline(text[run.start - 1].code)) return@mapNotNull null
                val substance = TranslationText.trimmedSpaces(text.substring(run.start, run.end))
                if (!substance.any(Char::isDigit)) return@mapNotNull null
                if (FootnoteMarker.isMarker(
                        InlineScriptRules.BlockRun(run.start, run.length, InlineScriptRules.Kind.SUPERSCRIPT), text,
                    )) substance else null
            }
    }

    /**
     * Running heads: the same short text recurring on at least [RUNNING_HEAD_PAGES]
     * pages. Content + page recurrence, never morphology (see headingUnits). Pages
     * come from the source page of each unit's first block.
     */
    fun runningHeadIDs(units: List<ReadingTranslationUnit>, blocks: List<TranslationSourceBlock>): Set<String> {
        val candidates = units.filter { unit ->
            unit.text.length <= 192 && TranslationText.words(unit.text).size <= RUNNING_HEAD_WORDS
        }
        // Fewer candidates than required pages can never recur often enough, so the page map is
        // not built.
        if (candidates.size < RUNNING_HEAD_PAGES) return emptySet()
        val pageOfBlock = HashMap<String, Int>()
        for (block in blocks) {
            if (block.type != "paragraph" && block.type != "heading") continue
            // Only paragraph and heading blocks that have a source page are placed on a page. A
            // unit starting at any other block is never counted as a running head.
            pageOfBlock[block.id] = block.sourcePage ?: continue
        }
        val pagesByKey = LinkedHashMap<String, MutableSet<Int>>()
        val unitsByKey = LinkedHashMap<String, MutableList<String>>()
        for (unit in candidates) {
            val block = unit.blockIDs.firstOrNull() ?: continue
            val page = pageOfBlock[block] ?: continue
            val key = runningHeadKey(unit.text)
            // A set counts distinct pages, so a head repeated on one page counts once.
            pagesByKey.getOrPut(key) { HashSet() }.add(page)
            unitsByKey.getOrPut(key) { ArrayList() }.add(unit.id)
        }
        val ids = HashSet<String>()
        for ((key, pages) in pagesByKey) {
            // Every unit with a qualifying key is marked, including several copies that sit on the
            // same page.
            if (pages.size >= RUNNING_HEAD_PAGES) ids += unitsByKey[key].orEmpty()
        }
        return ids
    }

    /**
     * Match key for running heads: lowercased, whitespace runs collapsed to one
     * space, and every digit run collapsed to one '#', so page numbers don't
     * tell the same head apart.
     */
    fun runningHeadKey(text: String): String = buildString {
        var pendingSpace = false
        var inDigitRun = false
        for (grapheme in TranslationText.graphemes(TranslationText.lowercasedPerScalar(text))) {
            // Each grapheme is classified by its first scalar only, so a digit followed by a
            // combining mark still counts as a digit.
            val scalar = grapheme.codePointAt(0)
            when {
                TranslationText.isWhiteSpace(scalar) -> {
                    // A space is only pending once something was written. Leading whitespace is
                    // therefore dropped, and trailing whitespace is never emitted.
                    pendingSpace = isNotEmpty()
                    inDigitRun = false
                }
                TranslationText.isNumeric(scalar) -> {
                    if (!inDigitRun) {
                        if (pendingSpace) {
                            append(' ')
                            pendingSpace = false
                        }
                        // For example, "Page 12  Intro" keys as "page # intro", and "Page 7 Intro"
                        // gets the same key.
                        append('#')
                    }
                    inDigitRun = true
                }
                else -> {
                    if (pendingSpace) {
                        append(' ')
                        pendingSpace = false
                    }
                    append(grapheme)
                    inDigitRun = false
                }
            }
        }
    }

    /**
     * A unit whose masked text reads as a fragment of an equation. Text written in
     * CJK is never one.
     */
    fun isEquationFragment(unit: ReadingTranslationUnit): Boolean =
        !TranslationChecks.isWrittenInCjk(unit.text) && TranslationMathFidelity.isEquationFragment(unit.maskedText)

    fun paragraphUnits(items: List<TranslationSourceBlock>): List<ReadingTranslationUnit> {
        val result = mutableListOf<ReadingTranslationUnit>()
        val seams = Seams(items)
        var index = 0
        while (index < items.size) {
            val first = items[index]
            if (first.type != "paragraph") {
                index++
                continue
            }
            val members = mutableListOf(first)
            var cursor = index
            // A chain grows only while the current block says it continues and the next block is
            // also a paragraph. A continuation into a heading, float or the end of the list ends
            // the chain there.
            while (items[cursor].continuesIntoNext && cursor + 1 < items.size && items[cursor + 1].type == "paragraph") {
                cursor++
                members += items[cursor]
            }
            // Every block absorbed into a chain is skipped, so no block starts a second unit.
            index = cursor + 1

            val text = chainText(members, seams)
            // A chain too short to translate is dropped as a whole, and its blocks are not retried
            // as separate units.
            if (TranslationText.count(text) < MINIMUM_CHARACTERS) continue
            val masked = maskedChainText(members, seams)
            result += ReadingTranslationUnit(
                id = first.id,
                blockIDs = members.map { it.id },
                text = text,
                maskedText = masked.text,
                mathMasks = masked.masks,
                raisedMarks = raisedMarks(members),
                )
        }
        return result
    }

    /**
     * Decides the join between consecutive blocks of a chain. The paper's hyphen
     * vocabulary is built from [lexicon] only when a line ends in a hyphen.
     */
    class Seams(private val lexicon: () -> List<String>) {

        constructor(items: List<TranslationSourceBlock>) : this({ lexiconTexts(items) })

        private val plain = LineJoiner(HyphenVocabulary.EMPTY)
        private val vocabulary by lazy(LazyThreadSafetyMode.NONE) {
            val builder = HyphenVocabulary.Builder()
            builder.addLines(lexicon())
            builder.build()
        }
        private val paper by lazy(LazyThreadSafetyMode.NONE) { LineJoiner(vocabulary) }

        fun seam(before: String, after: String): LineJoiner.Boundary {
            // Without a line-break hyphen the paper's vocabulary is never built, because the plain
            // joiner uses an empty vocabulary.
            if (!LineJoiner.endsInLineBreakHyphen(before)) return plain.lineBoundary(before, after)
            val breakMeans = paper.lineBoundary(before, after)
            if (breakMeans != LineJoiner.Boundary.DropHyphen) return breakMeans
            // A soft hyphen always joins. Otherwise the break becomes a separator when the
            // paper never writes the joined word but does write the part after the break.
            if (before.last() == '\u00AD') return breakMeans
            // dropLast(1) strips the hyphen before taking the last word part.
            val left = HyphenVocabulary.wordKey(HyphenVocabulary.lastUnit(LineJoiner.lastToken(before).dropLast(1)))
            val right = HyphenVocabulary.wordKey(HyphenVocabulary.firstUnit(LineJoiner.firstToken(after)))
            // For "data-" then "base", the hyphen is dropped if the paper writes "database" or
            // never writes "base". Otherwise a separator is used.
            if (vocabulary.writes(left + right) || !vocabulary.writes(right)) return breakMeans
            return LineJoiner.Boundary.Separator(DocumentStructureEstimator.joinSeparator(before, after))
        }
    }

    /**
     * The document's trimmed, non-empty texts, read by [Seams] as the paper's lexicon.
     */
    fun lexiconTexts(items: List<TranslationSourceBlock>): List<String> =
        items.mapNotNull { item ->
            val text = when (item.type) {
                "figure", "table" -> if (item.isCaptionlessFloat) null else item.captionText
                "reference", "heading", "paragraph" -> item.text
                else -> null
            }?.let(TranslationText::trimmed)
            // Blocks whose trimmed text is empty add nothing to the lexicon.
            text?.takeIf(String::isNotEmpty)
        }

    /**
     * The chain's text with each inline-math span replaced by an indexed token, and
     * the formulas aside. Indices continue across the chain. Chains without inline
     * math, or with more than 20 spans, stay unmasked.
     */
    fun maskedChainText(chain: List<TranslationSourceBlock>, seams: Seams): TranslationInlineMath.MaskedText {
        val inline = chain.sumOf { it.inlineMath.size }
        // A chain outside 1..20 inline spans falls back to the plain chain text with no masks, so
        // its maskedText equals its text.
        if (inline == 0 || inline > 20) {
            return TranslationInlineMath.MaskedText(chainText(chain, seams), emptyList())
        }
        val masks = mutableListOf<TranslationInlineMath.Mask>()
        val text = StringBuilder()
        var previous: String? = null
        for (block in chain) {
            val raw = block.text ?: continue
            // Mask indices are 1-based and continue from the masks already collected. A chain
            // whose first block holds two formulas numbers the next block's first formula 3.
            val masked = TranslationInlineMath.mask(raw, block.inlineMath, masks.size + 1)
            masks += masked.masks
            val body = TranslationText.trimmed(masked.text)
            if (body.isEmpty()) continue
            // The seam must see the real trailing characters, such as a hyphen, and not a mask
            // token that replaced them.
            val trimmedRaw = TranslationText.trimmed(raw) // seams are decided on the unmasked text
            if (previous != null) join(text, seams.seam(previous, trimmedRaw), previous)
            text.append(body)
            previous = trimmedRaw
        }
        return TranslationInlineMath.MaskedText(text.toString(), masks)
    }

    private fun chainText(chain: List<TranslationSourceBlock>, seams: Seams): String =
        joined(chain.map { it.id to it.text }, seams).text

    data class Joined(val text: String, val pieces: List<Piece>)

    data class Piece(val blockID: String, val location: Int, val length: Int, val blockOffset: Int) {
        /** A raw-text offset INSIDE this block -> its offset in the joined text. */
        fun joinedOffset(raw: Int): Int? =
            if (raw < blockOffset) null else (location + (raw - blockOffset)).takeIf { it < location + length }

        /** The other direction: a joined-text offset inside this piece -> its offset in
         * the block's raw text; null outside the piece. */
        fun blockTextOffset(offset: Int): Int? =
            if (offset in location until location + length) blockOffset + (offset - location) else null
    }

    /**
     * Joins the blocks' trimmed texts and records where each block's text landed
     * in the joined text.
     */
    fun joined(texts: List<Pair<String, String?>>, seams: Seams): Joined {
        val text = StringBuilder()
        val pieces = mutableListOf<Piece>()
        var previous: String? = null
        for ((blockID, raw) in texts) {
            if (raw == null) continue
            val body = TranslationText.trimmed(raw)
            if (body.isEmpty()) continue
            if (previous != null) {
                val before = text.length
                // The seam is decided on the previous trimmed body and the current one, before the
                // current body is appended.
                join(text, seams.seam(previous, body), previous)
                // A join that removed characters (a dropped hyphen) shortens the previous piece.
                val dropped = before - text.length
                if (dropped > 0) {
                    val last = pieces.last()
                    pieces[pieces.lastIndex] = last.copy(length = last.length - dropped)
                }
            }
            // blockOffset is where the trimmed body starts inside the raw text, so raw offsets
            // convert by subtracting the leading whitespace. For example, raw "  Hello" gives
            // blockOffset 2.
            pieces += Piece(blockID, text.length, body.length, raw.indexOf(body))
            text.append(body)
            previous = body
        }
        return Joined(text.toString(), pieces)
    }

    private fun join(out: StringBuilder, seam: LineJoiner.Boundary, previous: String) {
        when (seam) {
            is LineJoiner.Boundary.Separator -> out.append(seam.text)
            LineJoiner.Boundary.KeepHyphen -> Unit
            // Only the last output character is removed, and only when it equals the previous
            // body's last character, which is the hyphen just appended. If the builder ends in
            // something else, nothing is cut.
            LineJoiner.Boundary.DropHyphen -> if (out.isNotEmpty() && out.last() == previous.last()) out.setLength(out.length - 1)
        }
    }
}
