package com.bradania.mendeley.export

import org.json.JSONObject

/**
 * Rebuilds a paper's section tree from the PDF block AST and maps its
 * sections onto a fixed canonical vocabulary ([Canon]).
 *
 * Headings are nested by their numbering (`2.1 Encoder`, `III.`, `A.`,
 * `第2章`) when the numbering forms a consistent outline ([Numbering.Sequence]).
 * Unnumbered headings either go to the top level or, in a paper that numbers
 * its headings, one level below the open section. Paragraphs that continue
 * across a break are glued back together.
 */
object SectionExtractor {

    const val EXCERPT_CHARS = 240

    // ──────────────────────────────────────────────────────────────────────
    // Model
    // ──────────────────────────────────────────────────────────────────────

    /** The canonical-section vocabulary. */
    enum class Canon(val key: String, val inTable: Boolean = true) {
        ABSTRACT("abstract"),
        INTRODUCTION("introduction"),
        RELATED("related"),
        METHODS("methods"),
        RESULTS("results"),

        DISCUSSION("discussion"),
        CONCLUSION("conclusion"),
        LIMITATIONS("limitations"),
        FUTURE("future"),
        ACKNOWLEDGMENTS("acknowledgments", inTable = false),
        REFERENCES("references", inTable = false),
        APPENDIX("appendix", inTable = false);

        /** The core sections of a paper. */
        val always: Boolean get() = this == ABSTRACT || this == INTRODUCTION ||
            this == METHODS || this == RESULTS || this == DISCUSSION ||
            this == CONCLUSION
    }

    /** Body content of a section in reading order: paragraphs and captions. */
    sealed interface Entry {
        val text: String

        data class Paragraph(override val text: String) : Entry
        data class Caption(override val text: String) : Entry
    }

    /**
     * One accepted section. Children are nested subsections; [title] strips
     * the numbering, [heading] keeps it verbatim. A section's own [entries]
     * are the blocks between its heading and the next heading.
     */
    class Section(
        /** Heading as printed, numbering included (`"2.1 Encoders"`). */
        val heading: String,
        /** The numbering token (`"2.1"`), or null for unnumbered heads. */
        val number: String?,
        /** Outline depth: the numbering's part count, or inferred for
         *  unnumbered heads. */
        val level: Int,
        val pageIndex: Int,
    ) {
        val entries = ArrayList<Entry>()
        val children = ArrayList<Section>()

        /** Heading text without its number — what `match` operates on. */
        val title: String
            get() = number?.let {
                heading.removePrefix(it).trimStart('.', ' ', '　', ')').trim()
            } ?: heading

        /** Paragraph texts of this section followed by those of its children. */
        fun paragraphs(): List<String> =
            entries.filterIsInstance<Entry.Paragraph>().map { it.text } +
                children.flatMap { it.paragraphs() }

        /** Paragraphs of this section and its children, blank-line joined. */
        fun text(): String = paragraphs().joinToString("\n\n")

        /** True when neither this section nor any child has entries. */
        val isBlank: Boolean
            get() = entries.isEmpty() && children.all { it.isBlank }
    }

    class PaperSections(
        /** The first non-blank front heading, or a lone unnumbered,
         *  unrecognised first body section; null when neither exists. */
        val title: String?,
        /** Top-level sections before the first numbered or recognised one. */
        val front: List<Section>,
        val sections: List<Section>,
        val canon: Map<Canon, List<Section>>,
    ) {
        /** Text of every body section mapped to [c], children included;
         *  null when there is none. */
        fun text(c: Canon): String? =
            canon[c]?.joinToString("\n\n") { it.text() }?.takeIf { it.isNotBlank() }

        /**
         * The first non-blank paragraph of a canonical section, cut to
         * [maxChars] with an ellipsis when longer.
         */
        fun excerpt(c: Canon, maxChars: Int = EXCERPT_CHARS): String? {
            val opener = canon[c]
                ?.asSequence()
                ?.mapNotNull { s -> s.paragraphs().firstOrNull { it.isNotBlank() } }
                ?.firstOrNull()
                ?: return null
            if (opener.length <= maxChars) return opener
            val cut = opener.take(maxChars)
            // [end] is the index of the last sentence mark in the cut.
            val end = SENTENCE_END.findAll(cut).lastOrNull()?.range?.last
            // Prefer ending on a sentence boundary in the latter half of the cut.
            val body = if (end != null && end >= maxChars / 2) cut.substring(0, end + 1)
                else cut.trimEnd()
            return "$body…"
        }
    }

