package com.bradania.mendeley.translation

import com.bradania.mendeley.reading.DocumentStructureEstimator
import com.bradania.mendeley.reading.FootnoteMarker
import com.bradania.mendeley.reading.HyphenVocabulary
import com.bradania.mendeley.reading.InlineScriptRules
import com.bradania.mendeley.reading.LineJoiner
import com.bradania.mendeley.reading.ReadingScripts

/**
 * Splits reading blocks into the units sent for translation and keys
 * their display rows: paragraphs (continuation chains joined), headings
 * and figure or table captions.
 */
object ReadingTranslationUnits {
    const val ROW_SUFFIX: String = "#tr"
    const val MINIMUM_CHARACTERS: Int = 12
    /** Slide text is short, so it needs fewer characters, but at least one letter. */
    const val SLIDE_MINIMUM_CHARACTERS: Int = 4
    const val HEADING_MINIMUM_CHARACTERS: Int = 4
    /**
     * A short text (at most [RUNNING_HEAD_WORDS] words) that recurs on at
     * least [RUNNING_HEAD_PAGES] pages is a running head.
     */
    const val RUNNING_HEAD_WORDS: Int = 12
    const val RUNNING_HEAD_PAGES: Int = 3

    fun isLongEnough(text: String, slides: Boolean): Boolean = if (slides) {
        TranslationText.count(text) >= SLIDE_MINIMUM_CHARACTERS &&
            text.any { it.isLetter() }
    } else {
        TranslationText.count(text) >= MINIMUM_CHARACTERS
    }

    fun rowID(unitID: String): String = unitID + ROW_SUFFIX

    fun unitID(rowID: String): String? =
        rowID.takeIf { it.endsWith(ROW_SUFFIX) }?.dropLast(ROW_SUFFIX.length)

    fun units(
        items: List<TranslationSourceBlock>,
        slides: SlideDeckLines? = null,
    ): List<ReadingTranslationUnit> = sieve(items, slides).units

    /**
     * Paragraph, heading and caption units in reading order. What is
     * turned away is kept with its reason.
     */
    fun sieve(
        items: List<TranslationSourceBlock>,
        slides: SlideDeckLines? = null,
    ): Sieve {
        val turned = paragraphUnits(items, slides)
        // Headings that belong to a turned run are not sent a second time.
        val joined = slides?.turnedRuns?.flatten()?.toSet().orEmpty()
        // Paragraph units come before headings here, but the final sort by item position restores
        // reading order.
        val units = turned + headingUnits(items, slides).filter { it.id !in joined }
        // Running heads are judged over paragraph and heading units together, so a heading and a
        // paragraph with the same key count toward the same pages.
        val heads = runningHeadIDs(units, items)
        val kept = ArrayList<ReadingTranslationUnit>()
        val left = ArrayList<Pair<ReadingTranslationUnit, LeftOut>>()
        for (unit in units) {
            // A running head is reported as such even when its text would also fail the prose or
            // math checks, since that check comes first.
            val reason = if (unit.id in heads) {
                LeftOut.RunningHead
            } else {
                UnitKinds.leftOut(unit)
            }
            if (reason == null) kept += unit else left += unit to reason
        }
        val captions = captionUnits(items)
        // The first position of an id wins.
        val position = HashMap<String, Int>(items.size)
        // Captions are placed by the same positions as kept units; a unit whose id is missing from
        // the items is placed by its first block.
        items.forEachIndexed { index, item -> position.putIfAbsent(item.id, index) }
        return Sieve(
            (kept + captions).sortedBy {
                position[it.id] ?: it.blockIDs.firstOrNull()?.let { block -> position[block] }
            },
            left,
        )
    }

    /**
     * Heading units. On slides, a heading with tagged lines is cut like
     * a paragraph when that yields list items.
     */
    fun headingUnits(
        items: List<TranslationSourceBlock>,
        slides: SlideDeckLines? = null,
    ): List<ReadingTranslationUnit> {
        // Built only for slide decks: on a paper it stays null and a
        // head is left whole.
        val seams = slides?.let { Seams(items) }
        return items.flatMap { item ->
            if (item.type == "heading" && seams != null &&
                slides?.lineStarts?.containsKey(item.id) == true
            ) {
                // A cut that yields no list items falls back to the
                // plain heading unit.
                paragraphChainUnits(listOf(item), slides, seams)
                    .takeIf { it.size > 1 || it.firstOrNull()?.item != null }
                    ?: listOfNotNull(headingUnit(item))
            } else {
                listOfNotNull(headingUnit(item))
            }
        }
    }

