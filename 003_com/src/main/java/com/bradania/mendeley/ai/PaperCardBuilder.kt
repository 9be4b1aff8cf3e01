package com.bradania.mendeley.ai

import androidx.compose.runtime.internal.StabilityInferred

import com.bradania.mendeley.export.SectionExtractor

import java.util.Locale

import org.json.JSONObject

/**
 * Builds and checks one card of a paper.
 *
 * It rebuilds the read-order paragraphs from the stored layout AST, picks passages in priority
 * order until a token budget is spent, numbers them, and asks for five field lines with [Pn]
 * anchors. Every anchored sentence is then checked by lexical support against the passages it
 * cites; a failing sentence is dropped and counted.
 */
@StabilityInferred(parameters = 1)
object PaperCardBuilder {

    private val LIMIT_CUES = listOf(
        "limitation", "limited by", "caveat", "shortcoming", "drawback",
        "future research", "future work", "future studies",
        "limite", "limitación", "einschränkung",
        "限界", "制約", "課題", "局限", "限制", "不足之处", "不足之處", "한계",
    )
    const val PASSAGE_CHARS = 700
    const val PASSAGE_BUDGET = 1150

    /** System instructions for generating one card from numbered passages. */
    val INSTRUCTIONS: String = """
        You fill one row of a literature review table from passages of a paper.
        Use only what the passages state. Never add facts, numbers or interpretations that are not in them.
        Fields:
        Q: the research question or aim
        M: the method or design
        D: the data, sample or materials (with sizes when given)
        F: the main findings
        L: limitations the authors themselves state about their own study
        Write each field as one or two short sentences in the language of the passages, staying close to their wording, and end every sentence with the passage it comes from, like [P2].
        If the passages do not state a field, write that field's own letter followed by NONE, for example: D: NONE
        Output exactly five lines starting with Q:, M:, D:, F:, L: and nothing else.
    """.trimIndent()

    /** One read-order paragraph. */
    data class Paragraph(
        val ordinal: Int,
        val canon: SectionExtractor.Canon?,
        val text: String,
        /** Zero-based page. */
        val page: Int,
    )

    // region: input

    /** The paragraphs of a stored layout AST, with pages resolved from its blocks. */
    fun paragraphs(ast: ByteArray): List<Paragraph> {
        val json = JSONObject(String(ast, Charsets.UTF_8))
        return paragraphs(SectionExtractor.parse(json), pageLookup(blocks(json)))
    }

    /** Non-empty text blocks with their zero-based page, in file order. */
    fun blocks(ast: JSONObject): List<Pair<String, Int>> {
        val blocks = ast.optJSONArray("blocks") ?: return emptyList()
        return (0 until blocks.length()).mapNotNull { i ->
            val block = blocks.optJSONObject(i) ?: return@mapNotNull null
            val text = block.optString("text")
            if (text.isEmpty()) return@mapNotNull null
            val quads = block.optJSONArray("quads")
            // A block without quads, or whose first quad has no page, counts as page 1. The value
            // is stored zero-based, and pages below 1 become 0.
            val page = quads?.optJSONObject(0)?.optInt("page", 1) ?: 1
            text to (page - 1).coerceAtLeast(0)
        }
    }

    /** Read-order paragraphs: front matter first, then the body. */
    fun paragraphs(
        sections: SectionExtractor.PaperSections,
        page: (String) -> Int? = { null },
    ): List<Paragraph> {
        val canonOf = HashMap<SectionExtractor.Section, SectionExtractor.Canon>()
        for (canon in SectionExtractor.Canon.entries) {
            // With putIfAbsent, a section under several canons takes the first one in the enum
            // order.
            for (section in sections.canon[canon] ?: emptyList()) canonOf.putIfAbsent(section, canon)
        }
        val out = ArrayList<Paragraph>()
        fun walk(section: SectionExtractor.Section, inherited: SectionExtractor.Canon?) {
            // A subsection with no canon of its own takes its parent's, so paragraphs under a
            // tagged methods heading count as methods.
            val canon = canonOf[section] ?: inherited
            for (entry in section.entries) {
                if (entry is SectionExtractor.Entry.Paragraph && entry.text.isNotBlank()) {
                    // The ordinal is the paragraph's position in this list, so ordinals are unique
                    // and follow read order.
                    out += Paragraph(out.size, canon, entry.text, page(entry.text) ?: section.pageIndex)
                }
            }
            section.children.forEach { walk(it, canon) }
        }
        // Front sections start from their own canon and body sections from none; in both cases
        // canonOf still decides when a section has one.
        sections.front.forEach { walk(it, canonOf[it]) }
        sections.sections.forEach { walk(it, null) }
        return out
    }

