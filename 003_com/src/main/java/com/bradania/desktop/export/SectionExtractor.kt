package com.bradania.desktop.export

import org.json.JSONObject

/**
 * Pull a paper's *structure* out of its text-layer blocks, for export. It reads what
 * the blocks already declare (kind, text, page) and only *interprets* it far enough
 * to group by section and name the standard parts.
 */
object SectionExtractor {

    /**
     * One unit of text, in reading order.
     *
     * - [Paragraph] — a run of body text, already re-joined where a break fell
     *   mid-sentence.
     * - [Caption] — a caption block, kept under the section it was read in.
     */
    sealed interface Entry {
        val text: String

        data class Paragraph(override val text: String) : Entry

        data class Caption(override val text: String) : Entry
    }

    /**
     * One node of the section tree. [entries] is what the heading *directly* owns;
     * [text] folds children in, for consumers that treat a section as a unit.
     */
    class Section(
        val heading: String,
        val number: String?,
        val level: Int,
        val pageIndex: Int,
    ) {
        val entries = ArrayList<Entry>()
        val children = ArrayList<Section>()

        /** The heading without its numbering: `2.1 Measures` → `Measures`. */
        val title: String
            get() =
                number?.let { heading.removePrefix(it).trimStart('.', ' ', '　', ')').trim() }
                    ?: heading

        /** Paragraphs owned here, children included, captions excluded. */
        fun paragraphs(): List<String> =
            entries.filterIsInstance<Entry.Paragraph>().map { it.text } +
                children.flatMap { it.paragraphs() }

        /** [paragraphs] joined with blank lines between them. */
        fun text(): String = paragraphs().joinToString("\n\n")

        /** True when nothing in here (children included) carries any entry. */
        val isBlank: Boolean
            get() = entries.isEmpty() && children.all { it.isBlank }
    }

    /**
     * The standard parts a paper is built from, as far as we could find them.
     * [inTable] is false for the back matter.
     */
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

        /** Supplementary matter. */
        APPENDIX("appendix", inTable = false);

