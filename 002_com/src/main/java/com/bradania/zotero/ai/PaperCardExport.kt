package com.bradania.zotero.ai

import com.bradania.zotero.annotations.MarginStampNotes
import com.bradania.zotero.export.Csv
import com.bradania.zotero.export.Markdown
import com.bradania.mendeley.ai.PaperCardField
import com.bradania.mendeley.ai.PaperCardLabels
import com.bradania.mendeley.ai.PaperCardSentence

/** Renders paper cards as Markdown, HTML, table rows and CSV. */
object PaperCardExport {

    /** File names for the review table. */
    const val TABLE_FILE = "review-table.md"
    const val TABLE_CSV = "review-table.csv"

    const val CARDS_DIRECTORY = "cards"

    const val FOLDER_PREFIX = "BradaniaCards"

    /** One cell: every sentence with its page references appended inline —
     *  the data and its source in the same sentence (page-level grounding). */
    fun cell(
        sentences: List<PaperCardSentence>,
        paper: CardedPaper,
        labels: PaperCardLabels,
        markdown: Boolean
    ): String = sentences.joinToString(" ") { sentence ->
        val refs = pages(sentence, paper.card).map { page ->
            val text = labels.pageText(page)
            // Plain output (CSV, table rows) never gets links, so a cell stays readable outside
            // Markdown; Markdown falls back to the bare page text when the paper has no page link.
            val link = if (markdown) paper.zoteroPageLink(page) else null
            if (link != null) "[$text]($link)" else text
        }
        // A sentence with no resolvable pages is emitted bare, without an empty "()" suffix.
        if (refs.isEmpty()) sentence.text else "${sentence.text} (${refs.joinToString(", ")})"
    }

    /**
     * Passages that don't resolve to a card passage are dropped, and a page cited by several
     * passages of one sentence is listed once, in first-cited order.
     */
    fun pages(sentence: PaperCardSentence, card: PaperCard): List<Int> =
        sentence.passages.mapNotNull { card.passage(it)?.page }.distinct()

    /**
     * One paper's card as Markdown: title, authors and year, a section per
     * field (sentences with clickable page links where available, "—" when
     * empty), the quoted passages, and a provenance line naming the model.
     */
    fun cardMarkdown(paper: CardedPaper, labels: PaperCardLabels): String = buildString {
        append(Markdown.heading(1, paper.title))
        val meta = buildList {
            if (paper.authors.isNotEmpty()) add(paper.authors.joinToString(", "))
            paper.year?.let { add(it.toString()) }
        }
        if (meta.isNotEmpty()) append(meta.joinToString(" · ")).append("\n\n")
        for (field in PaperCardField.entries) {
            append(Markdown.heading(2, labels.name(field)))
            val body = cell(paper.card.sentences(field), paper, labels, markdown = true)
            // An empty field still gets its heading, with "—" as the body, so every card shows the
            // same sections in the same order.
            append(body.ifEmpty { "—" }).append("\n\n")
        }
        val cited = paper.card.quotedPassages
        if (cited.isNotEmpty()) {
            append(Markdown.heading(2, labels.passages))
            cited.forEach { passage ->
                val ref = labels.pageText(passage.page)
                val link = paper.zoteroPageLink(passage.page)
                val cite = if (link != null) "[$ref]($link)" else ref
                append("> [P").append(passage.number).append("] ").append(cite)
                    .append(" — ").append(passage.text).append("\n\n")
            }
        }
        append("*").append(labels.provenanceText(paper.card.modelID)).append("*\n")
    }

    /**
     * The collection index as a Markdown table: one numbered row per paper
     * with a cell per field and a link to the paper's card, followed by the
     * provenance line and a list of the papers that failed.
     */
    fun tableMarkdown(
        papers: List<CardedPaper>,
        failedTitles: List<String> = emptyList(),
        labels: PaperCardLabels
    ): String {
        val headers = listOf("#", labels.paper, labels.year) +
            PaperCardField.entries.map { labels.name(it) } + labels.card
        val rows = papers.mapIndexed { index, paper ->
            val number = (index + 1).toString()
            // A missing year becomes an empty cell, so every row keeps the same column count as
            // the headers.
            val base = listOf(number, paper.title, paper.year?.toString().orEmpty()) +
                PaperCardField.entries.map { cell(paper.card.sentences(it), paper, labels, markdown = true) }
            base + Markdown.linkTo(labels.card, paper.file)
        }
        return buildString {
            append(Markdown.heading(1, labels.indexTitle))
            append(Markdown.table(headers, rows))
            // The provenance line takes the model from the first paper only; an empty paper list
            // writes no provenance line at all.
            papers.firstOrNull()?.card?.modelID?.let {
                append("\n*").append(labels.provenanceText(it)).append("*\n")
            }
            if (failedTitles.isNotEmpty()) {
                append("\n").append(Markdown.heading(2, labels.failed))
                append(Markdown.list(failedTitles))
            }
        }
    }