    private fun headingUnit(item: TranslationSourceBlock): ReadingTranslationUnit? {
        if (item.type != "heading") return null
        val text = TranslationText.trimmed(item.text.orEmpty())
        if (TranslationText.count(text) < HEADING_MINIMUM_CHARACTERS) return null
        // Numbers must carry a word, or a page number becomes a unit.
        if (!TranslationText.words(text).any { word -> word.any { it.isLetter() } }) return null
        return ReadingTranslationUnit(
            id = item.id,
            blockIDs = listOf(item.id),
            text = text,
        )
    }

    fun captionUnits(items: List<TranslationSourceBlock>): List<ReadingTranslationUnit> = items.mapNotNull { item ->
        if (item.type != "figure" && item.type != "table") return@mapNotNull null
        // A float with no caption of its own is skipped even if captionText holds something.
        if (item.isCaptionlessFloat) return@mapNotNull null
        val text = TranslationText.trimmed(item.captionText.orEmpty())
        if (TranslationText.count(text) < MINIMUM_CHARACTERS) return@mapNotNull null
        ReadingTranslationUnit(
            id = item.id,
            blockIDs = listOf(item.id),
            text = text,
            raisedMarks = raisedMarks(listOf(item)),
        )
    }

    /**
     * The superscript footnote marks of these blocks' text (the caption
     * of a figure or table), each trimmed. A mark must be glued to the
     * text before it and contain a digit.
     */
    fun raisedMarks(chain: List<TranslationSourceBlock>): List<String> = chain.flatMap { block ->
        val isFloat = block.type == "figure" || block.type == "table"
        val text = if (isFloat) block.captionText else block.text
        text ?: return@flatMap emptyList()
        ReadingScripts.usable(
            if (isFloat) block.captionScripts else block.scripts,
            text.length,
            if (isFloat) emptyList() else block.inlineMath,
        ).mapNotNull { run ->
            if (!run.superscript || run.start == 0 ||
                TranslationText.isWhitespaceOrNewline(text[run.start - 1].code)
            ) return@mapNotNull null
            val mark = TranslationText.trimmedSpaces(
                text.substring(run.start, run.end),
            )
            // The mark must contain a digit and also pass the footnote marker rule for a
            // superscript run at the same start and length.
            if (mark.none(Char::isDigit) || !FootnoteMarker.isMarker(
                    InlineScriptRules.BlockRun(
                        run.start, run.length, InlineScriptRules.Kind.SUPERSCRIPT,
                    ),
                    text,
                )
            ) return@mapNotNull null
            mark
        }
    }

    /**
     * IDs of short units whose running-head key recurs on at least
     * [RUNNING_HEAD_PAGES] source pages.
     */
    fun runningHeadIDs(
        units: List<ReadingTranslationUnit>,
        blocks: List<TranslationSourceBlock>,
    ): Set<String> {
        val runners = units.filter {
            // Both limits must hold: at most 192 characters and at most twelve words.
            it.text.length <= 192 &&
                TranslationText.words(it.text).size <= RUNNING_HEAD_WORDS
        }
        // Fewer than three short units can never reach three distinct pages, so the scan is
        // skipped.
        if (runners.size < RUNNING_HEAD_PAGES) return emptySet()
        val pageOf = HashMap<String, Int>()
        for (block in blocks) {
            if (block.type != "paragraph" && block.type != "heading") continue
            // Only paragraph and heading blocks with a known source page give a page; a unit whose
            // first block has none is never a running head.
            pageOf[block.id] = block.sourcePage ?: continue
        }
        val pages = LinkedHashMap<String, HashSet<Int>>()
        val ids = LinkedHashMap<String, ArrayList<String>>()
        for (unit in runners) {
            val first = unit.blockIDs.firstOrNull() ?: continue
            val page = pageOf[first] ?: continue
            // Digit runs collapse to `#`, so a changing page number does
            // not split the key.
            val key = runningHeadKey(unit.text)
            // Pages are a set, so the same text repeated on one page counts once.
            pages.getOrPut(key) { HashSet() }.add(page)
            ids.getOrPut(key) { ArrayList() }.add(unit.id)
        }
        return buildSet {
            for ((key, onPages) in pages) {
                // Every unit sharing the key is marked, including those on pages past the third.
                if (onPages.size >= RUNNING_HEAD_PAGES) addAll(ids[key].orEmpty())
            }
        }
    }

