package com.bradania.zotero.pdf

import kotlin.math.max
import kotlin.math.min

/**
 * Decides what an OWN PDF's one text layer physically is.
 * Page geometry decides slides and scans; the visible text seen from the two ends decides
 * paper vs handout.
 */
object OwnPdfShapeClassifier {
    /** Pages from each end whose geometry and text carry the decision. */
    const val HEAD_PAGES = 2
    const val TAIL_PAGES = 3

    /** Visible (non-whitespace) characters a page must carry to count as a text page. */
    const val TEXT_PAGE_CHARACTERS = 40

    /** Width / height ratio beyond which a page is declared landscape (A4 is ~0.7). */
    const val LANDSCAPE_RATIO = 1.15

    /** Indices of the first HEAD_PAGES and the last TAIL_PAGES pages, without repeats. */
    fun sampledIndices(count: Int): List<Int> {
        val head = (0 until min(HEAD_PAGES, count)).toList()
        // Starting the tail no earlier than the head's end keeps short documents from repeating
        // pages; with 4 pages, head is 0,1 and the tail starts at max(2, 1) = 2, giving 0,1,2,3.
        val tailStart = max(head.size, count - TAIL_PAGES)
        return head + (tailStart until count).toList()
    }

    /** The decisive evidence, gathered once from an open document. */
    data class Facts(
        val pageCount: Int,
        val sampledPages: Int,
        val landscapePages: Int,
        val pagesWithText: Int,
        /** Raw text of the first sampled pages, newline separated. */
        val head: String,
        /** Raw text of the last sampled pages, newline separated. */
        val tail: String,
    )

    suspend fun facts(document: OpenPdfDocument): Facts {
        val count = document.pageCount()
        val pages = sampledIndices(count)
        var landscape = 0
        var textPages = 0
        val head = StringBuilder()
        val tail = StringBuilder()
        for (page in pages) {
            val size = document.pageSizePoints(page)
            // A page counts as landscape only when clearly wider than tall, so near-square pages
            // stay portrait.
            if (size.width > size.height * LANDSCAPE_RATIO) landscape++
            val text = document.pageRawText(page)
            if (visibleCharacters(text) >= TEXT_PAGE_CHARACTERS) textPages++
            (if (page < HEAD_PAGES) head else tail).apply {
                if (isNotEmpty()) append('\n')
                append(text)
            }
        }
        return Facts(count, pages.size, landscape, textPages, head.toString(), tail.toString())
    }

    /** Pure decision over gathered evidence. */
    fun classify(facts: Facts): OwnPdfShape {
        // A scan reads as pictures of text: there is no text layer to read.
        if (facts.sampledPages <= 0 || facts.pagesWithText <= 0) return OwnPdfShape.SCANNED
        // Formats decide before content does.
        if (facts.landscapePages * 2 > facts.sampledPages) return OwnPdfShape.SLIDES
        // Tiny PDFs are treated as handouts.
        if (facts.pageCount < HEAD_PAGES + 1) return OwnPdfShape.HANDOUT
        val all = facts.head + '\n' + facts.tail
        val abstractHead = hasHeading(facts.head, ABSTRACT_HEADINGS, allowsRunOn = true)
        // References are searched in head and tail together, since a short paper's reference list
        // can start within the first pages.
        val referencesTail = hasHeading(all, REFERENCE_HEADINGS, allowsRunOn = false)
        val doi = DOI.containsMatchIn(facts.head)
        val arXiv = ARXIV.containsMatchIn(facts.head)
        val paperEvidence = abstractHead && referencesTail
        // An arXiv identifier alone decides paper; a DOI needs one heading to back it, and without
        // either identifier both headings are needed.
        return if (arXiv || paperEvidence || (doi && (abstractHead || referencesTail))) {
            OwnPdfShape.PAPER
        } else {
            OwnPdfShape.HANDOUT
        }
    }

    /** Gather and decide. */
    suspend fun classify(document: OpenPdfDocument): OwnPdfShape = classify(facts(document))

    // === pure helpers =======================================================================

    /** A whole line equal to a heading, tolerating section numbering, colons and case. */
    fun hasHeading(text: String, headings: List<String>, allowsRunOn: Boolean): Boolean {
        for (raw in text.split('\n', '\r')) {
            val line = normalizedHeading(raw)
            // Lines longer than 400 characters are skipped as body text rather than headings.
            if (line.isEmpty() || line.length > 400) continue
            for (heading in headings) {
                if (line == heading) return true
                if (allowsRunOn && line.startsWith(heading)) {
                    // "Abstract We demonstrate..." written on its heading's line.
                    val next = line.getOrNull(heading.length) ?: continue
                    // A following letter means a longer word, so "abstracts" or "keywordsx" does
                    // not count, while "abstract." or "abstract we" does.
                    if (!next.isLetter()) return true
                }
            }
        }
        return false
    }

    fun normalizedHeading(line: String): String {
        var out = line.trim().lowercase()
        // Only the first numbering prefix is removed, so "1.2 references" becomes "references".
        SECTION_NUMBER.find(out)?.let { out = out.removeRange(it.range) }
        // Both ASCII and fullwidth colons are stripped, so "要旨：" matches its heading.
        out = out.trimEnd(':', '：', '.')
        return out.trim()
    }

    /** Characters text extraction produced from a page, whitespace, NUL and U+FFFE excluded. */
    internal fun visibleCharacters(text: String): Int =
        text.count { !it.isWhitespace() && it != '\uFFFE' && it != '\u0000' }

    /** Abstract and keyword headings, lowercase, in several languages. */
    val ABSTRACT_HEADINGS: List<String> = listOf(
        "abstract", "keywords", "key words",
        "要旨", "要 旨", "要約", "抄録", "キーワード",
        "摘要", "摘 要", "关键词", "關鍵詞",
        "초록",
        "zusammenfassung",
        "résumé",
        "resumen",
        "riassunto",
        "resumo",
        "аннотация",
        "özet",
        "samenvatting",
        "streszczenie",
        "sammanfattning",
        "sammendrag",
        "resumé",
        "abstrak",
        "सारांश",
        "ملخص",
    )

    val REFERENCE_HEADINGS: List<String> = listOf(
        "references", "reference", "references and notes", "references cited",
        "bibliography", "literature cited", "works cited",
        "参考文献", "引用文献", "文献",
        "參考文獻", "参 考 文 献",
        "참고문헌", "참고 문헌",
        "literatur", "literaturverzeichnis",
        "références", "bibliographie",
        "referencias", "bibliografía",
        "riferimenti bibliografici", "bibliografia",
        "referências",
        "список литературы", "литература",
        "kaynaklar", "kaynakça",
        "referenties", "literatuur",
        "referenser", "litteratur",
        "referanser",
        "daftar pustaka", "referensi",
        "संदर्भ",
        "المراجع",
    )

    /**
     * The word boundary stops a match inside longer numbers; the DOI must appear in the head text.
     */
    private val DOI = Regex("""\b10\.\d{4,9}/\S+""")
    private val ARXIV = Regex("arXiv:\\s?\\d{4}\\.\\d{4,5}", RegexOption.IGNORE_CASE)

    /** "§ 1.2 " / "12. " / "II. " prefixes a section head may carry. */
    private val SECTION_NUMBER = Regex("""^(§\s*)?(\d+(\.\d+)*\.?|[ivx]+\.)\s+""")
}
