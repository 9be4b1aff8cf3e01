package com.bradania.mendeley.ai

import com.bradania.mendeley.export.Csv
import com.bradania.mendeley.export.Markdown
import java.util.Locale

/**
 * Rendering of [PaperCard]s for export.
 *
 * Each sentence travels with the page citations of its evidence
 * ("(p. 14, 15)"), and verbatim passages stay verbatim. All texts are
 * localized via [PaperCardLabels].
 */
object PaperCardExport {

    /**
     * Name of the combined comparison table inside a batch export folder.
     * Markdown and CSV files share the name and differ only in extension.
     */
    const val TABLE_FILE = "review-table.md"
    /**
     * Must stay equal to TABLE_FILE apart from the extension.
     */
    const val TABLE_CSV = "review-table.csv"

    /** Subfolder where per-paper card files live inside a batch export folder. */
    const val CARDS_DIRECTORY = "cards"

    /** Prefix of the folder name created at export time. */
    const val FOLDER_PREFIX = "BradaniaCards"

    /**
     * One sentence as it lands in a table cell or card: text, then page
     * citations of its evidence ("(p. 2, 4)"). Sentences without resolvable
     * pages keep their bare text.
     */
    fun cell(sentences: List<PaperCardSentence>, paper: CardedPaper, labels: PaperCardLabels): String =
        sentences.joinToString(" ") { sentence ->
            val refs = pages(sentence, paper.card).map(labels::pageText)
            // With no resolvable pages the text stays bare, so a sentence whose passage ids are
            // all unknown gets no empty "()" suffix.
            if (refs.isEmpty()) sentence.text
            else "${sentence.text} (${refs.joinToString(", ")})"
        }

    /** Distinct pages of a sentence's cited passages, in first-use order. */
    fun pages(sentence: PaperCardSentence, card: PaperCard): List<Int> =
        sentence.passages.mapNotNull { id -> card.passage(id)?.page }.distinct()

    // MARK: Per-paper card file (one row of the comparison table)

    fun cardMarkdown(paper: CardedPaper, labels: PaperCardLabels): String = buildString {
        append(Markdown.heading(1, paper.title))
        val meta = buildList {
            if (paper.authors.isNotEmpty()) add(paper.authors.joinToString(", "))
            paper.year?.let { add(it.toString()) }
        }
        // Authors and year are joined on one line; when both are absent the line and its blank
        // line are skipped.
        if (meta.isNotEmpty()) append(meta.joinToString(" · ")).append("\n\n")

        for (field in PaperCardField.entries) {
            append(Markdown.heading(2, labels.name(field)))
            // Every field gets a heading even when empty; the dash keeps the section from reading
            // as missing.
            append(cell(paper.card.sentences(field), paper, labels).ifEmpty { "—" })
            append("\n\n")
        }

        // Verbatim passages the answers cite.
        val cited = paper.card.citedPassages
        if (cited.isNotEmpty()) {
            append(Markdown.heading(2, labels.passages))
            for (passage in cited) {
                append("> [P").append(passage.number).append("] ")
                    .append(labels.pageText(passage.page)).append(" — ")
                    .append(passage.text).append("\n\n")
            }
        }

        append("*").append(labels.provenanceText(paper.card.modelID)).append("*\n")
    }

    // MARK: Comparison table

    /** Markdown table: one row per paper, in the given order. */
    fun tableMarkdown(
        papers: List<CardedPaper>,
        failedTitles: List<String> = emptyList(),
        labels: PaperCardLabels,
    ): String = buildString {
        append(Markdown.heading(1, labels.indexTitle))
        val header = listOf("#", labels.paper, labels.year) +
            PaperCardField.entries.map(labels::name) +
            listOf(labels.card)
        // Row numbers are 1-based positions in the given list, so callers wanting a stable order
        // pass the list through sorted first.
        val rows = papers.mapIndexed { index, paper ->
            listOf(
                (index + 1).toString(),
                paper.title,
                paper.year?.toString().orEmpty(),
            ) + PaperCardField.entries.map { cell(paper.card.sentences(it), paper, labels) } +
                Markdown.linkTo(labels.card, paper.file)
        }
        append(Markdown.table(header, rows))

        // Provenance comes from the first paper only, so with no papers the line is omitted; other
        // papers' models are not checked.
        papers.firstOrNull()?.card?.modelID?.let { model ->
            append("\n*").append(labels.provenanceText(model)).append("*\n")
        }
        // Titles that failed are listed after the table so they are not silently dropped from the
        // export.
        if (failedTitles.isNotEmpty()) {
            append("\n").append(Markdown.heading(2, labels.failed))
            append(Markdown.list(failedTitles))
        }
    }

    /**
     * The same comparison table as a grid of cells for CSV: a header row,
     * then one row per paper, ending with the card's file path.
     */
    fun tableRows(papers: List<CardedPaper>, labels: PaperCardLabels): List<List<String>> {
        val header = listOf(labels.paper, labels.authors, labels.year) +
            PaperCardField.entries.map(labels::name) +
            listOf(labels.card)
        // Unlike the Markdown table, the CSV grid has an authors column and no row number, so the
        // two headers differ in length.
        return listOf(header) + papers.map { paper ->
            listOf(paper.title, paper.authors.joinToString(", "), paper.year?.toString().orEmpty()) +
                PaperCardField.entries.map { cell(paper.card.sentences(it), paper, labels) } +
                // Plain file path instead of a Markdown link.
                paper.file
        }
    }

    fun tableCsv(papers: List<CardedPaper>, labels: PaperCardLabels): ByteArray =
        Csv.bytes(tableRows(papers, labels))

    /** Deterministic row order: newest first, then title. */
    fun sorted(papers: List<CardedPaper>): List<CardedPaper> =
        papers.sortedWith(
            compareByDescending<CardedPaper> { it.year ?: Int.MIN_VALUE }
                .thenBy { it.title.lowercase(Locale.ROOT) },
        )
}