    /**
     * Latin marks need trailing space or end of text so "3.5" or "e.g." mid-token does not count;
     * full-width marks end a sentence anywhere.
     */
    private val SENTENCE_END = Regex("""[.!?。！？](?=\s|$)|[。！？]""")

    // ──────────────────────────────────────────────────────────────────────
    // Entry point
    // ──────────────────────────────────────────────────────────────────────

    fun parse(ast: ByteArray): PaperSections = parse(JSONObject(String(ast, Charsets.UTF_8)))

    fun parse(json: JSONObject): PaperSections {
        val blocksArray = json.optJSONArray("blocks")
            ?: return PaperSections(null, emptyList(), emptyList(), emptyMap())

        // Blocks in reading order.
        val blocks = (0 until blocksArray.length())
            .map { blocksArray.getJSONObject(it) }
            .sortedBy { it.optInt("order") }

        // Whether this paper numbers its headings at all decides what an
        // un-numbered head does (below).
        val numberedPaper = blocks.count {
            it.optString("kind") == "heading" && Numbering.of(it.optString("text").trim()) != null
        } >= 2

        val top = ArrayList<Section>()
        // Stack of currently-open sections, root excluded: deeper last.
        val stack = ArrayList<Section>()
        var current: Section? = null
        val outlines = Numbering.Sequence()

        for (b in blocks) {
            val kind = b.optString("kind")
            val text = normalize(b.optString("text"))
            if (text.isEmpty()) continue

            when (kind) {
                // Captions go to the open section as their own entries and
                // are never glued to paragraphs.
                "caption" -> current?.entries?.add(Entry.Caption(text))
                "heading" -> {
                    // A number the outline refuses is dropped, so the heading is treated as
                    // unnumbered and its level comes from [numberedPaper] instead.
                    val n = Numbering.of(text)?.takeIf { outlines.accepts(it) }
                    // An unnumbered head below the top level never parents the next one, so a run
                    // of them stays siblings; a top-level section still takes one as its child.
                    val parent = stack.lastOrNull { it.number != null || it.level == 1 }
                    val level = levelOf(text, n, numberedPaper, parent?.level ?: 0)
                    val section = Section(text, n?.let { it.text }, level, pageIndex(b))
                    // Close sections at the same level or deeper.
                    while (stack.isNotEmpty() && stack.last().level >= level) {
                        stack.removeAt(stack.lastIndex)
                    }
                    if (stack.isEmpty()) top.add(section) else stack.last().children.add(section)
                    stack.add(section)
                    current = section
                }
                "paragraph" -> {
                    // A paragraph before any heading opens an untitled
                    // top-level section.
                    val s = current
                        ?: Section("", null, 1, pageIndex(b)).also { top.add(it); stack.add(it); current = it }
                    val last = s.entries.lastOrNull()
                    // Gluing only onto a trailing paragraph keeps a caption between two paragraphs
                    // as a boundary.
                    if (last is Entry.Paragraph && continues(last.text, text)) {
                        // The merged paragraph replaces the last entry in place so that a third
                        // continuation can glue onto it too.
                        s.entries[s.entries.size - 1] = Entry.Paragraph(join(last.text, text))
                    } else {
                        s.entries.add(Entry.Paragraph(text))
                    }
                }
                else -> {}
            }
        }

        // Front matter is everything before the first numbered or
        // recognised top-level section.
        val firstNumbered = top.indexOfFirst { it.number != null || match(it.title).isNotEmpty() }
        val start = if (firstNumbered < 0) top.size else firstNumbered
        val front = top.subList(0, start).toList()
        val body = top.subList(start, top.size).toList()

        // The first non-blank front heading; otherwise a lone unnumbered,
        // unrecognised first body section.
        val title = front.firstOrNull { it.heading.isNotBlank() }?.heading
            ?: body.firstOrNull()?.takeIf { it.number == null && match(it.title).isEmpty() }?.heading

        return PaperSections(title, front, body, canonOf(body))
    }