    /**
     * Lowercased text where each run of digits becomes one `#` and each
     * run of whitespace one space, without leading spaces.
     */
    fun runningHeadKey(text: String): String = buildString {
        var digits = false
        var pendingSpace = false
        for (grapheme in TranslationText.graphemes(TranslationText.lowercasedPerScalar(text))) {
            val scalar = grapheme.codePointAt(0)
            if (TranslationText.isWhiteSpace(scalar)) {
                // Whitespace before any output sets no pending space, so leading spaces are
                // dropped; trailing whitespace never gets appended because nothing follows it.
                pendingSpace = isNotEmpty()
                // Digits split by whitespace give two marks: "page 12 3" becomes "page # #".
                digits = false
                continue
            }
            if (pendingSpace) {
                append(' ')
                pendingSpace = false
            }
            if (TranslationText.isNumeric(scalar)) {
                // "Page 12" and "Page 137" both key to "page #", so they share one key across
                // pages.
                if (!digits) append('#')
                digits = true
                continue
            }
            append(grapheme)
            digits = false
        }
    }

    /** A unit that is nothing but math. Text written in CJK never counts. */
    fun isEquationFragment(unit: ReadingTranslationUnit): Boolean {
        // CJK text goes straight to false even if its masked text would look like math.
        if (TranslationChecks.isWrittenInCjk(unit.text)) return false
        return TranslationMathFidelity.isEquationFragment(unit.maskedText)
    }

    /**
     * Paragraph units: continuation chains are merged and split again at
     * the slides' chain breaks. A chain with a block in a turned run is
     * left to that run, which becomes one unit of its own.
     */
    fun paragraphUnits(
        items: List<TranslationSourceBlock>,
        slides: SlideDeckLines? = null,
    ): List<ReadingTranslationUnit> {
        val units = mutableListOf<ReadingTranslationUnit>()
        // One set of seams for the whole page; its vocabulary is built
        // only when a seam needs it.
        val seams = Seams(items)
        val runs = slides?.turnedRuns.orEmpty()
        val handled = runs.flatten().toSet()
        var index = 0
        while (index < items.size) {
            val item = items[index]
            if (item.type != "paragraph") {
                index += 1
                continue
            }
            val chain = mutableListOf(item)
            var next = index
            // A chain grows while the current block says it continues and the next block is a
            // paragraph; a following non-paragraph ends it.
            while (
                items[next].continuesIntoNext && next + 1 < items.size &&
                items[next + 1].type == "paragraph"
            ) {
                next += 1
                chain += items[next]
            }
            // A chain that is part of a turned run is sent with that run.
            if (handled.isEmpty() || chain.none { it.id in handled }) {
                val settled = slides?.chainBreaks.orEmpty()
                val cuts = if (settled.isEmpty() || chain.size < 2) {
                    listOf(chain)
                } else {
                    buildList {
                        var run = mutableListOf(chain.first())
                        for (piece in chain.drop(1)) {
                            // A chain break on a block starts a new cut there; a break on the
                            // chain's first block has no effect.
                            if (piece.id in settled) {
                                add(run)
                                run = mutableListOf(piece)
                            } else {
                                run += piece
                            }
                        }
                        add(run)
                    }
                }
                for (cut in cuts) {
                    units += paragraphChainUnits(cut, slides, seams)
                }
            }
            // Blocks taken into the chain are not visited again as chain starts.
            index = next + 1
        }
        if (runs.isEmpty()) return units
        val byId = items.associateBy { it.id }
        for (run in runs) {
            // A run becomes a unit only when all of its blocks are present.
            val block = run.mapNotNull { byId[it] }
            // A run with any id missing from the items is left out entirely, not sent in part.
            if (block.size != run.size) continue
            // The run's unit takes the id of its first block, so it sorts at that block's
            // position.
            unit(block, seams, slides = true, id = run.first())?.let(units::add)
        }
        // Units follow the first position of their id among the items.
        val position = HashMap<String, Int>(items.size)
        items.forEachIndexed { i, b -> position.putIfAbsent(b.id, i) }
        return units.sortedBy {
            position[it.id] ?: it.blockIDs.firstOrNull()?.let { block -> position[block] }
        }
    }

