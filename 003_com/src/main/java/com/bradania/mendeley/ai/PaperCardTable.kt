package com.bradania.mendeley.ai

import com.bradania.mendeley.mendeley.MendeleyClient
import com.bradania.mendeley.sync.SyncCatalog
import java.io.File

/**
 * Pure, framework-free rules for the paper-card table: when the table may
 * show, how its columns size, how library documents and batch results
 * become rows, row ordering, passage targets and page labels.
 */
object PaperCardTable {
    /** Below this viewport width the table may not show. */
    const val TABLE_MIN_WIDTH = 640

    /** Width reserved for the Paper column. */
    const val PAPER_COLUMN = 200

    /** Minimum width for each field column. */
    const val FIELD_COLUMN = 240

    /** No-break space that keeps a page label on one line. */
    private const val NO_BREAK = '\u00A0'

    /** May the column table show on this viewport at all? */
    fun showsTable(width: Int): Boolean = width >= TABLE_MIN_WIDTH

    /** Field-column width: the width left after the Paper column, shared
     *  equally across the fields, floored at [FIELD_COLUMN]. */
    fun fieldWidth(width: Int): Int =
        maxOf(FIELD_COLUMN, (width - PAPER_COLUMN) / PaperCardField.entries.size)

    /** One library document as a sidecar paper. The freshest attached file
     *  (existing files first, then by modification time) supplies the PDF
     *  and the filehash; a blank title falls back to the PDF name, else the
     *  document id. */
    fun paper(
        doc: MendeleyClient.RemoteDocument,
        files: List<SyncCatalog.Entry>,
        groupId: String?,
        pdfOf: (String) -> File,
    ): PaperCardSidecar.Paper {
        // Booleans sort false before true, so any existing file outranks every missing one, and
        // modification time only decides among files of equal existence. With no entries the
        // result is null, leaving both pdf and filehash null.
        val entry = files
            .map { it to pdfOf(it.fileId) }
            .maxWithOrNull(compareBy({ it.second.isFile }, { it.second.lastModified() }))
        // When none of the files exists, this is still the newest missing file rather than null.
        // Callers cannot assume the path exists.
        val pdf = entry?.second
        return PaperCardSidecar.Paper(
            documentId = doc.id,
            pdf = pdf,
            title = doc.title.ifBlank { pdf?.nameWithoutExtension ?: doc.id },
            // Structured author names first; the catalog's comma-joined
            // string only when there are none.
            authors = doc.authorNames
                .ifEmpty { doc.authors.split(", ").filter(String::isNotBlank) },
            year = doc.year,
            contentSha1 = entry?.first?.filehash
                ?.takeIf(String::isNotBlank),
            groupId = groupId,
        )
    }

    /** Every document as a shaped paper, each with its own catalog entries. */
    fun papers(
        documents: List<MendeleyClient.RemoteDocument>,
        entries: List<SyncCatalog.Entry>,
        groupId: String?,
        pdfOf: (String) -> File,
    ): List<PaperCardSidecar.Paper> {
        // Grouping keeps each document's entries in catalog order. Entries whose document id
        // matches no listed document are simply never used.
        val byDoc = entries.groupBy { it.documentId }
        // Output follows the order of documents, one paper per document, duplicates included. A
        // document with no catalog entries still yields a paper, with no PDF, no filehash and its
        // title falling back to the document id when blank.
        return documents.map { doc ->
            paper(doc, byDoc[doc.id].orEmpty(), groupId, pdfOf)
        }
    }

    /** How many distinct documents [shelf] has among [papers]. */
    fun count(papers: List<PaperCardSidecar.Paper>, shelf: PaperCardShelf): Int =
        papers
            .filter(shelf::has)
            .distinctBy { it.documentId }
            .count()

    /** Papers that keep a card, one per document, as rows for those whose
     *  card the shelf holds; sorted by [ordered]. */
    fun rows(
        papers: List<PaperCardSidecar.Paper>,
        shelf: PaperCardShelf,
    ): List<PaperCardTableRow> = papers
        .filter(PaperCardSidecar.Paper::keepsCard)
        .distinctBy(PaperCardSidecar.Paper::documentId)
        .mapNotNull { paper ->
            val card = shelf.card(paper) ?: return@mapNotNull null
            // A paper without a PDF gets an empty id. Unlike batch rows, these rows are
            // deduplicated by document rather than by id, so several such rows can share that
            // empty id. The suffix removal is case-sensitive, so a name ending in ".PDF" keeps its
            // extension.
            PaperCardTableRow(
                fileId = paper.pdf?.name?.removeSuffix(".pdf") ?: "",
                documentId = paper.documentId,
                groupId = paper.groupId,
                title = paper.title,
                authors = paper.authors,
                year = paper.year,
                card = card.card,
                kept = paper,
            )
        }
        .let { ordered(it) }

    /** Captured batch results as table rows. A row carries a sidecar paper
     *  only when its document keeps a card. */
    fun rows(batch: List<PaperCardBatchPaper>): List<PaperCardTableRow> =
        batch
            .map { (captured, pdf, filehash) ->
                PaperCardTableRow(
                    fileId = captured.fileId,
                    documentId = captured.documentId,
                    groupId = captured.groupId,
                    title = captured.title,
                    authors = captured.authors,
                    year = captured.year,
                    card = captured.card,
                    kept = captured.documentId
                        ?.takeIf { id -> PaperCardSidecar.keepsCard(id, captured.isSample) }
                        ?.let { id ->
                            PaperCardSidecar.Paper(
                                documentId = id,
                                pdf = pdf,
                                title = captured.title,
                                authors = captured.authors,
                                year = captured.year,
                                contentSha1 = filehash?.takeIf(String::isNotBlank),
                                isSample = captured.isSample,
                                groupId = captured.groupId,
                            )
                        },
                )
            }
            // One row per file id.
            .distinctBy(PaperCardTableRow::id)
            .let { ordered(it) }

    /** Newest year first, rows without a year last, case-insensitive by
     *  title within a year. */
    fun ordered(rows: List<PaperCardTableRow>): List<PaperCardTableRow> =
        rows.sortedWith(
            compareByDescending<PaperCardTableRow> { it.year ?: Int.MIN_VALUE }
                .thenBy { it.title.lowercase() },
        )

    /** A passage's page and quoted text. */
    data class Target(val page: Int, val quote: String)

    /** The first of [sentence]'s passages that [card] resolves. Null when
     *  none resolves. */
    fun target(sentence: PaperCardSentence, card: PaperCard): Target? =
        sentence.passages
            .firstNotNullOfOrNull { card.passage(it)?.let { p -> Target(p.page, p.text) } }

    /** A card fact's page labels joined by ", ", or null without a page.
     *  Spaces inside each label become no-break spaces so a label never
     *  wraps. */
    fun pagesText(sentence: PaperCardSentence, card: PaperCard, labels: PaperCardLabels): String? =
        PaperCardExport.pages(sentence, card)
            .takeIf(List<Int>::isNotEmpty)
            ?.joinToString(", ") { labels.pageText(it).replace(' ', NO_BREAK) }

    /** The entry shows once a model is offered or any card exists. */
    fun entryShown(modelOffered: Boolean, hasAnyCard: Boolean): Boolean = modelOffered || hasAnyCard
}