    // ──────────────────────────────────────────────────────────────────────
    // Nesting rules
    // ──────────────────────────────────────────────────────────────────────

    private fun levelOf(
        heading: String,
        n: Numbering?,
        numberedPaper: Boolean,
        parentLevel: Int,
    ): Int {
        // An unnumbered heading naming abstract, acknowledgments, references
        // or appendix always goes to the top level.
        if (n == null && match(heading).any { it in topLevelNames }) return 1
        // In a numbered paper an unnumbered head sits one level below the open section; with no
        // open section it gets level 1.
        return n?.depth ?: if (numberedPaper) parentLevel + 1 else 1
    }

    /** A heading that names one of these belongs at the document's top
     *  depth, whether or not the paper numbers its other sections. */
    private val topLevelNames = setOf(
        Canon.ABSTRACT, Canon.ACKNOWLEDGMENTS, Canon.REFERENCES, Canon.APPENDIX,
    )

    /** Zero-based page of the block's first quad; the AST's pages are one-based. */
    private fun pageIndex(block: JSONObject): Int =
        (block.optJSONArray("quads")?.optJSONObject(0)?.optInt("page", 1) ?: 1) - 1

    // ──────────────────────────────────────────────────────────────────────
    // Canonical mapping
    // ──────────────────────────────────────────────────────────────────────

    /**
     * Maps the top-level body sections onto the canonical vocabulary.
     *
     * A section is named by its title, or else by the canon most often named
     * by its children. Unnamed numbered sections are then filled in by
     * position: between the introduction and the first results-like section
     * they read as methods, between that and the conclusion as results.
     * Nothing at or after the first back-matter section is inferred.
     */
    internal fun canonOf(body: List<Section>): Map<Canon, List<Section>> {
        val frames: List<MutableSet<Canon>> = body.map { s ->
            match(s.title).ifEmpty {
                s.children.flatMap { match(it.title) }
                    .groupingBy { it }.eachCount().maxByOrNull { it.value }
                    ?.let { setOf(it.key) }
                    ?: emptySet()
            }.toMutableSet()
        }

        // A "Summary" opening the body is the abstract, not the conclusion.
        body.forEachIndexed { i, s ->
            if (Canon.CONCLUSION in frames[i] && SUMMARY.matches(s.title.lowercase()) && i == 0) {
                frames[i].remove(Canon.CONCLUSION)
                frames[i].add(Canon.ABSTRACT)
            }
        }

        // Positional inference, against unnamed sections only and strictly
        // before the back matter.
        val lastFrontish = frames.indexOfLast { Canon.INTRODUCTION in it || Canon.ABSTRACT in it || Canon.RELATED in it }
        val firstBack = frames.indexOfFirst { Canon.RESULTS in it || Canon.DISCUSSION in it || Canon.CONCLUSION in it }
        val lastConcl = frames.indexOfFirst { Canon.CONCLUSION in it }
        // Back matter is the first section mapped to a canon outside the table; inference stops
        // there, and with none it runs to the end.
        val back = frames.indexOfFirst { f -> f.any { !it.inTable } }.let { if (it < 0) frames.size else it }
        body.forEachIndexed { i, s ->
            if (frames[i].isNotEmpty() || i >= back) return@forEachIndexed
            when {
                // Unnumbered unnamed sections are never inferred, since their position in the
                // outline is unsure.
                s.number == null -> {}
                // after the introduction, before results: methods
                i > lastFrontish && (firstBack < 0 || i < firstBack) ->
                    frames[i].add(Canon.METHODS)
                // after results/discussion, before conclusion: results
                firstBack in 0 until i && (lastConcl < 0 || i < lastConcl) ->
                    frames[i].add(Canon.RESULTS)
            }
        }

        // Fan out: a section lands under every canon it was mapped to.
        val out = HashMap<Canon, MutableList<Section>>()
        // A section mapped to several canons appears in each list, so [text] may repeat it across
        // canons.
        body.forEachIndexed { i, s -> frames[i].forEach { out.getOrPut(it) { ArrayList() }.add(s) } }
        return out
    }