    /**
     * A single slide block whose lines form two or more list items is
     * split into one unit per item; any other chain is one unit.
     */
    private fun paragraphChainUnits(
        chain: List<TranslationSourceBlock>,
        slides: SlideDeckLines?,
        seams: Seams,
    ): List<ReadingTranslationUnit> {
        val head = chain.first()
        val starts = slides?.lineStarts?.get(head.id)
        val raw = head.text
        val items = when {
            chain.size != 1 || starts == null || raw == null -> null
            else -> SlideListItems.items(
                raw,
                starts,
                slides?.markedLines?.get(head.id).orEmpty(),
            )
        }
        // The first item keeps the block's own id; later ones are keyed
        // by their line.
        return if (starts == null || raw == null || items == null || items.size < 2) {
            // Anything other than a single slide block with line starts, text and two or more list
            // items stays one unit.
            listOfNotNull(unit(chain, seams, slides = slides != null, id = head.id))
        } else {
            items.mapIndexedNotNull { position, span ->
                val end = items.getOrNull(position + 1)?.offset ?: raw.length
                val piece = SlideListItems.piece(head, span.offset..<end)
                unit(
                    listOf(piece),
                    seams,
                    slides = true,
                    id = if (position == 0) head.id else itemID(head.id, span.line),
                    blockIDs = listOf(head.id),
                    item = ReadingTranslationUnit.Item(
                        span.line..<(items.getOrNull(position + 1)?.line ?: starts.size),
                        span.offset..<end,
                    ),
                )
            }
        }
    }

    private fun unit(
        chain: List<TranslationSourceBlock>,
        seams: Seams,
        slides: Boolean,
        id: String,
        blockIDs: List<String> = chain.map { it.id },
        item: ReadingTranslationUnit.Item? = null,
    ): ReadingTranslationUnit? {
        val text = chainText(chain, seams)
        // A unit too short for its mode is dropped before masking work is done.
        if (!isLongEnough(text, slides)) return null
        val masked = maskedChainText(chain, seams)
        return ReadingTranslationUnit(
            id = id,
            blockIDs = blockIDs,
            text = text,
            maskedText = masked.text,
            mathMasks = masked.masks,
            raisedMarks = raisedMarks(chain),
            item = item,
        )
    }

    /**
     * For block "p7" and line 3 this gives "p7#l3".
     */
    fun itemID(block: String, line: Int): String = "$block#l$line"

    /** The page's texts the hyphen vocabulary is learned from. */
    fun lexiconTexts(items: List<TranslationSourceBlock>): List<String> = items.mapNotNull { item ->
        when (item.type) {
            "reference", "heading", "paragraph" -> item.text
            "figure", "table" -> item.captionText.takeIf { !item.isCaptionlessFloat }
            else -> null
        }?.let(TranslationText::trimmed)?.takeIf(String::isNotEmpty)
    }

    /** The chain's texts joined through [joined]. */
    private fun chainText(chain: List<TranslationSourceBlock>, seams: Seams): String =
        joined(chain.map { it.id to it.text }, seams).text

    /** Where one block's trimmed text sits in a joined text. */
    data class Piece(
        val blockID: String,
        /** Where the piece begins in the joined text. */
        val location: Int,
        val length: Int,
        /** Where the piece's text begins in its own block's text. */
        val blockOffset: Int,
    ) {
        fun joinedOffset(raw: Int): Int? {
            if (raw < blockOffset) return null
            // For location 40, blockOffset 2 and raw 5, this gives 43, provided 43 is before
            // location plus length.
            val joined = location + (raw - blockOffset)
            return joined.takeIf { it < location + length }
        }

        fun blockTextOffset(offset: Int): Int? {
            if (offset < location || offset >= location + length) return null
            return blockOffset + (offset - location)
        }
    }

    data class Joined(val text: String, val pieces: List<Piece>)