    /**
     * Paragraph-to-page from the stored blocks, keyed by the first 48 code points that are not
     * whitespace; the first block with a key wins. A miss falls back to the section's page.
     */
    fun pageLookup(blocks: List<Pair<String, Int>>): (String) -> Int? {
        val table = HashMap<String, Int>()
        for ((text, page) in blocks) {
            val key = lookupKey(text)
            // Blocks that are all whitespace give an empty key and are never stored.
            if (key.isNotEmpty()) table.putIfAbsent(key, page)
        }
        return { paragraph -> table[lookupKey(paragraph)] }
    }

    private fun lookupKey(text: String): String {
        val out = StringBuilder()
        var taken = 0
        var i = 0
        // The key holds at most 48 kept code points, so two texts that differ only in spacing or
        // after that point share a key.
        while (i < text.length && taken < 48) {
            val codePoint = text.codePointAt(i)
            i += Character.charCount(codePoint)
            if (!Character.isWhitespace(codePoint) &&
                !Character.isSpaceChar(codePoint) && codePoint != 0x85) {
                out.appendCodePoint(codePoint)
                taken++
            }
        }
        return out.toString()
    }

    // endregion

    // region: passage selection

    /**
     * The passages one card works from: the abstract, the stated limitations, the methods, the
     * closing section, the introduction, the results and the discussion, in that priority order,
     * until the budget is spent.
     */
    fun passages(paragraphs: List<Paragraph>, budget: Int = PASSAGE_BUDGET): List<PaperCardPassage> {
        fun of(vararg canons: SectionExtractor.Canon) =
            paragraphs.filter { it.canon != null && it.canon in canons }

        // With no tagged abstract, the first two paragraphs outside any canon stand in, and front
        // matter comes first in read order.
        val abstract = of(SectionExtractor.Canon.ABSTRACT).ifEmpty { paragraphs.filter { it.canon == null }.take(2) }
        val limitations = of(SectionExtractor.Canon.LIMITATIONS).ifEmpty {
            of(SectionExtractor.Canon.DISCUSSION, SectionExtractor.Canon.CONCLUSION, SectionExtractor.Canon.FUTURE)
                .filter { mentionsLimits(it.text) }
        }
        val methods = of(SectionExtractor.Canon.METHODS)
        val conclusion = of(SectionExtractor.Canon.CONCLUSION).ifEmpty { of(SectionExtractor.Canon.DISCUSSION) }
        val context = of(SectionExtractor.Canon.INTRODUCTION)

        // With the default budget of 1150, roughly two to four clipped passages of about 700
        // characters fit, so only the front of this list usually survives.
        val priority = abstract.take(2) + limitations.take(2) + methods.take(2) +
            conclusion.take(1) + context.takeLast(1) + of(SectionExtractor.Canon.RESULTS).take(1) +
            methods.drop(2).take(1) + of(SectionExtractor.Canon.DISCUSSION).take(1) + context.take(1)

        val chosen = ArrayList<Paragraph>()
        val seen = HashSet<Int>()
        var used = 0
        for (paragraph in priority) {
            // The priority list can name one paragraph twice, such as the discussion as both
            // conclusion and limitations, so ordinals stop it being counted twice.
            if (paragraph.ordinal in seen) continue
            // The eight extra tokens per passage leave room for its "[Pn] (p. n)" prefix and the
            // blank line between passages.
            val cost = PromptBudget.tokens(clipped(paragraph.text)) + 8
            // A passage that does not fit is skipped, not a stop, so a smaller one later in the
            // priority list can still fill the budget.
            if (used + cost > budget) continue
            chosen += paragraph
            seen += paragraph.ordinal
            used += cost
        }
        // Passages are numbered from 1 in read order.
        return chosen.sortedBy { it.ordinal }.mapIndexed { index, paragraph ->
            PaperCardPassage(index + 1, paragraph.page, clipped(paragraph.text), paragraph.canon)
        }
    }

    /** Whitespace-folded, clipped at a sentence boundary when one is far enough in, else with an ellipsis. */
    fun clipped(text: String): String {
        val folded = NoteOrganizer.foldWhitespace(text)
        if (folded.codePointCount(0, folded.length) <= PASSAGE_CHARS) return folded
        val head = folded.substring(0, folded.offsetByCodePoints(0, PASSAGE_CHARS))
        val stop = head.indices.lastOrNull { i ->
            when (head[i]) {
                '.', '!', '?' -> i + 1 == head.length || head[i + 1] == ' '
                '。', '！', '？' -> true
                else -> false
            }
        } ?: -1
        // A sentence end is used only when at least a third of the limit, 233 code points, comes
        // before it. Otherwise the clip would throw away most of the head.
        return if (stop >= 0 && head.codePointCount(0, stop) >= PASSAGE_CHARS / 3) {
            head.substring(0, stop + 1)
        } else {
            "$head…"
        }
    }

    fun mentionsLimits(text: String): Boolean {
        val lower = text.lowercase(Locale.ROOT)
        return LIMIT_CUES.any { lower.contains(it) }
    }

    // endregion

    // region: generation and checking