    /** Tie-breakers for a title that matches both METHODS and RESULTS. */
    private val SETUP = Regex("setup|set-up|settings|design|protocol|procedure|materials|" +
        "implementation details|実験設定|実験方法|実験手順")
    private val METHOD_WORD = Regex("method|approach|model|framework|architecture|algorithm|手法|方法|提案")

    private val SUMMARY = Regex("summary|概要")

    /**
     * Every canon whose patterns hit the lower-cased title. A title naming
     * both methods and results keeps results unless it reads as a setup,
     * and keeps methods only if it names a method.
     */
    internal fun match(title: String): Set<Canon> {
        // Trailing colons and full stops in either width are dropped so "Conclusions:" still
        // matches anchored patterns such as "^summary\b".
        val t = title.lowercase().trim().trimEnd(':', '.', '．', '：').trim()
        if (t.isEmpty()) return emptySet()
        val out = LinkedHashSet<Canon>()
        for ((canon, patterns) in PATTERNS) {
            if (patterns.any { it.containsMatchIn(t) }) out.add(canon)
        }
        if (Canon.METHODS in out && Canon.RESULTS in out) {
            // "Experimental setup" matches both families; a setup word keeps it as methods only.
            if (SETUP.containsMatchIn(t)) {
                out.remove(Canon.RESULTS)
            } else if (!METHOD_WORD.containsMatchIn(t)) {
                out.remove(Canon.METHODS)
            }
        }
        return out
    }

    /** Title patterns per canon, English then Japanese. */
    private val PATTERNS: List<Pair<Canon, List<Regex>>> = listOf(
        // 概要 also matches CONCLUSION; a leading summary is turned back into
        // ABSTRACT in [canonOf].
        Canon.ABSTRACT to listOf(
            Regex("^abstract\\b"),
            Regex("^(要旨|概要|抄録|摘要|要約)$"),
        ),
        Canon.INTRODUCTION to listOf(
            Regex("^introduction\\b"),
            Regex("^background\\b"),
            Regex("^motivation\\b"),
            // Anchored: only a standalone Japanese title matches.
            Regex("^(はじめに|序論|緒言|序|背景|研究の背景|研究背景|はじめ に)$"),
        ),
        Canon.RELATED to listOf(
            Regex("related work|prior work|previous work|literature review|state of the art|related research"),
            Regex("関連研究|先行研究|既存研究"),
        ),
        Canon.METHODS to listOf(
            Regex("\\bmethod|methodolog|materials and methods|\\bapproach\\b|experimental setup|" +
                "experimental design|study design|proposed|\\bmodel\\b|framework|" +
                "architecture|\\bsystem\\b|algorithm|procedure|participants|data collection|" +
                "implementation|\\bsetup\\b"),
            Regex("手法|方法|提案|実験設定|実験方法|材料|モデル|手続き|対象と方法|" +
                "アルゴリズム|システム|設計|実装"),
        ),
        Canon.RESULTS to listOf(
            Regex("\\bresult|\\bexperiment|evaluation|findings|performance|\\bablation"),
            Regex("結果|実験|評価|性能"),
        ),
        Canon.DISCUSSION to listOf(
            Regex("\\bdiscussion|\\banalysis\\b"),
            Regex("考察|議論|検討|分析"),
        ),
        Canon.CONCLUSION to listOf(
            Regex("\\bconclu|final remarks|closing remarks|^summary\\b|summary and|and summary"),
            Regex("結論|おわりに|終わりに|まとめ|結語|総括|概要$"),
        ),
        Canon.LIMITATIONS to listOf(
            Regex("limitation|threats to validity"),
            Regex("限界|制約|制限"),
        ),
        Canon.FUTURE to listOf(
            Regex("future work|future direction|future research|outlook|open problems"),
            Regex("今後の課題|今後|展望|将来"),
        ),
        Canon.ACKNOWLEDGMENTS to listOf(
            Regex("acknowledg|funding"), Regex("謝辞"),
        ),
        Canon.REFERENCES to listOf(
            Regex("^references?$|^bibliography$|works cited|literature cited"),
            Regex("^(参考文献|引用文献|文献)$"),
        ),
        Canon.APPENDIX to listOf(
            Regex("^appendi|^supplement"),
            Regex("^(付録|補遺|付録 ?[a-z0-9]|appendix)"),
        ),
    )