    /**
     * Joins the trimmed, non-empty block texts with their seams and
     * records where each block's text sits in the result.
     */
    fun joined(texts: List<Pair<String, String?>>, seams: Seams): Joined {
        val out = StringBuilder()
        val pieces = ArrayList<Piece>()
        var last: String? = null
        for ((blockID, raw) in texts) {
            val text = TranslationText.trimmed(raw ?: continue)
            if (text.isEmpty()) continue
            val previous = last
            if (previous != null) {
                val before = out.length
                join(out, seams.seam(previous, text), previous)
                // A dropped hyphen shortens the piece before the seam.
                val dropped = before - out.length
                if (dropped > 0) {
                    val it = pieces.last()
                    pieces[pieces.size - 1] = it.copy(length = it.length - dropped)
                }
            }
            // The offset is where the trimmed text first occurs in the raw text, which is its
            // start once leading space is trimmed.
            pieces += Piece(blockID, out.length, text.length, raw.indexOf(text))
            out.append(text)
            last = text
        }
        return Joined(out.toString(), pieces)
    }

    /**
     * The chain text with its inline math masked. A chain with no math
     * spans, or more than twenty, is returned unmasked.
     */
    fun maskedChainText(
        chain: List<TranslationSourceBlock>,
        seams: Seams,
    ): TranslationInlineMath.MaskedText {
        val carried = chain.sumOf { it.inlineMath.size }
        // Zero or more than twenty math spans gives the plain joined text with no masks.
        if (carried == 0 || carried > 20) {
            return TranslationInlineMath.MaskedText(chainText(chain, seams), emptyList())
        }
        val pieces = ArrayList<TranslationInlineMath.MaskedText>()
        val text = StringBuilder()
        var last: String? = null
        for (member in chain) {
            val body = member.text ?: continue
            // Mask numbers continue across the blocks of the chain.
            val piece = TranslationInlineMath.mask(
                body,
                member.inlineMath,
                pieces.sumOf { it.masks.size } + 1,
            )
            pieces += piece
            val masked = TranslationText.trimmed(piece.text)
            // A block that masks to nothing is skipped, but its masks still count toward the
            // numbering.
            if (masked.isEmpty()) continue
            val trimmedBody = TranslationText.trimmed(body)
            // The seam is judged on the unmasked trimmed texts, so hyphen rules see real words,
            // not mask tokens.
            last?.let { join(text, seams.seam(it, trimmedBody), it) }
            text.append(masked)
            last = trimmedBody
        }
        return TranslationInlineMath.MaskedText(text.toString(), pieces.flatMap { it.masks })
    }

    fun droppingTextsMadeForOtherMasks(
        stored: ParagraphTranslationStore.Contents,
        units: List<ReadingTranslationUnit>,
    ): ParagraphTranslationStore.Contents {
        // Contents saved under 44 are returned unchanged.
        if (stored.savedUnderAst == 44) return stored
        // A stored text for a masked unit that does not carry the unit's
        // formulas was made for other masks.
        val unfit = units.filter { unit ->
            val text = stored.entries[unit.id]
            // A text with a recorded origin is kept even when it lacks the unit's formulas.
            text != null && unit.isMasked && stored.origins[unit.id] == null &&
                !TranslationPaintMath.carriesFormulas(unit.mathMasks, text)
        }.mapTo(HashSet()) { it.id }
        if (unfit.isEmpty()) return stored
        return stored.copy(
            entries = stored.entries - unfit,
            sources = stored.sources - unfit,
            stops = stored.stops - unfit,
        )
    }

    fun judgingTextsOfAnOlderPipeline(
        stored: ParagraphTranslationStore.Contents,
        units: List<ReadingTranslationUnit>,
        targetLanguage: String,
    ): ParagraphTranslationStore.Contents {
        if (stored.unjudged.isEmpty()) return stored
        val judged = units.filter { it.id in stored.unjudged }
        if (judged.isEmpty()) return stored
        // Texts for an unchanged source that the checks reject now are dropped.
        val refused = judged.filter { unit ->
            val text = stored.entries[unit.id] ?: return@filter false
            // A text is dropped only when its source hash still matches the unit's text and the
            // checks reject it now.
            stored.sources[unit.id] == ParagraphTranslationStore.sourceHash(unit.text) &&
                TranslationChecks.rejection(unit.text, text) != null
        }.mapTo(HashSet()) { it.id }
        return stored.copy(
            entries = stored.entries - refused,
            sources = stored.sources - refused,
            origins = stored.origins - refused,
            stops = stored.stops - refused,
            unjudged = stored.unjudged - judged.mapTo(HashSet()) { it.id },
        )
    }

