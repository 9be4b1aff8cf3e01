package com.bradania.zotero.ai

import com.bradania.zotero.ai.CardedPaper
import com.bradania.mendeley.ai.PaperCardField
import com.bradania.mendeley.ai.PaperCardLabels
import com.bradania.mendeley.ai.PaperCardSentence
import com.bradania.zotero.sync.SyncCatalog
import com.bradania.zotero.zotero.ZoteroClient
import java.io.File

/** Table layout of paper cards: one row per paper, one column per field. */
object PaperCardTable {
    /** Minimum width at which the table layout is shown. */
    const val TABLE_MIN_WIDTH = 640
    /**
     * Width is given to this column first; whatever remains is split across the field columns.
     */
    const val PAPER_COLUMN = 200
    /**
     * Lower bound per field, so narrow widths overflow rather than squeeze. With width 1000 and 4
     * fields, (1000 - 200) / 4 = 200, so 240 is used.
     */
    const val FIELD_COLUMN = 240

    /** Non-breaking space that keeps page labels from wrapping. */
    private const val NO_BREAK = '\u00a0'

    /** Whether the width is enough for the table layout. */
    fun showsTable(width: Int): Boolean = width >= TABLE_MIN_WIDTH

    /** Width left beside the paper column, shared equally by the fields, never below [FIELD_COLUMN]. */
    fun fieldWidth(width: Int): Int =
        maxOf(FIELD_COLUMN, (width - PAPER_COLUMN) / PaperCardField.entries.size)

    /** A document's paper; existing PDFs are preferred, then the most recently modified one. */
    fun paper(
        doc: ZoteroClient.RemoteDocument,
        attachments: List<String>,
        pdfOf: (String) -> File,
    ): PaperCardSidecar.Paper {
        // Catalog attachments take over entirely when any exist; the document's own fileId is only
        // the fallback, and with neither the list is empty.
        val candidates = attachments.ifEmpty { listOfNotNull(doc.fileId) }
        val pdf = candidates.map { pdfOf(it) }
            .maxWithOrNull(compareBy({ it.isFile }, { it.lastModified() }))
        return PaperCardSidecar.Paper(
            documentId = doc.id,
            pdf = pdf,
            title = doc.title.ifBlank { pdf?.nameWithoutExtension ?: doc.id },
            authors = doc.authorNames.ifEmpty {
                // Used only when authorNames is empty; blank pieces are dropped, so an empty
                // authors string yields no names.
                doc.authors.split("; ").filter { it.isNotBlank() }
            },
            year = doc.year,
            groupId = doc.groupId,
        )
    }

    /** Papers for the documents, with attachments taken from the sync catalog entries. */
    fun papers(
        documents: List<ZoteroClient.RemoteDocument>,
        entries: List<SyncCatalog.Entry>,
        pdfOf: (String) -> File,
    ): List<PaperCardSidecar.Paper> {
        // Several catalog entries may share one document, so each document collects every fileId
        // listed for it.
        val attachments = entries.groupBy({ it.documentId }, { it.fileId })
        return documents.map { document ->
            paper(document, attachments[document.id].orEmpty(), pdfOf)
        }
    }

    /** Number of distinct cards the shelf holds for these papers. */
    fun count(papers: List<PaperCardSidecar.Paper>, shelf: PaperCardShelf): Int =
        papers.filter { shelf.has(it) }.distinctBy { it.cardKey }.size

    /** Table rows for papers that keep a card and have one on the shelf. */
    fun rows(
        papers: List<PaperCardSidecar.Paper>,
        shelf: PaperCardShelf,
    ): List<PaperCardTableRow> = ordered(
        papers
            .filter { it.keepsCard }
            .distinctBy { it.cardKey }
            .mapNotNull { paper ->
                val stored = shelf.card(paper) ?: return@mapNotNull null
                // Only the first paper per cardKey reaches here, so two documents sharing a card
                // give one row.
                PaperCardTableRow(
                    cardKey = paper.cardKey,
                    documentId = paper.documentId,
                    groupId = paper.groupId,
                    title = paper.title,
                    authors = paper.authors,
                    year = paper.year,
                    card = stored.card,
                    paper = paper,
                )
            },
    )

    /** Table rows for a finished batch of carded papers. */
    fun rows(batch: List<Pair<CardedPaper, File>>): List<PaperCardTableRow> = ordered(
        batch
            .map { (paper, pdf) ->
                val documentId = paper.documentId
                // In a batch row the cardKey is the file id, and duplicates are kept rather than
                // merged.
                PaperCardTableRow(
                    cardKey = paper.fileId,
                    documentId = documentId,
                    groupId = paper.groupId,
                    title = paper.title,
                    authors = paper.authors,
                    year = paper.year,
                    card = paper.card,
                    paper = documentId
                        ?.takeIf { PaperCardSidecar.keepsCard(it, paper.isSample) }
                        ?.let {
                            // A Paper is attached only when there is a documentId and keepsCard
                            // allows it; otherwise the row has no paper.
                            PaperCardSidecar.Paper(
                                documentId = it,
                                pdf = pdf,
                                title = paper.title,
                                authors = paper.authors,
                                year = paper.year,
                                isSample = paper.isSample,
                                groupId = paper.groupId,
                            )
                        },
                )
            },
    )

    /** Newest first, undated rows last, then by title. */
    fun ordered(rows: List<PaperCardTableRow>): List<PaperCardTableRow> = rows.sortedWith(
        compareByDescending<PaperCardTableRow> { it.year ?: Int.MIN_VALUE }
            .thenBy { it.title.lowercase() },
    )

    /**
     * The page and quote of one card passage, used as a place to jump to.
     */
    data class Target(val page: Int, val quote: String)

    /** The first of the sentence's passages the card has, as a page and quote. */
    fun target(sentence: PaperCardSentence, card: PaperCard): Target? = sentence.passages
        .firstNotNullOfOrNull { card.passage(it) }
        ?.let { Target(it.page, it.text) }

    /** Page labels with non-breaking spaces, joined by commas; null when no pages resolve. */
    fun pagesText(
        sentence: PaperCardSentence,
        card: PaperCard,
        labels: PaperCardLabels,
    ): String? {
        // Returns null instead of an empty string so callers can hide the label.
        val pages = PaperCardExport.pages(sentence, card)
        if (pages.isEmpty()) return null
        // Only plain spaces are replaced, so a label like "p. 12" stays on one line while the
        // comma separators can still wrap.
        return pages.joinToString(", ") { labels.pageText(it).replace(' ', NO_BREAK) }
    }

    /** The entry is shown when the model is offered or any card exists. */
    fun entryShown(modelOffered: Boolean, hasAnyCard: Boolean): Boolean =
        modelOffered || hasAnyCard
}