    // ──────────────────────────────────────────────────────────────────────
    // Numbering
    // ──────────────────────────────────────────────────────────────────────

    /**
     * A heading's numbering token. Depth is the number of parts: `2` is 1,
     * `2.1` is 2. Decimal and `第N章` forms are [Kind.ARABIC].
     */
    class Numbering(val text: String, val parts: List<Int>, val kind: Kind) {
        val depth: Int get() = parts.size

        enum class Kind { ARABIC, ROMAN, LETTER }

        companion object {
            /**
             * Parts are limited to one or two digits and at most four levels, so a four-digit year
             * or a long dotted figure like "10.1016" followed by text is not taken as numbering.
             */
            private val DECIMAL = Regex("""^(\d{1,2}(?:\.\d{1,2}){0,3})\.?[\s　]+(?=\S)""")
            private val ROMAN =
                Regex("""^([IVX]{1,5})\.?[\s　]+(?=[A-Z\p{IsHan}\p{IsHiragana}\p{IsKatakana}])""")
            private val LETTER = Regex("""^([A-H])(?:\.(\d{1,2}))?\.?[\s　]+(?=[A-Z])""")

            /** `第2章`, `第３節` and the like. */
            private val JAPANESE =
                Regex("""^第\s*([0-9０-９]{1,2})\s*[章節項][\s　]*(?=\S)""")

            fun of(text: String): Numbering? {
                DECIMAL.find(text)?.let { m ->
                    return Numbering(m.groupValues[1], m.groupValues[1].split('.').map { it.toInt() }, Kind.ARABIC)
                }
                ROMAN.find(text)?.let { m ->
                    roman(m.groupValues[1])?.let {
                        return Numbering(m.groupValues[1], listOf(it), Kind.ROMAN)
                    }
                }
                LETTER.find(text)?.let { m ->
                    val parts = m.groupValues[1][0] - 'A' + 1 to m.groupValues[2].ifEmpty { null }
                    // The token is the whole matched prefix, so [Section.title] strips "A.2" as
                    // well as the trailing dot.
                    return Numbering(m.value.trim().trimEnd('.'), listOf(parts.first) +
                        (parts.second?.toInt()?.let { n -> listOf(n) } ?: emptyList()), Kind.LETTER)
                }
                JAPANESE.find(text)?.let { m ->
                    val token = m.value.trim()
                    // Full-width digits are converted to ASCII before parsing.
                    val part = m.groupValues[1].map { if (it in '０'..'９') '0' + (it - '０') else it }
                        .joinToString("").toInt()
                    return Numbering(token, listOf(part), Kind.ARABIC)
                }
                return null
            }

            /** `I..XXXIX`; anything else is not taken as a Roman numeral. */
            private fun roman(s: String): Int? {
                val v = mapOf('I' to 1, 'V' to 5, 'X' to 10)
                var total = 0
                for (i in s.indices) {
                    val cur = v[s[i]] ?: return null
                    val next = s.getOrNull(i + 1)?.let { v[it] } ?: 0
                    // Subtractive pairs are read left to right: "XIV" is 10 - 1 + 5 = 14.
                    total += if (cur < next) -cur else cur
                }
                // Malformed strings such as "IIIII" still sum to a value, so only the 1..39 range
                // check filters them.
                return total.takeIf { it in 1..39 }
            }
        }