    /**
     * The seam between two blocks of one chain. The hyphen vocabulary
     * behind it is the page's own lexicon, built lazily once.
     */
    class Seams(private val lexicon: () -> List<String>) {
        /**
         * The lexicon is only a function here, so its texts are read when the vocabulary is first
         * needed.
         */
        constructor(items: List<TranslationSourceBlock>) : this({ lexiconTexts(items) })

        private val plain = LineJoiner(HyphenVocabulary.EMPTY)
        private val paper: LineJoiner by lazy(LazyThreadSafetyMode.NONE) {
            LineJoiner(vocabulary)
        }

        fun seam(before: String, after: String): LineJoiner.Boundary {
            // Without a line-break hyphen the empty vocabulary suffices and the page lexicon is
            // never built.
            if (!LineJoiner.endsInLineBreakHyphen(before)) {
                return plain.lineBoundary(before, after)
            }
            // A hyphen the joiner would drop stays a separator when the
            // joined word is unknown but its tail is a known word: that
            // is a compound, not a broken word. A soft hyphen always goes.
            val boundary = paper.lineBoundary(before, after)
            if (boundary != LineJoiner.Boundary.DropHyphen || before.last() == '\u00AD') {
                return boundary
            }
            val head = HyphenVocabulary.wordKey(
                HyphenVocabulary.lastUnit(
                    LineJoiner.lastToken(before).dropLast(1),
                ),
            )
            val tail = HyphenVocabulary.wordKey(
                HyphenVocabulary.firstUnit(LineJoiner.firstToken(after)),
            )
            return if (
                vocabulary.writes(head + tail) || !vocabulary.writes(tail)
            ) {
                boundary
            } else {
                LineJoiner.Boundary.Separator(
                    DocumentStructureEstimator.joinSeparator(before, after),
                )
            }
        }

        private val vocabulary: HyphenVocabulary by lazy(LazyThreadSafetyMode.NONE) {
            val builder = HyphenVocabulary.Builder()
            builder.addLines(lexicon())
            builder.build()
        }
    }

    /** Writes the seam between the joined text so far and the next text. */
    private fun join(out: StringBuilder, seam: LineJoiner.Boundary, last: String) {
        when (seam) {
            is LineJoiner.Boundary.Separator -> out.append(seam.text)
            LineJoiner.Boundary.DropHyphen -> {
                // Drop the previous text's last character only if it is
                // still at the end.
                if (out.isNotEmpty() && out.last() == last.last()) {
                    out.setLength(out.length - 1)
                }
            }
            // A kept hyphen is already in the output as part of the previous text, so nothing is
            // appended.
            LineJoiner.Boundary.KeepHyphen -> {}
        }
    }

    /** The units to translate, and the ones left out with their reason. */
    class Sieve(
        val units: List<ReadingTranslationUnit>,
        val leftOut: List<Pair<ReadingTranslationUnit, LeftOut>>,
    )

    /** Why a unit is not sent for translation. */
    sealed interface LeftOut {
        /** The source text is not prose. */
        data class NotProse(val kind: TranslationChecks.Kind) : LeftOut

        /** A short text recurring across pages. */
        data object RunningHead : LeftOut

        /** The text is nothing but math. */
        data object EquationFragment : LeftOut
    }

    /** Caches each unit's verdict, keyed by its text and masked text. */
    private object UnitKinds {
        // Cleared once it grows past 4096 entries.
        private val verdicts = HashMap<Pair<String, String>, Any>()
        /**
         * Translated marks a cached verdict of nothing left out, so a null lookup always means not
         * yet computed.
         */
        private object Translated

        @Synchronized
        fun leftOut(unit: ReadingTranslationUnit): LeftOut? {
            val key = unit.text to unit.maskedText
            verdicts[key] ?: run {
                // The whole cache is cleared at once when it passes 4096 entries, not trimmed one
                // by one.
                if (verdicts.size > 4096) verdicts.clear()
                val kind = TranslationChecks.sourceKind(unit.text)
                verdicts[key] = when {
                    kind != TranslationChecks.Kind.PROSE ->
                        LeftOut.NotProse(kind)
                    isEquationFragment(unit) -> LeftOut.EquationFragment
                    else -> Translated
                }
            }
            // Translated is not a LeftOut, so the cast yields null for units that are sent.
            return verdicts[key] as? LeftOut
        }
    }
}
