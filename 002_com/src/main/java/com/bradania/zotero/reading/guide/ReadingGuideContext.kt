package com.bradania.zotero.reading.guide

import com.bradania.mendeley.ai.PaperCardBuilder
import com.bradania.mendeley.ai.PaperCardField
import com.bradania.mendeley.ai.PaperCardPassage
import com.bradania.mendeley.export.SectionExtractor
import com.bradania.zotero.reading.DocumentFigureRegions
import com.bradania.zotero.translation.TranslationSourceLanguage
import org.json.JSONObject
import com.bradania.mendeley.reading.CaptionLabel

/**
 * Where each reading-guide step lands in the paper: pages, quotes and block ids, built once
 * from the parsed document JSON.
 */
class ReadingGuideContext(
    ast: JSONObject,
    /**
     * The page (0-based, exclusive) the reader has read up to; `null` means the whole paper.
     */
    val readUpToPage: Int? = null,
    /**
     * Abbreviations introduced so far in this lesson, merged onto the paper's own
     * definitions (see `AbbreviationTable.merging`).
     */
    lessonAbbreviations: List<AbbreviationDefinition> = emptyList(),
) {
    /** @param blockId the block this landing points at, when known. */
    data class Landing(val page: Int, val quote: String? = null, val blockId: String? = null)

    /** A figure or table caption, and the page to land on. */
    data class Figure(
        /** The caption's [CaptionLabel.captionKey], `null` when unlabelled. */
        val key: String?,
        val label: String,
        val landing: Landing,
        /** The sentence in each paragraph that cites the figure, in reading order. */
        val citations: List<Landing>,
    )

    val sections: SectionExtractor.PaperSections = SectionExtractor.parse(ast)

    val paper: ReadingGuideCheck.Paper
    val figures: List<Figure>
    val blockRoles: Map<String, ReadingGuide.ParagraphRole>

    /** The paper's abbreviations merged with this lesson's. */
    val abbreviations: AbbreviationTable

    /** The detected language of the paper's paragraphs. */
    val paperLanguage: String

    /**
     * Block landings keyed by their folded opening (`lookupKey`); the first block in reading
     * order wins.
     */
    private val blocksByOpening: Map<String, Landing>

    init {
        val array = ast.optJSONArray("blocks")
        // Index pairs keep the array position so that blocks without a readingOrder sort by
        // position, and ties on readingOrder keep array order.
        val blocks = (0 until (array?.length() ?: 0)).mapNotNull { i ->
            array?.optJSONObject(i)?.let { it to i }
        }
            .sortedWith(compareBy({ it.first.optInt("readingOrder", it.second) }, { it.second }))
            .map { it.first }

        val byOpening = HashMap<String, Landing>()
        // Every non-empty text block with its page, in reading order.
        val lines = mutableListOf<Pair<String, Int>>()
        for (block in blocks) {
            // A JSON null text is skipped outright, because optString would return the string
            // "null" for it.
            val text = if (block.isNull("text")) null else block.optString("text").trim()
            if (text.isNullOrEmpty()) continue
            val page = page(block)
            lines += text to page
            val key = lookupKey(text)
            // Only the first block in reading order claims a key; a later block with the same
            // folded 32-character opening never overwrites it. An empty key is never stored.
            if (key.isNotEmpty() && key !in byOpening) {
                byOpening[key] = Landing(page, opening(text), idOf(block))
            }
        }
        blocksByOpening = byOpening
        paper = ReadingGuideCheck.Paper(sections, PaperCardBuilder.pageLookup(lines))

        // Paragraph roles by block id, from each block's section canon.
        val canonByBlockId = SectionExtractor.blockCanons(ast)
        val roles = canonByBlockId.mapNotNull { (blockId, canon) ->
            ReadingGuide.ParagraphRole.of(canon)?.let { blockId to it }
        }.toMap()
        blockRoles = if (readUpToPage == null) roles
        else {
            // A block id's page is the page of its first occurrence.
            val firstPage = HashMap<String, Int>()
            // putIfAbsent keeps the page of the first block carrying the id, so a block id split
            // over pages is judged by where it starts.
            for (block in blocks) idOf(block)?.let { firstPage.putIfAbsent(it, page(block)) }
            // A role whose block id never appears among the blocks is treated as page 0 and so is
            // kept whenever any page is read.
            roles.filterKeys { includes(firstPage[it] ?: 0, readUpToPage) }
        }

        abbreviations = AbbreviationIndex.table(ast).merging(lessonAbbreviations)
        paperLanguage = TranslationSourceLanguage.detect(paper.paragraphs.map { it.text })

        // Blocks on pages the reader has reached.
        val seen = blocks.filter { includes(page(it), readUpToPage) }

        // Citations are searched only in paragraphs on read pages; a non-empty but all-whitespace
        // text still counts here.
        val paragraphBlocks = seen.filter {
            it.optString("kind") == "paragraph" && !it.isNull("text") &&
                it.optString("text").isNotEmpty()
        }
        // Caption block ids that a figure or table block points at.
        val named = buildSet {
            // Named caption ids are gathered from every block, not only read ones, so a caption
            // counts as named even when its figure sits on an unread page.
            for (block in blocks) when (block.optString("kind")) {
                "figure", "table" -> block.optString("captionBlockId")
                    .takeIf { it.isNotEmpty() }?.let(::add)
            }
        }
        val captionBlocks = seen.filter { caption ->
            val kind = caption.optString("kind")
            DocumentFigureRegions.isFloatCaption(
                kind,
                caption.optString("text"),
                caption.optString("id").let { it.isNotEmpty() && it in named },
            )
        }
        figures = captionBlocks.map { caption ->
            val captionText = if (caption.isNull("text")) "" else caption.optString("text")
            val key = CaptionLabel.captionKey(captionText)
            Figure(
                key = key,
                label = label(captionText),
                landing = Landing(page(caption), opening(captionText), idOf(caption)),
                citations = key?.let { citations(it, paragraphBlocks) }.orEmpty(),
            )
        }
    }

    /** Where the title is, falling back to the first page. */
    val titleLanding: Landing
        get() = sections.title?.takeIf { it.isNotEmpty() }
            ?.let { landing(it, fallbackPage = 0) }
            ?: Landing(page = 0)

    /**
     * Where the first in-reading section of [forSection] opens: its heading, else its first
     * paragraph; `null` when the paper has no such section within reach.
     */
    fun landing(forSection: SectionExtractor.Canon): Landing? {
        val list = sections.canon[forSection] ?: return null
        // Only the first section of this canon on a read page is used; later ones are never
        // considered even if the first has no heading.
        val section = list.firstOrNull { isInReading(it.pageIndex) } ?: return null
        if (section.heading.isNotEmpty()) return landing(section.heading, section.pageIndex)
        // A section with neither heading nor paragraphs lands on its page with no quote.
        val first = section.paragraphs().firstOrNull() ?: return Landing(section.pageIndex)
        return landing(first, section.pageIndex)
    }

    /** Where a guide step lands; `null` for steps that have no place in the paper. */
    fun landing(forStep: ReadingGuide.Step): Landing? = when (forStep) {
        ReadingGuide.Step.TITLE -> titleLanding
        // A paper without an abstract section lands on its first paragraph instead; this can be
        // null when there are no paragraphs.
        ReadingGuide.Step.ABSTRACT -> landing(SectionExtractor.Canon.ABSTRACT) ?: firstParagraphLanding
        // Conclusion falls back to discussion, then to the last blank-free body section on a read
        // page.
        ReadingGuide.Step.CONCLUSION -> landing(SectionExtractor.Canon.CONCLUSION)
            ?: landing(SectionExtractor.Canon.DISCUSSION)
            ?: lastBodySectionLanding
        ReadingGuide.Step.METHODS -> landing(SectionExtractor.Canon.METHODS)
        // These steps have no single place in the paper and always return null.
        ReadingGuide.Step.FIGURES,
        ReadingGuide.Step.SUMMARY,
        ReadingGuide.Step.FIGURE_LINKS,
        ReadingGuide.Step.FIVE_ITEMS,
        ReadingGuide.Step.DONE -> null
    }

    /** The first of the field's usual sections that has a landing, with that landing. */
    fun sectionLanding(field: PaperCardField): Pair<SectionExtractor.Canon, Landing>? {
        // Canons are tried in usualCanons order, so the earlier canon wins even if a later one
        // lands sooner in the paper.
        for (canon in ReadingGuideCheck.usualCanons(field)) {
            landing(canon)?.let { return canon to it }
        }
        return null
    }

    fun landing(forPassage: PaperCardPassage): Landing = landing(forPassage.text, forPassage.page)

    private val firstParagraphLanding: Landing?
        get() = paper.paragraphs.firstOrNull()?.let { landing(it.text, it.page) }

    /** The last non-blank, in-reading section whose matched canons are all table ones. */
    private val lastBodySectionLanding: Landing?
        get() {
            val section = sections.sections.lastOrNull { section ->
                SectionExtractor.match(section.title).none { !it.inTable } &&
                    !section.isBlank && isInReading(section.pageIndex)
            } ?: return null
            // A section with no heading and no paragraphs is keyed by the empty string, which then
            // lands on its page.
            val text = section.heading.ifEmpty { section.paragraphs().firstOrNull() ?: "" }
            return landing(text, section.pageIndex)
        }

    /** Where the paragraph [text] opens, pinned to its block, falling back to [fallbackPage]. */
    fun landing(text: String, fallbackPage: Int): Landing =
        blocksByOpening[lookupKey(text)]
            ?: Landing(fallbackPage, opening(text))

    /** Whether this reader has been far enough to have met [page]. */
    fun isInReading(page: Int): Boolean = includes(page, readUpToPage)

    companion object {
        const val QUOTE_LENGTH = 160

        /** The longest sentence [sentence] returns before falling back to [opening]. */
        const val SENTENCE_LENGTH = 280

        /** Sentence stops; ASCII ones count only before a space or the end of the text. */
        private const val STOPS = ".!?。！？"

        /** Whether [page] comes before [readUpToPage]; `null` includes every page. */
        fun includes(page: Int, readUpToPage: Int?): Boolean =
            readUpToPage == null || page < readUpToPage

        /** The 0-based page of a block's first quad, page 0 when it has none. */
        fun page(block: JSONObject): Int {
            val pages = block.optJSONArray("quads")
            // Quad pages are 1-based on the PDF; a block with no quads or no page field reads as
            // PDF page 1, which maps to page 0. Page 0 or below also clamps to 0.
            val onPdf = pages?.optJSONObject(0)?.optInt("page", 1) ?: 1
            return (onPdf - 1).coerceAtLeast(0)
        }

        private fun idOf(block: JSONObject): String? =
            block.optString("id").takeIf { it.isNotEmpty() }

        /** A figure's short label: the caption's list label, else its trimmed 24-character prefix. */
        fun label(caption: String): String =
            CaptionLabel.listLabel(caption)?.takeIf { it.isNotEmpty() }
                ?: ReadingGuideCheck.prefix(caption, 24).trim()

        /**
         * The text's first words as one space-joined line of at most [QUOTE_LENGTH] code
         * points, cut at a word break when that still keeps more than half of the budget.
         */
        fun opening(text: String): String {
            // Any run of whitespace, including newlines, collapses to one space before measuring.
            val line = text.split(Regex("\\s+")).filter(String::isNotEmpty).joinToString(" ")
            if (ReadingGuideCheck.codePoints(line) <= QUOTE_LENGTH) return line
            val clipped = ReadingGuideCheck.prefix(line, QUOTE_LENGTH)
            val lastBreak = clipped.lastIndexOf(' ')
            // Cut at the last space only when the kept part stays over 80 code points (half of
            // 160); otherwise a long unbroken word would shrink the quote too much, so the hard
            // clip is used.
            return if (lastBreak >= 0 && clipped.codePointCount(0, lastBreak) > QUOTE_LENGTH / 2) {
                clipped.substring(0, lastBreak)
            } else {
                clipped
            }
        }

        /**
         * The sentence a [CaptionLabel] mention sits in, or [opening] from the mention when
         * that sentence runs over [SENTENCE_LENGTH].
         */
        fun sentence(mention: IntRange, text: String): String {
            /** A stop ends a sentence before a space, at the end, or when it is a full-width stop. */
            fun isStop(index: Int): Boolean =
                text[index] in STOPS && (index + 1 >= text.length || text[index + 1] == ' ' ||
                    text[index] > '\u3000')
            var start = mention.first
            // Search back for the preceding stop; a run over 140 chars drops the lead-in and
            // starts the sentence at the mention itself.
            while (start > 0 && !isStop(start - 1)) start--
            if (mention.first - start > 140) start = mention.first
            var end = mention.last + 1
            // The stop character is kept in the sentence: end is advanced past it before the loop
            // breaks, so the substring includes it.
            while (end < text.length) {
                val stop = isStop(end)
                end++
                if (stop) break
            }
            val sentence = text.substring(start, end).trim()
            return if (ReadingGuideCheck.codePoints(sentence) <= SENTENCE_LENGTH) sentence
            else opening(text.substring(mention.first))
        }

        /** The lookup key: a 32-long prefix of the folded text ([ReadingGuideCheck.fold]). */
        fun lookupKey(text: String): String =
            ReadingGuideCheck.prefix(ReadingGuideCheck.fold(text), 32)

        /**
         * For each paragraph, the sentence of its first mention ([CaptionLabel.mentionMatches])
         * of the figure with [key].
         */
        fun citations(key: String, paragraphs: List<JSONObject>): List<Landing> = buildList {
            for (paragraph in paragraphs) {
                if (paragraph.isNull("text")) continue
                val text = paragraph.optString("text")
                val mention = CaptionLabel.mentionMatches(text)
                    .sortedBy { it.range.first }
                    .firstOrNull {
                        val kind = it.groups[1]
                        val number = it.groups[2]
                        // Both capture groups must be present for a match to count; the first
                        // matching mention in text order wins for each paragraph.
                        it.groups.size >= 3 && kind != null && number != null &&
                            CaptionLabel.key(kind.value, number.value) == key
                    }
                    ?: continue
                val block = idOf(paragraph)
                // One citation at most per paragraph, in the reading order of paragraphBlocks.
                add(Landing(page(paragraph), sentence(mention.range, text), block))
            }
        }
    }
}