        /** Parts written in the table no matter what. */
        val always: Boolean
            get() = this in setOf(ABSTRACT, INTRODUCTION, METHODS, RESULTS, DISCUSSION, CONCLUSION)
    }

    /**
     * The result. Nothing is dropped: [sections] is the body, [front] the front
     * matter before it, and the [canon] index points into [sections] by reference —
     * the same [Section] instances, never copies.
     */
    class PaperSections(
        val title: String?,
        val front: List<Section>,
        val sections: List<Section>,
        val canon: Map<Canon, List<Section>>,
    ) {
        /** The text of every section filed under a part, or null when there is none. */
        fun text(c: Canon): String? {
            val parts = canon[c] ?: return null
            return parts
                .joinToString("\n\n") { it.text() }
                .ifBlank { null }
        }

        /** A short lead for indexes: the first non-blank paragraph under a part,
         *  cut at a sentence boundary when it is too long. */
        fun excerpt(c: Canon, maxChars: Int = EXCERPT_CHARS): String? {
            val parts = canon[c] ?: return null
            val lead =
                parts
                    .flatMap { it.paragraphs() }
                    .firstOrNull { it.isNotBlank() }
                    ?: return null
            if (lead.length <= maxChars) return lead
            val window = lead.take(maxChars)
            val end = SENTENCE_END.findAll(window).lastOrNull()?.range?.last
            return if (end == null || end < maxChars / 2) {
                window.trimEnd() + "…"
            } else {
                window.substring(0, end + 1) + "…"
            }
        }
    }

    /** How much of the opening paragraph an excerpt keeps by default. */
    const val EXCERPT_CHARS = 240

    /** Where a sentence ends: Latin or CJK punctuation followed by whitespace/end, or
     *  CJK punctuation on its own. */
    private val SENTENCE_END = Regex("[.!?。！？](?=\\s|$)|[。！？]")

    fun parse(ast: ByteArray): PaperSections = parse(JSONObject(String(ast, Charsets.UTF_8)))

    fun parse(json: JSONObject): PaperSections {
        val raw = json.optJSONArray("blocks") ?: return PaperSections(null, emptyList(), emptyList(), emptyMap())
        // Blocks in reading order.
        val blocks = (0 until raw.length()).map { raw.getJSONObject(it) }.sortedBy { it.optInt("order") }

        // Two or more numbered headings make a numbered paper: there an unnumbered
        // heading nests one below the section open before it.
        val numbered =
            blocks.count { it.optString("kind") == "heading" && Numbering.of(it.optString("text").trim()) != null }.let { it >= 2 }

        val top = ArrayList<Section>()
        var current: Section? = null
        val stack = ArrayList<Section>()
        val sequence = Numbering.Sequence()

        for (block in blocks) {
            val kind = block.optString("kind")
            val body = normalize(block.optString("text"))
            if (body.isEmpty()) continue

            when (kind) {
                // Captions go where they were read, under the section open at that point.
                "caption" -> current?.entries?.add(Entry.Caption(body))

                "heading" -> {
                    val numbering = Numbering.of(body)?.takeIf { sequence.accepts(it) }
                    val level = levelOf(body, numbering, numbered, stack.lastOrNull { it.number != null || it.level == 1 }?.level ?: 0)
                    val section = Section(body, numbering?.text, level, pageIndex(block))
                    // Nest under the nearest open section that is shallower.
                    while (stack.isNotEmpty() && stack.last().level >= level) stack.removeAt(stack.size - 1)
                    if (stack.isEmpty()) top.add(section) else stack.last().children.add(section)
                    stack.add(section)
                    current = section
                }

                "paragraph" -> {
                    // A paragraph continues the previous one when the break between
                    // them falls mid-sentence.
                    val sink =
                        current
                            ?: Section("", null, 1, pageIndex(block)).also {
                                // Text before any heading goes under an empty heading.
                                top.add(it)
                                stack.add(it)
                                current = it
                            }
                    val previous = sink.entries.lastOrNull()
                    if (previous is Entry.Paragraph && continues(previous.text, body)) {
                        sink.entries[sink.entries.size - 1] = Entry.Paragraph(join(previous.text, body))
                    } else {
                        sink.entries.add(Entry.Paragraph(body))
                    }
                }
            }
        }

        // The body starts at the first top-level section that is numbered or names a part.
        val bodyStart = top.indexOfFirst { it.number != null || match(it.title).isNotEmpty() }.let { if (it < 0) top.size else it }
        val front = top.subList(0, bodyStart).toList()
        val sections = top.subList(bodyStart, top.size).toList()
        val title =
            front.firstOrNull { it.heading.isNotBlank() }?.heading
                ?: // Else the first body section, when it is neither numbered nor a known part.
                sections.firstOrNull()?.takeIf { it.number == null && match(it.title).isEmpty() }?.heading

        return PaperSections(title, front, sections, canonOf(sections))
    }

    /**
     * Files each body section under the parts its title names. A section naming none
     * takes its children's most common part; a leading `Summary` is the abstract; and
     * a numbered, unnamed section before the back matter becomes methods when it
     * follows the introduction and precedes the results, or results when it falls
     * between the results and the conclusion.
     */
    internal fun canonOf(body: List<Section>): Map<Canon, List<Section>> {
        val named =
            body.map { section ->
                // A section naming no part adopts the part its children name most often.
                match(section.title).ifEmpty {
                    section.children
                        .flatMap { match(it.title) }
                        .groupingBy { it }
                        .eachCount()
                        .maxByOrNull { it.value }
                        ?.key
                        ?.let { setOf(it) }
                        .orEmpty()
                }.toMutableSet()
            }

        // A `Summary` opening the body is the abstract, not a conclusion.
        body.withIndex().forEach { (i, section) ->
            if (Canon.CONCLUSION in named[i] && SUMMARY.matches(section.title.lowercase()) && i == 0) {
                named[i].remove(Canon.CONCLUSION)
                named[i].add(Canon.ABSTRACT)
            }
        }

        val introEnd =
            named.indexOfLast { roles -> roles.any { it == Canon.ABSTRACT || it == Canon.INTRODUCTION || it == Canon.RELATED } }
        val resultsStart =
            named.indexOfFirst { roles -> roles.any { it == Canon.RESULTS || it == Canon.DISCUSSION || it == Canon.CONCLUSION } }
        val conclusion = named.indexOfFirst { Canon.CONCLUSION in it }
        // Nothing from the back matter on is filled in.
        val back = named.indexOfFirst { roles -> roles.any { !it.inTable } }.let { if (it < 0) named.size else it }
        body.withIndex().forEach { (i, section) ->
            if (named[i].isEmpty() && i < back) {
                val gap =
                    when {
                        i > introEnd && (resultsStart < 0 || i < resultsStart) -> Canon.METHODS
                        0 <= resultsStart && resultsStart < i && (conclusion < 0 || i < conclusion) -> Canon.RESULTS
                        else -> null
                    }
                if (gap != null && section.number != null) named[i].add(gap)
            }
        }

        val map = HashMap<Canon, MutableList<Section>>()
        body.withIndex().forEach { (i, section) ->
            for (role in named[i]) map.getOrPut(role) { ArrayList() }.add(section)
        }
        return map
    }

    /**
     * The parts a title names, matched case-insensitively against [PATTERNS]. A title
     * can name several; one naming both methods and results keeps only the one its
     * wording leans to.
     */
    internal fun match(title: String): Set<Canon> {
        val t = title.lowercase().trim().trimEnd(':', '.', '．', '：').trim()
        if (t.isEmpty()) return emptySet()
        val found = LinkedHashSet<Canon>()
        for ((canon, patterns) in PATTERNS) {
            if (patterns.any { it.containsMatchIn(t) }) found.add(canon)
        }
        if (Canon.METHODS in found && Canon.RESULTS in found) {
            if (SETUP.containsMatchIn(t)) {
                found.remove(Canon.RESULTS)
            } else if (!METHOD_WORD.containsMatchIn(t)) {
                found.remove(Canon.METHODS)
            }
        }
        return found
    }

    private val SETUP = Regex("setup|set-up|settings|design|protocol|procedure|materials|implementation details|実験設定|実験方法|実験手順")
    private val METHOD_WORD = Regex("method|approach|model|framework|architecture|algorithm|手法|方法|提案")
    private val SUMMARY = Regex("summary|概要")

    /** Parts that sit at the top level even when unnumbered. */
    private val TOP_LEVEL_NAMES = setOf(Canon.ABSTRACT, Canon.ACKNOWLEDGMENTS, Canon.REFERENCES, Canon.APPENDIX)

    private val PATTERNS: List<Pair<Canon, List<Regex>>> =
        listOf(
            Canon.ABSTRACT to
                listOf(
                    Regex("^abstract\\b"),
                    Regex("^(要旨|概要|抄録|摘要|要約)$"),
                ),
            Canon.INTRODUCTION to
                listOf(
                    Regex("^introduction\\b"),
                    Regex("^background\\b"),
                    Regex("^motivation\\b"),
                    Regex("^(はじめに|序論|緒言|序|背景|研究の背景|研究背景|はじめ に)$"),
                ),
            Canon.RELATED to
                listOf(
                    Regex("related work|prior work|previous work|literature review|state of the art|related research"),
                    Regex("関連研究|先行研究|既存研究"),
                ),
            Canon.METHODS to
                listOf(
                    Regex("\\bmethod|methodolog|materials and methods|\\bapproach\\b|experimental setup|experimental design|study design|proposed|\\bmodel\\b|framework|architecture|\\bsystem\\b|algorithm|procedure|participants|data collection|implementation|\\bsetup\\b"),
                    Regex("手法|方法|提案|実験設定|実験方法|材料|モデル|手続き|対象と方法|アルゴリズム|システム|設計|実装"),
                ),
            Canon.RESULTS to
                listOf(
                    Regex("\\bresult|\\bexperiment|evaluation|findings|performance|\\bablation"),
                    Regex("結果|実験|評価|性能"),
                ),
            Canon.DISCUSSION to
                listOf(
                    Regex("\\bdiscussion|\\banalysis\\b"),
                    Regex("考察|議論|検討|分析"),
                ),
            Canon.CONCLUSION to
                listOf(
                    Regex("\\bconclu|final remarks|closing remarks|^summary\\b|summary and|and summary"),
                    Regex("結論|おわりに|終わりに|まとめ|結語|総括|概要$"),
                ),
            Canon.LIMITATIONS to
                listOf(
                    Regex("limitation|threats to validity"),
                    Regex("限界|制約|制限"),
                ),
            Canon.FUTURE to
                listOf(
                    Regex("future work|future direction|future research|outlook|open problems"),
                    Regex("今後の課題|今後|展望|将来"),
                ),
            Canon.ACKNOWLEDGMENTS to
                listOf(
                    Regex("acknowledg|funding"),
                    Regex("謝辞"),
                ),
            Canon.REFERENCES to
                listOf(
                    Regex("^references?$|^bibliography$|works cited|literature cited"),
                    Regex("^(参考文献|引用文献|文献)$"),
                ),
            Canon.APPENDIX to
                listOf(
                    Regex("^appendi|^supplement"),
                    Regex("^(付録|補遺|付録 ?[a-z0-9]|appendix)"),
                ),
        )

    private fun pageIndex(block: JSONObject): Int =
        (block.optJSONArray("quads")?.optJSONObject(0)?.optInt("page", 1) ?: 1) - 1

    /**
     * Where a heading sits, level 1 being the top. Numbered headings nest by depth; an
     * unnumbered heading naming a top-level part is level 1; any other unnumbered
     * heading goes one below the open section in a numbered paper, else to level 1.
     */
    private fun levelOf(
        text: String,
        numbering: Numbering?,
        numbered: Boolean,
        parentLevel: Int,
    ): Int =
        if (numbering == null && match(text).any { it in TOP_LEVEL_NAMES }) {
            1
        } else {
            numbering?.depth ?: if (numbered) parentLevel + 1 else 1
        }

    /** Neighbours that read as one paragraph cut by a column, a page, or the block
     *  splitter — as opposed to two paragraphs that merely meet there. */
    internal fun continues(previous: String, next: String): Boolean {
        val closes = previous.lastOrNull()
        if (closes == null || closes in ".!?:;\"”)]。！？」』") return false
        val opens = next.firstOrNull() ?: return false
        return opens.isLowerCase() ||
            opens in "(,;" ||
            (opens.isLetter() && !opens.isUpperCase() && !opens.isDigit()) // caseless scripts such as CJK
    }

    private fun join(previous: String, next: String): String =
        if (previous.endsWith("-") && next.firstOrNull()?.isLowerCase() == true) {
            previous.dropLast(1) + next
        } else {
            "$previous $next"
        }

    /**
     * A heading's leading hierarchical numbering, when it has one. Hyphenated and
     * underscored numbering (`I-3.`, `III_1.1`) is not recognized.
     */
    class Numbering(
        /** The prefix as written: `2.1`, `II`, `A.1`, `第4章`. */
        val text: String,
        val parts: List<Int>,
        val kind: Kind,
    ) {
        /** Nesting depth: `1` → 1, `2.1` → 2, `A.1` → 2. */
        val depth: Int get() = parts.size

        enum class Kind { ARABIC, ROMAN, LETTER }

        companion object {
            private val ARABIC = Regex("^(\\d{1,2}(?:\\.\\d{1,2}){0,3})\\.?[\\s　]+(?=\\S)")
            private val ROMAN = Regex("^([IVX]{1,5})\\.?[\\s　]+(?=[A-Z\\p{IsHan}\\p{IsHiragana}\\p{IsKatakana}])")
            private val LETTER = Regex("^([A-H])(?:\\.(\\d{1,2}))?\\.?[\\s　]+(?=[A-Z])")

            /**
             * `第4章`, `第２節`: a chapter, section or item number in ASCII or
             * full-width digits. It counts as a single arabic part.
             */
            private val JAPANESE =
                Regex("^第\\s*([0-9０-９]{1,2})\\s*[章節項][\\s　]*(?=\\S)")

            fun of(text: String): Numbering? {
                ARABIC.find(text)?.let { m ->
                    val parts = m.groupValues[1].split('.').map(String::toInt)
                    val prefix = m.groupValues[1]
                    return Numbering(prefix, parts, Kind.ARABIC)
                }
                JAPANESE.find(text)?.let { m ->
                    val ordinal = m.groupValues[1].map {
                        if (it in '０'..'９') '0' + (it - '０') else it
                    }.joinToString("")
                    return Numbering(m.value.trim(), listOf(ordinal.toInt()), Kind.ARABIC)
                }
                ROMAN.find(text)?.let { m ->
                    val value = roman(m.groupValues[1]) ?: return@let
                    return Numbering(m.groupValues[1], listOf(value), Kind.ROMAN)
                }
                LETTER.find(text)?.let { m ->
                    val major = m.groupValues[1][0] - 'A' + 1
                    val minor = m.groupValues[2].takeIf { it.isNotEmpty() }?.toInt()
                    return Numbering(m.value.trim().trimEnd('.'), listOf(major) + listOfNotNull(minor), Kind.LETTER)
                }
                return null
            }

            /** The value of a numeral made of I, V and X, or null outside 1..39. */
            private fun roman(s: String): Int? {
                val value = mapOf('I' to 1, 'V' to 5, 'X' to 10)
                var total = 0
                for (i in s.indices) {
                    val v = value[s[i]] ?: return null
                    val next = value[s.getOrNull(i + 1) ?: '\u0000'] ?: 0
                    total += if (v < next) -v else v
                }
                return total.takeIf { it in 1..39 }
            }
        }

        /**
         * Section numbering climbs. A number that does not follow what came before is
         * not taken as the heading's numbering.
         */
        class Sequence {
            private var last = ArrayList<Int>()
            private var kind: Kind? = null
            /** Whether an `A` has been accepted while another family holds the outline. */
            private var openedA = false

            fun accepts(n: Numbering): Boolean {
                val parts = n.parts
                // A run never opens with a letter.
                if (kind == null && n.kind == Kind.LETTER) return false
                if (kind != null && n.kind != kind) {
                    // Numbering never mixes, except that a lettered run may take over
                    // when it opens at `A`: it takes over once `B` or `A.1` follows, so a lone
                    // heading such as "A Note" leaves the outline in place.
                    if (n.kind == Kind.LETTER && parts.size == 1 && parts[0] == 1) {
                        openedA = true
                        return true
                    }
                    if (n.kind == Kind.LETTER && openedA && (parts == listOf(2) || parts == listOf(1, 1))) {
                        kind = n.kind
                        last = ArrayList(parts)
                        return true
                    }
                    return false
                }
                val ok = when {
                    parts.size == 1 ->
                        if (last.isEmpty()) {
                            parts[0] <= 1
                        } else {
                            parts[0] == last[0] + 1
                        }
                    // A subnumber continues the last number's branch: the next at its
                    // depth, or the first one level deeper.
                    parts.size <= last.size + 1 ->
                        parts.dropLast(1) == last.take(parts.size - 1) &&
                            if (last.size >= parts.size) {
                                parts.last() == last[parts.size - 1] + 1
                            } else {
                                parts.last() <= 1
                            }
                    else -> false
                }
                if (ok) {
                    kind = n.kind
                    last = ArrayList(parts)
                }
                return ok
            }
        }
    }

    /** Drop soft hyphens and stray control characters, collapse whitespace runs, trim. */
    internal fun normalize(text: String): String =
        WHITESPACE
            .replace(SOFT_HYPHENS.replace(text, ""), " ")
            .trim()

    private val WHITESPACE = Regex("[\\s\u00A0]+")
    private val SOFT_HYPHENS = Regex("[\u00AD\uFFFE\u0002]")
}
