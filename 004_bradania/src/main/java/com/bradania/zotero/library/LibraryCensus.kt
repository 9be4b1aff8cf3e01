package com.bradania.zotero.library

/**
 * A read-only count of the parts of the Zotero library.
 *
 * The sync pipeline imports papers, so everything else in a library has to be
 * *accounted for* rather than imported. The difference between what the library
 * holds and what sync imports is what [expectedPapers] writes down.
 *
 * Each field is `null` until the census managed to read it, so an absent number
 * means "unknown", never zero.
 */
data class LibraryCensus(
    /** Top-level items, attachments included. */
    val topLevelItems: Int? = null,
    /** Top-level notes. These are not papers in the catalogue. */
    val standaloneNotes: Int? = null,
    /** Top-level attachments (standalone PDFs and loose files alike). */
    val standaloneAttachments: Int? = null,
    val collections: Int? = null,
    /** Trashed collections. */
    val trashedCollections: Int? = null,
    /** Trashed top-level items. */
    val trashedItems: Int? = null,
) {
    /**
     * The number of papers a fully-synced catalogue should hold, given how many
     * of the standalone attachments are PDFs ([standalonePdfs]).
     *
     * Top-level papers are `items − notes − attachments`, except that standalone
     * PDF attachments count as papers, so only the non-PDF attachments are
     * subtracted. Neither difference goes below zero.
     *
     * Returns null until every ingredient is known.
     */
    fun expectedPapers(standalonePdfs: Int): Int? {
        // Any unknown ingredient makes the whole answer unknown, so a missing count is never
        // treated as zero.
        val items = topLevelItems ?: return null
        val notes = standaloneNotes ?: return null
        val attachments = standaloneAttachments ?: return null
        // Clamped so a PDF count larger than the attachment count cannot add papers back through a
        // negative subtraction.
        val nonPdfAttachments = maxOf(0, attachments - standalonePdfs)
        // Example: 100 items, 10 notes, 15 attachments of which 12 are PDFs gives 3 non-PDF
        // attachments and 100 − 10 − 3 = 87 papers.
        return maxOf(0, items - notes - nonPdfAttachments)
    }
}