        /**
         * The numbered outline accepted so far, in document order. A number
         * is accepted only when it continues the outline: the next chapter,
         * the next sibling, or the first child of the last accepted number.
         */
        class Sequence {
            private var last = ArrayList<Int>()
            private var kind: Kind? = null
            /** Whether an `A` has been accepted while another family holds the outline. */
            private var openedA = false

            fun accepts(n: Numbering): Boolean {
                // A lone lettered heading such as "A Note" must not start an outline, since a
                // sentence opening with a capital and a space would otherwise read as numbering.
                if (kind == null && n.kind == Kind.LETTER) return false    // letters cannot open the outline
                if (kind != null && n.kind != kind) {
                    // Another family is only accepted as a fresh lettered run
                    // starting at `A`. The outline passes to letters only once `B` or `A.1`
                    // follows, so a lone heading such as "A Note" leaves the outline in place.
                    if (n.kind == Kind.LETTER && n.parts.size == 1 && n.parts[0] == 1) {
                        openedA = true
                        return true
                    }
                    if (n.kind == Kind.LETTER && openedA && (n.parts == listOf(2) || n.parts == listOf(1, 1))) {
                        kind = n.kind
                        last = ArrayList(n.parts)
                        return true
                    }
                    return false
                }
                val ok = when (n.parts.size) {
                    1 -> when {
                        // The outline opens at 1 (or 0).
                        last.isEmpty() -> n.parts[0] <= 1
                        n.parts[0] == last[0] + 1 -> true
                        else -> false
                    }
                    // A dotted number keeps its parent's parts and is either
                    // the next sibling or the first child.
                    else -> n.parts.size <= last.size + 1 &&
                        last.size >= n.parts.size - 1 &&
                        n.parts.dropLast(1) == last.take(n.parts.size - 1) &&
                        if (last.size >= n.parts.size) n.parts.last() == last[n.parts.size - 1] + 1
                        else n.parts.last() <= 1
                }
                // Only accepted numbers advance the outline; a refused heading leaves [last] and
                // [kind] unchanged, so one stray number cannot break later ones.
                if (ok) { kind = n.kind; last = ArrayList(n.parts) }
                return ok
            }
        }
    }

    /** A trailing hyphen before a lowercase continuation is a word broken across lines. */
    private fun join(prev: String, next: String): String {
        if (prev.endsWith("-")) {
            val c = next.firstOrNull()
            // The hyphen is dropped only before a lowercase letter; "state-" before "Of" keeps it
            // and adds a space.
            if (c != null && c.isLowerCase()) return prev.dropLast(1) + next
        }
        return "$prev $next"
    }

    /**
     * `prev` ends mid-sentence and `next` carries the rest of it across a
     * column or page break: `prev` does not end in closing punctuation and
     * `next` opens with a lowercase or uncased letter, `(`, `,` or `;`.
     */
    internal fun continues(prev: String, next: String): Boolean {
        val last = prev.lastOrNull() ?: return false
        // Closing quotes and brackets count as sentence ends, so a quoted final sentence is never
        // glued to what follows.
        if (".!?:;\"”)]。！？」』".indexOf(last) >= 0) return false
        val c = next.firstOrNull() ?: return false
        // Uncased letters such as kanji count as a continuation, so Japanese text split across a
        // break is glued back.
        return c.isLowerCase() || c in "(,;" || (c.isLetter() && !c.isUpperCase() && !c.isDigit())
    }

    /** Soft hyphens and stray control characters left by the text layer. */
    private val SOFT_HYPHENS = Regex("[\u00ad\ufffe\u0002]")

    /** Line breaks are layout, not paragraph boundaries. */
    private val WHITESPACE = Regex("[\\s\u00a0]+")

    /** Drops soft hyphens, then collapses whitespace runs to single spaces. */
    internal fun normalize(text: String): String =
        WHITESPACE.replace(SOFT_HYPHENS.replace(text, ""), " ").trim()
}