    /**
     * The same table as plain rows (header first): title, authors, year,
     * one plain-text cell per field, and the card's file name.
     */
    fun tableRows(papers: List<CardedPaper>, labels: PaperCardLabels): List<List<String>> {
        // Unlike the Markdown table, these rows carry no "#" column but add authors, and the last
        // column is the bare file name rather than a link.
        val headers = listOf(labels.paper, labels.authors, labels.year) +
            PaperCardField.entries.map { labels.name(it) } + labels.card
        val rows = papers.map { paper ->
            listOf(
                paper.title,
                paper.authors.joinToString(", "),
                paper.year?.toString().orEmpty()
            ) + PaperCardField.entries.map {
                cell(paper.card.sentences(it), paper, labels, markdown = false)
            } + paper.file
        }
        // The header row is always present, so an empty paper list still yields one row.
        return listOf(headers) + rows
    }

    /** The table rows as CSV bytes. */
    fun tableCsv(papers: List<CardedPaper>, labels: PaperCardLabels): ByteArray =
        Csv.bytes(tableRows(papers, labels))

    /** The applied sort (newest first, then by title). */
    fun sorted(papers: List<CardedPaper>): List<CardedPaper> =
        papers.sortedWith(compareByDescending<CardedPaper> { it.year ?: Int.MIN_VALUE }
            .thenBy { it.title.lowercase() })

    /** The card as note HTML — the same sections, sentences with clickable
     *  per-page refs, quoted passages and provenance as the Markdown card. */
    fun html(paper: CardedPaper, title: String, labels: PaperCardLabels): String = buildString {
        // The title is passed in rather than read from the paper, and, like every other label or
        // text in this note, is escaped before insertion.
        append("<div data-schema-version=\"9\"><h1>").append(htmlEsc(title)).append("</h1>\n")
        for (field in PaperCardField.entries) {
            append("<h2>").append(htmlEsc(labels.name(field))).append("</h2>\n")
            val sentences = paper.card.sentences(field)
            // An empty field gets a "—" paragraph and skips the join below, which would otherwise
            // produce an empty paragraph.
            if (sentences.isEmpty()) {
                append("<p>—</p>\n")
                continue
            }
            val body = sentences.joinToString(" ") { sentence ->
                val refs = pages(sentence, paper.card).joinToString(", ") { page ->
                    htmlRef(labels, paper, page)
                }
                if (refs.isEmpty()) htmlEsc(sentence.text) else "${htmlEsc(sentence.text)} ($refs)"
            }
            append("<p>").append(body).append("</p>\n")
        }
        val cited = paper.card.quotedPassages
        if (cited.isNotEmpty()) {
            append("<h2>").append(htmlEsc(labels.passages)).append("</h2>\n")
            cited.forEach { passage ->
                append("<blockquote><p>[P").append(passage.number).append("] ")
                    .append(htmlRef(labels, paper, passage.page)).append(" — ")
                    .append(htmlEsc(passage.text)).append("</p></blockquote>\n")
            }
        }
        append("<p><em>").append(htmlEsc(labels.provenanceText(paper.card.modelID)))
            .append("</em></p>\n</div>")
    }

    /**
     * All HTML escaping goes through this one helper so the note and its references escape the
     * same way.
     */
    private fun htmlEsc(s: String): String = MarginStampNotes.escapeHtml(s)

    private fun htmlRef(labels: PaperCardLabels, paper: CardedPaper, page: Int): String {
        val ref = htmlEsc(labels.pageText(page))
        val link = paper.zoteroPageLink(page)
        // The link is escaped too, since it sits inside a double-quoted attribute; the visible
        // text is escaped once, above, and not again here.
        return if (link != null) "<a href=\"${htmlEsc(link)}\">$ref</a>" else ref
    }
}
