package com.bradania.zotero.translation

import com.bradania.mendeley.translation.TranslationModelInput
import com.bradania.zotero.reading.DocumentStructureAudit
import com.bradania.zotero.reading.DocumentStructureEstimator
import com.bradania.zotero.reading.ReadingItem
import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import com.bradania.mendeley.translation.TranslationText

/**
 * One translatable unit as the model sees it: its place in the document, its
 * placeholder tokens, and its wire form.
 */
data class TranslationUnitPayload(
    /** The sieve's id for the unit. */
    val id: String,
    val kind: Kind,
    val blockIDs: List<String>,
    /**
     * Heading path of the unit's first block, outermost first. Running heads are
     * not part of it, and a paragraph before any heading has an empty path.
     */
    val sectionPath: List<String>,
    /** The id of the last paragraph unit before this one. */
    val previousParagraphID: String?,
    /** The unit's text as the sieve built it; [pieces] index into it. */
    val text: String,
    val pieces: List<ReadingTranslationUnits.Piece>,
    val model: TranslationModelInput.Prepared,
    val placeholders: Placeholders,
) {
    /** What kind of source text this unit comes from. */
    enum class Kind(val wire: String) {
        PARAGRAPH("paragraph"),
        HEADING("heading"),
        CAPTION("caption");
    }

    /**
     * The unit's text with formulas and mentions replaced by named tokens, and the
     * tokens needed to put them back.
     */
    data class Placeholders(
        /** The unit's text with every hidden range replaced by its [Token.marker]. */
        val text: String,
        val tokens: List<Token>,
    ) {
        /**
         * Puts the tokens back into [translated]. Returns the restored text and how
         * many tokens had no marker in it. Extra copies of a marker are removed.
         */
        fun restore(translated: String): Pair<String, Int> {
            val out = StringBuilder(translated)
            var missing = 0
            for (token in tokens) {
                // Tokens are restored in list order. A missing marker only raises the count and
                // never stops the others from being restored.
                val first = out.indexOf(token.marker)
                if (first < 0) {
                    missing += 1
                    continue
                }
                out.replace(first, first + token.marker.length, token.text)
                // The search resumes after the inserted text, so a token text that itself contains
                // the marker is never cut back out. Every later copy of the marker is deleted,
                // which leaves exactly one restored occurrence per token.
                var next = out.indexOf(token.marker, first + token.text.length)
                while (next >= 0) {
                    out.delete(next, next + token.marker.length)
                    next = out.indexOf(token.marker, first + token.text.length)
                }
            }
            return out.toString() to missing
        }
    }

    data class Token(
        val marker: String,
        val kind: Kind,
        val text: String,
        /** The block a mention points at; null for formulas. */
        val target: String? = null,
        val location: Int? = null,
        val length: Int? = null,
    ) {
        enum class Kind(val wire: String) {
            FORMULA("formula"),
            CITATION("citation"),
            FLOAT_MENTION("floatMention"),
            FOOTNOTE_MENTION("footnoteMention");
        }

        companion object {
            /**
             * The marker for the [number]-th token of [kind] in one unit. Formulas use
             * the inline-math mask marker; the other kinds get a numbered bracketed form.
             */
            fun marker(kind: Kind, number: Int): String = when (kind) {
                Kind.FORMULA -> TranslationInlineMath.marker(number)
                Kind.CITATION -> "\u27E6R$number\u27E7"
                Kind.FLOAT_MENTION -> "\u27E6X$number\u27E7"
                Kind.FOOTNOTE_MENTION -> "\u27E6N$number\u27E7"
            }
        }
    }

    /** The whole paper as the model sees it. */
    data class Paper(
        val schemaVersion: Int,
        val units: List<TranslationUnitPayload>,
        val glossary: List<Term>,
        val untranslated: List<Untranslated>,
    ) {
        fun encoded(): String = SortedJson.write(json())

        fun json(): Map<String, Any> = mapOf(
            "schemaVersion" to schemaVersion,
            "units" to units.map { it.json() },
            "glossary" to glossary.map { it.json() },
            "untranslated" to untranslated.map {
                mapOf("blockID" to it.blockID, "reason" to it.reason.wire)
            },
        )
    }

    /**
     * A glossary entry. [definition] and [unitID] are set only for defined
     * abbreviations.
     */
    data class Term(
        val term: String,
        val kind: Kind,
        val definition: String? = null,
        val unitID: String? = null,
        val count: Int,
    ) {
        enum class Kind(val wire: String) {
            DEFINED_ABBREVIATION("definedAbbreviation"),
            ACRONYM("acronym"),
            LABEL("label");
        }

        fun json(): Map<String, Any?> = mapOf(
            "term" to term,
            "kind" to kind.wire,
            "definition" to definition,
            "unitID" to unitID,
            "count" to count,
        )

        companion object {
            /**
             * How often an acronym without an expansion must occur before it becomes
             * a glossary term.
             */
            const val FREQUENT_ACRONYM_USES = 3
        }
    }

    /** A row of the paper that was not translated, and why. */
    data class Untranslated(
        val blockID: String,
        val reason: Reason,
    ) {
        enum class Reason {
            EQUATION,
            LISTING,
            REFERENCE,
            FOOTNOTE,
            TABLE,
            FIGURE,
            DATA,
            RUNNING_HEAD,
            TOO_SHORT,
            LOW_CONFIDENCE;

            val wire: String get() = name
        }
    }

    /** One mention placed in a block's text. */
    data class MentionSpan(
        val kind: Token.Kind,
        val label: String,
        val target: String,
        val blockTextOffset: Int,
        val utf16Length: Int,
    )

    // --- the decoded mention AST ---------------------------------------------

    /** Just the shape the payload needs from the extraction artifact. */
    class MentionAst(
        val blocks: List<Block>,
        val mentions: List<Mention>,
    ) {
        /** Block kind by block id; the first block with an id wins. */
        val kinds: Map<String, String> by lazy(LazyThreadSafetyMode.NONE) {
            val map = HashMap<String, String>()
            for (b in blocks) map.putIfAbsent(b.id, b.kind)
            map
        }

        fun tokenKind(mention: Mention): Token.Kind {
            // A mention without its own kind takes the kind of its target block.
            val kind = mention.kind ?: kinds[mention.target]
            return when (kind) {
                "reference" -> Token.Kind.CITATION
                // Mentions whose kind is unknown, footnote, or that point at a paragraph block all
                // become footnote mentions.
                UNKNOWN, FOOTNOTE, "paragraph" -> Token.Kind.FOOTNOTE_MENTION
                else -> Token.Kind.FLOAT_MENTION
            }
        }

        class Block(val id: String, val kind: String, val text: String?, val lines: List<Line>)

        class Line(val page: Int, val minX: Double, val minY: Double, val maxX: Double, val maxY: Double, val blockTextOffset: Int?, val utf16Length: Int?)

        class Mention(val page: Int, val minX: Double, val minY: Double, val maxX: Double, val maxY: Double, val target: String, val label: String, val kind: String? = null)

        companion object {
            private const val FOOTNOTE = "footnote"
            private const val UNKNOWN = "unknown"

            fun parse(json: String): MentionAst {
                val root = JSONObject(json)
                val blocks = root.optJSONArray("blocks") ?: JSONArray()
                val decodedBlocks = (0 until blocks.length()).mapNotNull { i ->
                    val b = blocks.optJSONObject(i) ?: return@mapNotNull null
                    val quads = b.optJSONArray("quads") ?: JSONArray()
                    // lineMap aligns with quads; on a count mismatch the block keeps
                    // its text but no lines.
                    val lineMap = b.optJSONArray("lineMap")
                    // Line offsets are used only when lineMap has one entry per quad. Otherwise
                    // the block is decoded with no lines, and its mentions then cannot be placed.
                    val aligned = lineMap != null && lineMap.length() == quads.length()
                    val lines = (0 until quads.length()).mapNotNull { q ->
                        val quad = quads.optJSONObject(q) ?: return@mapNotNull null
                        val box = box(quad) ?: return@mapNotNull null
                        val map = if (aligned) lineMap?.optJSONObject(q) else null
                        Line(quad.optInt("page"), box[0], box[1], box[2], box[3], map?.optInt("blockTextOffset"), map?.optInt("utf16Length"))
                    }
                    Block(b.optString("id"), b.optString("kind"), if (b.has("text") && !b.isNull("text")) b.getString("text") else null, if (aligned) lines else emptyList())
                }
                val mentions = root.optJSONArray("citationMentions") ?: JSONArray()
                val decodedMentions = (0 until mentions.length()).mapNotNull { i ->
                    val m = mentions.optJSONObject(i) ?: return@mapNotNull null
                    val q = m.optJSONObject("quad") ?: return@mapNotNull null
                    val box = box(q) ?: return@mapNotNull null
                    // An empty kind becomes null, so tokenKind falls back to the kind of the
                    // target block.
                    Mention(q.optInt("page"), box[0], box[1], box[2], box[3], m.optString("targetBlockId"), m.optString("label"), m.optString("kind").ifEmpty { null })
                }
                return MentionAst(decodedBlocks, decodedMentions)
            }

            private fun box(quad: JSONObject): DoubleArray? {
                val tl = quad.optJSONObject("top_left") ?: return null
                val br = quad.optJSONObject("bottom_right") ?: return null
                val x1 = tl.optDouble("x"); val y1 = tl.optDouble("y")
                val x2 = br.optDouble("x"); val y2 = br.optDouble("y")
                if (x1.isNaN() || y1.isNaN() || x2.isNaN() || y2.isNaN()) return null
                // Corners are normalised, so quads given in either orientation produce min/max
                // boxes. Any NaN coordinate drops the box.
                return doubleArrayOf(min(x1, x2), min(y1, y2), max(x1, x2), max(y1, y2))
            }
        }
    }

    fun json(): Map<String, Any?> = mapOf(
        "id" to id,
        "kind" to kind.wire,
        "blockIDs" to blockIDs,
        "sectionPath" to sectionPath,
        "previousParagraphID" to previousParagraphID,
        "text" to text,
        "pieces" to pieces.map {
            mapOf(
                "blockID" to it.blockID,
                "location" to it.location,
                "length" to it.length,
                "blockOffset" to it.blockOffset,
            )
        },
        "model" to mapOf(
            "text" to model.text,
            "masks" to model.masks,
            "formulaCount" to model.masks.size,
        ),
        "placeholders" to mapOf(
            "text" to placeholders.text,
            "tokens" to placeholders.tokens.map {
                mapOf(
                    "marker" to it.marker,
                    "kind" to it.kind.wire,
                    "text" to it.text,
                    "target" to it.target,
                    "location" to it.location,
                    "length" to it.length,
                )
            },
        ),
    )

    companion object {
        /** Version of the paper's wire shape. */
        const val SCHEMA_VERSION = 1

        private const val TRANSLATION = "translation"

        /** The masked model input for [unit]; thin wrappers over [TranslationModelInput]. */
        fun modelInput(unit: ReadingTranslationUnit): TranslationModelInput.Prepared =
            modelInput(unit.maskedText, unit.mathMasks.map { it.text })

        fun modelInput(maskedText: String, formulas: List<String>): TranslationModelInput.Prepared =
            TranslationModelInput.prepare(maskedText, formulas)

        fun plainModelInput(text: String): String = TranslationModelInput.plain(text)

        /**
         * Builds the paper payload.
         *
         * [astJson] is the reading AST, when the document has one; without it, or when
         * it cannot be parsed, the units carry no mention tokens. Units touching a block
         * in [lowConfidenceBlockIDs] are withheld.
         */
        fun paper(
            items: List<ReadingItem>,
            astJson: String? = null,
            lowConfidenceBlockIDs: Set<String> = emptySet(),
        ): Paper {
            fun textOf(kind: Kind, row: ReadingItem): String? =
                if (kind == Kind.CAPTION) row.captionText else row.text

            fun sourceOf(kind: Kind, row: ReadingItem): String? =
                if (kind == Kind.CAPTION) row.captionBlockId else row.sourceBlockId

            // Rows of type "translation" are excluded before sieving, so they never become units
            // or untranslated entries.
            val rows = items.filter { it.type != TRANSLATION }
            val sieve = ReadingTranslationUnits.sieve(rows)
            // When a row id repeats, it maps to the index of its first row, so every lookup by id
            // below resolves to that first row.
            val first = rows.mapIndexed { i, row -> row.id to i }.distinctBy { it.first }.toMap()

            val demotedHeadIDs = sieve
                .leftOut
                .filter { it.second == ReadingTranslationUnits.LeftOut.RunningHead }
                .map { it.first.id }
                .toSet()
            val sectionPaths = sectionPaths(rows, demotedHeadIDs)
            // An empty AST string is treated like a missing one.
            val ast = astJson.takeIf { !it.isNullOrEmpty() }?.let {
                // A malformed AST means no mention detail, never a refused unit.
                runCatching { MentionAst.parse(it) }.getOrNull()
            }
            val mentionsByBlock = ast?.let { mentionSpans(it) }.orEmpty()
            val kindToID = ast?.kinds.orEmpty()

            val seams = ReadingTranslationUnits.Seams(rows)
            val units = ArrayList<TranslationUnitPayload>(sieve.units.size)
            val withheld = HashMap<String, Untranslated.Reason>()
            var previousProseID: String? = null
            for (unit in sieve.units) {
                // Block ids the rows do not know are dropped from the chain. A unit left with no
                // known row at all is skipped and produces no payload.
                val chain = unit.blockIDs.mapNotNull { id -> first[id]?.let { rows[it] } }
                val head = chain.firstOrNull() ?: continue
                // Only sourceBlockId is checked here, so a caption's own block id does not trigger
                // withholding. Every row of the chain is marked, not just the one that matched.
                if (chain.any { it.sourceBlockId in lowConfidenceBlockIDs }) {
                    // A unit touching a low-confidence block is not sent at all.
                    for (row in chain) withheld[row.id] = Untranslated.Reason.LOW_CONFIDENCE
                    continue
                }
                val kind = when (head.type) {
                    "heading" -> Kind.HEADING
                    "figure", "table" -> Kind.CAPTION
                    else -> Kind.PARAGRAPH
                }
                val joined = ReadingTranslationUnits.joined(
                    chain.map { row -> row.id to textOf(kind, row) },
                    seams,
                )
                // The mentions found in this unit's source blocks, keyed by row id.
                val mentions = chain.flatMap { row ->
                    (sourceOf(kind, row)?.let(mentionsByBlock::get).orEmpty()).map { row.id to it }
                }
                val sourceByID = chain.associate { it.id to textOf(kind, it).orEmpty() }
                // A piece map is only trusted when it describes the text the unit carries.
                val pieces = joined.pieces.takeIf { joined.text == unit.text } ?: emptyList()
                val placeholders = placeholders(unit, pieces, mentions, sourceByID)
                units += TranslationUnitPayload(
                    id = unit.id,
                    kind = kind,
                    blockIDs = unit.blockIDs,
                    sectionPath = sectionPaths[first.getValue(head.id)],
                    previousParagraphID = previousProseID,
                    text = unit.text,
                    pieces = pieces,
                    model = modelInput(unit),
                    placeholders = placeholders,
                )
                // Headings and captions do not advance this, so they carry the id of the last
                // paragraph before them, or null before any paragraph.
                if (kind == Kind.PARAGRAPH) previousProseID = unit.id
            }

            return Paper(
                schemaVersion = SCHEMA_VERSION,
                units = units,
                glossary = glossary(units),
                untranslated = untranslated(rows, units, sieve, withheld, kindToID),
            )
        }

        /** The paper payload, with the low-confidence blocks taken from [audit] when present. */
        fun paper(
            items: List<ReadingItem>,
            astJson: String?,
            audit: DocumentStructureAudit.Report?,
        ): Paper = paper(items, astJson, audit?.lowConfidenceBlockIds?.toSet() ?: emptySet())

        // --- untranslated regions --------------------------------------------------

        private fun untranslated(
            rows: List<ReadingItem>,
            units: List<TranslationUnitPayload>,
            sieve: ReadingTranslationUnits.Sieve,
            withheld: Map<String, Untranslated.Reason>,
            kindToID: Map<String, String>,
        ): List<Untranslated> {
            val sent = units.flatMap { it.blockIDs }.toHashSet()
            // If a block id appears in more than one left-out entry, toMap keeps the last reason.
            val outcomes = sieve.leftOut.flatMap { pair -> pair.first.blockIDs.map { it to reason(pair.second) } }.toMap()
            return rows.mapNotNull { row ->
                val reason = when (row.type) {
                    "equation" -> Untranslated.Reason.EQUATION
                    "figure" -> Untranslated.Reason.FIGURE
                    "table" -> Untranslated.Reason.TABLE
                    "reference" -> kindToID[row.sourceBlockId]?.let {
                        // A reference row whose AST block is not of kind "reference" is reported
                        // as a footnote. Without an AST kind it stays REFERENCE.
                        if (it == "reference") Untranslated.Reason.REFERENCE else Untranslated.Reason.FOOTNOTE
                    } ?: Untranslated.Reason.REFERENCE
                    "pageImage" -> Untranslated.Reason.LOW_CONFIDENCE
                    "heading", "paragraph" ->
                        if (row.id in sent) return@mapNotNull null else withheld[row.id] ?: outcomes[row.id] ?: Untranslated.Reason.TOO_SHORT
                    else -> return@mapNotNull null
                }
                Untranslated(row.id, reason)
            }
        }

        private fun reason(why: ReadingTranslationUnits.LeftOut): Untranslated.Reason = when (why) {
            ReadingTranslationUnits.LeftOut.RunningHead -> Untranslated.Reason.RUNNING_HEAD
            ReadingTranslationUnits.LeftOut.EquationFragment -> Untranslated.Reason.EQUATION
            is ReadingTranslationUnits.LeftOut.NotProse ->
                if (why.kind == TranslationChecks.Kind.REFERENCES) Untranslated.Reason.REFERENCE else Untranslated.Reason.DATA
        }

        // --- section paths ---------------------------------------------------------

        /**
         * The heading path in force at each row. A heading closes every open heading
         * at its own level or deeper; headings in [demotedHeadIDs] are skipped.
         */
        private fun sectionPaths(rows: List<ReadingItem>, demotedHeadIDs: Set<String>): List<List<String>> {
            val path = ArrayList<Pair<Int, String>>()
            return rows.map { row ->
                if (row.type == "heading" && row.id !in demotedHeadIDs) {
                    val title = row.text?.let { TranslationText.trimmed(it) }.orEmpty()
                    if (title.isNotEmpty()) {
                        // Opening a level-2 heading drops every entry at level 2 or deeper, so the
                        // path [1 "Intro", 2 "A"] becomes [1 "Intro", 2 "B"]. A heading with a
                        // blank title leaves the path unchanged.
                        path.removeAll { it.first >= row.level }
                        path += row.level to title
                    }
                }
                path.map { it.second }
            }
        }

        // --- mentions, placed by line geometry -------------------------------------

        /**
         * The mentions of each prose block, placed by matching each mention's centre
         * to a line box and then picking the nearest unclaimed occurrence of its label
         * inside that line's text.
         */
        fun mentionSpans(ast: MentionAst): Map<String, List<MentionSpan>> {
            class At(val block: Int, val line: Int)
            class Found(val line: Int, val minX: Double, val along: Double, val order: Int, val mention: MentionAst.Mention)

            // Line positions per page, only from prose blocks that carry text.
            val linesOnPage = HashMap<Int, MutableList<At>>()
            for ((b, block) in ast.blocks.withIndex()) {
                if (block.kind !in setOf("paragraph", "heading", "caption") || block.text == null) continue
                for ((l, line) in block.lines.withIndex()) {
                    linesOnPage.getOrPut(line.page) { ArrayList() } += At(b, l)
                }
            }
            // Tolerance around a line box when matching a mention's centre.
            val slack = 1.0
            val found = LinkedHashMap<Int, MutableList<Found>>()
            for ((order, mention) in ast.mentions.withIndex()) {
                val cx = (mention.minX + mention.maxX) / 2
                val cy = (mention.minY + mention.maxY) / 2
                // When line boxes overlap within the slack, the first line in block order wins.
                val ref = linesOnPage[mention.page]?.firstOrNull { at ->
                    val l = ast.blocks[at.block].lines[at.line]
                    cx >= l.minX - slack && cx <= l.maxX + slack &&
                        cy >= l.minY - slack && cy <= l.maxY + slack
                } ?: continue
                val l = ast.blocks[ref.block].lines[ref.line]
                val width = l.maxX - l.minX
                // For example, a line from x=100 to x=300 with a mention centred at x=150 gives
                // along=0.25. A zero-width line gives 0.
                val along = if (width > 0) ((cx - l.minX) / width).coerceIn(0.0, 1.0) else 0.0
                found.getOrPut(ref.block) { ArrayList() } += Found(ref.line, mention.minX, along, order, mention)
            }

            val out = HashMap<String, List<MentionSpan>>()
            for ((b, mentions) in found) {
                val block = ast.blocks[b]
                val text = block.text ?: ""
                val claimed = ArrayList<IntRange>()
                val spans = ArrayList<MentionSpan>()
                // Mentions are claimed line by line, left to right, then by input order, so an
                // earlier mention takes the nearer occurrence first.
                for (mention in mentions.sortedWith(compareBy<Found> { it.line }.thenBy { it.minX }.thenBy { it.order })) {
                    val line = block.lines[mention.line]
                    // A line without an offset is taken to start at 0. Both ends are clamped into
                    // the block text, so end is never before start.
                    val start = (line.blockTextOffset ?: 0).coerceIn(0, text.length)
                    val end = ((line.blockTextOffset ?: 0) + (line.utf16Length ?: 0)).coerceIn(start, text.length)
                    val label = mention.mention.label
                    if (label.isEmpty()) continue
                    // On a line set right to left the position along the box is mirrored.
                    val position = if (isSetRightToLeft(text.substring(start, end))) 1 - mention.along else mention.along
                    // Nearest unclaimed occurrence to where the quad sits.
                    var best: IntRange? = null
                    var bestDistance = 0.0
                    var from = start
                    while (from < end) {
                        val at = text.indexOf(label, from)
                        if (at < 0 || at + label.length > end) break
                        // Advancing by one character lets overlapping occurrences of the label be
                        // considered.
                        from = at + 1
                        val range = at until at + label.length
                        if (claimed.any { overlaps(it, range) }) continue
                        // For example, a line of 40 characters with a two-character label at line
                        // position 10 gives a centre of (10+1)/40 = 0.275, which is compared with
                        // the mirrored or plain position.
                        val centre = (at - start + label.length / 2.0) / maxOf(end - start, 1)
                        val distance = abs(centre - position)
                        if (best == null || distance < bestDistance) {
                            best = range
                            bestDistance = distance
                        }
                    }
                    val chosen = best ?: continue
                    claimed += chosen
                    spans += MentionSpan(ast.tokenKind(mention.mention), label, mention.mention.target, chosen.first, label.length)
                }
                // Spans are stored in text order, whatever the claiming order was.
                if (spans.isNotEmpty()) out[block.id] = spans.sortedBy { it.blockTextOffset }
            }
            return out
        }

        /** Whether the first alphabetic character of [text] belongs to a right-to-left script. */
        private fun isSetRightToLeft(text: String): Boolean {
            fun isAlphabetic(codePoint: Int): Boolean = Character.isAlphabetic(codePoint)

            val first = text.codePoints().filter { isAlphabetic(it) }.findFirst()
            return first.isPresent && DocumentStructureEstimator.isRTL(first.asInt)
        }

        /**
         * The placeholders of one unit: its formula masks plus the mentions placed in
         * its text. A mention whose range does not spell its own label is dropped.
         */
        private fun placeholders(
            unit: ReadingTranslationUnit,
            pieces: List<ReadingTranslationUnits.Piece>,
            mentions: List<Pair<String, MentionSpan>>,
            sourceByID: Map<String, String>,
        ): Placeholders {
            val placed = ArrayList<Pair<IntRange, Token>>()
            val formulas = unit.mathMasks.map { it.text }
            if (formulas.isNotEmpty()) {
                val ranges = TranslationInlineMath.maskRanges(unit.text, unit.maskedText, formulas)
                // If any mask cannot be located, mention placement is skipped entirely and the
                // token ranges stay unset.
                if (ranges.size != formulas.size) {
                    // The masks cannot be located in the text: fall back to the masked
                    // text with formula tokens only.
                    return Placeholders(
                        unit.maskedText,
                        formulas.mapIndexed { i, f -> Token(Token.marker(Token.Kind.FORMULA, i + 1), Token.Kind.FORMULA, f) },
                    )
                }
                formulas.forEachIndexed { i, text ->
                    placed += ranges[i] to Token(Token.marker(Token.Kind.FORMULA, i + 1), Token.Kind.FORMULA, text, location = ranges[i].first, length = ranges[i].last + 1 - ranges[i].first)
                }
            }
            // Text that already contains a marker bracket gets no mention tokens.
            if (!unit.text.contains('\u27E6')) {
                val pieceFor = HashMap<String, ReadingTranslationUnits.Piece>()
                for (piece in pieces) pieceFor.putIfAbsent(piece.blockID, piece)
                val mentionPlaced = ArrayList<Pair<IntRange, MentionSpan>>()
                for ((blockID, span) in mentions) {
                    val piece = pieceFor[blockID] ?: continue
                    val source = sourceByID[blockID] ?: continue
                    if (span.utf16Length <= 0 || span.blockTextOffset + span.utf16Length > source.length) continue
                    // The source range under the mention must be its label.
                    if (source.substring(span.blockTextOffset, span.blockTextOffset + span.utf16Length) != span.label) continue
                    val start = piece.joinedOffset(span.blockTextOffset) ?: continue
                    val end = piece.joinedOffset(span.blockTextOffset + span.utf16Length - 1) ?: continue
                    val range = start..end
                    // The mapped range must be as long as the label. This rejects spans whose
                    // joined offsets straddle a seam that changed the text.
                    if (end + 1 - start != span.utf16Length) continue
                    // And so must the joined range it maps to.
                    if (unit.text.substring(start, end + 1) != span.label) continue
                    // A mention overlapping a formula, or an earlier accepted mention, is dropped.
                    // The earlier mention in chain order keeps its place.
                    if (placed.any { overlaps(it.first, range) } || mentionPlaced.any { overlaps(it.first, range) }) continue
                    mentionPlaced += range to span
                }
                // Markers number per kind in position order.
                val numbered = HashMap<Token.Kind, Int>()
                // Numbering follows position, not acceptance order. Two citations and a float
                // mention, in that order, become R1, R2 and X1.
                for ((range, span) in mentionPlaced.sortedBy { it.first.first }) {
                    val number = (numbered[span.kind] ?: 0) + 1
                    numbered[span.kind] = number
                    placed += range to Token(Token.marker(span.kind, number), span.kind, span.label, span.target, range.first, range.last + 1 - range.first)
                }
            }
            placed.sortBy { it.first.first }
            val out = StringBuilder(unit.text)
            // Replace from the end so earlier ranges stay valid.
            for ((range, token) in placed.asReversed()) {
                out.replace(range.first, range.last + 1, token.marker)
            }
            return Placeholders(out.toString(), placed.map { it.second })
        }

        private fun overlaps(a: IntRange, b: IntRange): Boolean = a.first <= b.last && b.first <= a.last

        // --- glossary --------------------------------------------------------------

        private fun glossary(units: List<TranslationUnitPayload>): List<Term> {
            // Heading text is left out of all counts and definitions.
            val bodyUnits = units.filter { it.kind != Kind.HEADING }
            val prose = bodyUnits.map { it.text }
            // Every word of the body prose, counted.
            val frequency = HashMap<String, Int>()
            for (text in prose) for (word in TranslationGlossary.words(text)) frequency.merge(word, 1, Int::plus)

            fun usesOf(word: String): Int = frequency[word] ?: 0

            val fullText = prose.joinToString("\n")
            val result = ArrayList<Term>()
            val short = LinkedHashSet<String>()

            for (unit in bodyUnits) {
                for (defn in TranslationGlossary.definedAbbreviations(unit.text)) {
                    // The first unit that defines a short form owns it. Later definitions of the
                    // same short form are ignored.
                    if (!short.add(defn.short)) continue
                    // This count uses whole-word matches across all body prose. Acronym and label
                    // counts use the word frequency table instead.
                    result += Term(term = defn.short, kind = Term.Kind.DEFINED_ABBREVIATION, definition = defn.long, unitID = unit.id, count = uses(defn.short, fullText))
                }
            }
            // Defined abbreviations are seeded here so they are never listed again as plain
            // acronyms.
            val seen = HashSet(short)
            for (text in prose) {
                for (acronym in TranslationGlossary.acronyms(text)) {
                    if (!seen.add(acronym)) continue
                    val uses = usesOf(acronym)
                    // For example, "NASA" becomes "Nasa". Any use of "nasa" or "Nasa" in the prose
                    // disqualifies the acronym.
                    val capitalised = acronym.take(1) + acronym.drop(1).lowercase()
                    // Only acronyms that never appear in lower or capitalised case.
                    if (uses >= Term.FREQUENT_ACRONYM_USES && usesOf(acronym.lowercase()) == 0 && usesOf(capitalised) == 0) {
                        result += Term(term = acronym, kind = Term.Kind.ACRONYM, count = uses)
                    }
                }
            }
            for (label in TranslationGlossary.usedLabels(prose)) {
                result += Term(term = label, kind = Term.Kind.LABEL, count = usesOf(label))
            }
            return result
        }

        /** How often [term] occurs in [text] as a whole word. */
        private fun uses(term: String, text: String): Int =
            Regex("(?<![A-Za-z0-9])" + Regex.escape(term) + "(?![A-Za-z0-9])").findAll(text).count()
    }
}