    /** The passages prompt: one `[P#]` line per passage, with the page it reads at. */
    fun prompt(passages: List<PaperCardPassage>): String =
        passages.joinToString("\n\n") { "[P${it.number}] (p. ${it.page + 1}) ${it.text}" }

    /** Generate and check one card. While the model reports the prompt as too long and the budget
     * is above 400, retries with two thirds of the budget; any other failure surfaces to the caller. */
    suspend fun card(paragraphs: List<Paragraph>, generator: TextGenerator): PaperCard? {
        var budget = PASSAGE_BUDGET
        while (true) {
            val passages = passages(paragraphs, budget)
            // Returns null rather than calling the model when nothing fits or the paper has no
            // paragraphs.
            if (passages.isEmpty()) return null
            try {
                val output = generator.complete(INSTRUCTIONS, prompt(passages))
                return parse(output, passages, generator.modelID)
            } catch (e: TextGenerationException) {
                if (e.reason == TextGenerationException.Reason.PROMPT_TOO_LONG && budget > 400) {
                    // The budget shrinks 1150 to 766 to 510 to 340, and the loop stops after 340
                    // because it is not above 400.
                    budget = budget * 2 / 3
                    continue
                }
                throw e
            }
        }
    }

    /** Parses the five cue lines and checks every numbered sentence against its passages. */
    fun parse(answer: String, passages: List<PaperCardPassage>, modelID: String): PaperCard {
        val fields = LinkedHashMap<PaperCardField, List<PaperCardSentence>>()
        var dropped = 0
        val byNumber = passages.associateBy { it.number }
        for (raw in answer.lines()) {
            val line = raw.trim()
            val field = PaperCardField.entries.firstOrNull {
                line.startsWith("${it.letter}:") || line.startsWith("${it.letter}：")
            } ?: continue
            // Only the first line for a field counts; a repeated "F:" line is ignored.
            if (field in fields) continue
            // Drops the letter and the colon; the full-width colon is one char, so drop(2) fits
            // both forms.
            val body = line.drop(2).trim()
            // Any body starting with NONE in any case, such as "none stated", marks the field as
            // empty.
            if (body.isEmpty() || body.uppercase(Locale.ROOT).startsWith("NONE")) {
                fields[field] = emptyList()
                continue
            }
            val (kept, uncited) = sentences(body)
            dropped += uncited
            fields[field] = kept.filter { sentence ->
                val sources = sentence.passages.mapNotNull(byNumber::get)
                // A sentence citing a number that no passage has fails the check, even if its
                // other citations exist.
                val cited = sources.size == sentence.passages.size
                // A limitation must cite at least one passage that speaks of limits.
                val own = if (field == PaperCardField.LIMITATIONS) {
                    sources.any { it.speaksOfLimits }
                } else true
                // A sentence is kept only when every cited passage exists, the limitation rule
                // holds, and SupportCheck accepts it against the cited texts. Each rejected
                // sentence adds one to dropped.
                val ok = cited && own && SupportCheck.supports(sentence.text, sources.map { it.text })
                if (!ok) dropped++
                ok
            }
        }
        return PaperCard(fields, passages, dropped, modelID)
    }

    /**
     * A field body split at the `[Pn]` anchors it names. Text after the last anchor is not kept
     * as a sentence, but it is counted as uncited.
     */
    fun sentences(body: String): Pair<List<PaperCardSentence>, Int> {
        val out = ArrayList<PaperCardSentence>()
        val runs = CITATION_RUN.findAll(body)
        var cursor = 0
        var uncited = 0
        for (run in runs) {
            val text = tidy(body.substring(cursor, run.range.first))
            val numbers = DIGITS.findAll(run.value).mapNotNull { it.value.toIntOrNull() }.toList()
            if (text.isNotEmpty()) {
                out += PaperCardSentence(text, numbers.distinct())
            } else if (out.isNotEmpty()) {
                // An anchor run with no text of its own joins the sentence before it.
                val last = out.last()
                // Numbers already on the sentence are skipped, so the merged list stays free of
                // duplicates and keeps first-seen order.
                out[out.lastIndex] = last.copy(passages = last.passages + numbers.filterNot(last.passages::contains).distinct())
            }
            cursor = run.range.last + 1
        }
        // A body with no anchor at all ends up here, giving no sentences and one uncited count.
        if (tidy(body.substring(cursor)).isNotEmpty()) uncited++
        return out to uncited
    }

    private fun tidy(text: String): String =
        text.trim { it.isWhitespace() || it in ";；,，、.。!?！？" }

    /**
     * One run is a maximal stretch of adjacent anchors, so "x [P1] [P2]" yields one sentence
     * citing 1 and 2. Each anchor needs the literal "[P" and a closing bracket, so "[p1]" or "[P
     * 1]" is not an anchor.
     */
    private val CITATION_RUN = Regex("""((?:\s*\[P\d+])+)""")
    private val DIGITS = Regex("""\d+""")

    // endregion
}
