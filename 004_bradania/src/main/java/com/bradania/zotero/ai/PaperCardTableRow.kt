/*
 * Pairs a paper's identifying details with its card for one table row, with an id that is never
 * null and a byline built from the first author and the year.
 */
package com.bradania.zotero.ai

/**
 * One row of the paper-card table: a paper plus its card.
 */
data class PaperCardTableRow(
    val cardKey: String,
    val documentId: String?,
    val groupId: String? = null,
    val title: String,
    val authors: List<String> = emptyList(),
    val year: Int? = null,
    val card: PaperCard,
    val paper: PaperCardSidecar.Paper? = null,
) {
    /**
     * A row without a document id falls back to its card key, so the id is never null.
     */
    val id: String get() = documentId ?: cardKey

    /** Byline: first author (+ et al.) · year. */
    val meta: String?
        get() = buildList {
            authors.firstOrNull()?.let {
                // Two or more authors collapse to "First et al."; a single author is shown as is.
                add(if (authors.size > 1) "$it et al." else it)
            }
            // With authors [Doe, Roe] and year 2020 the byline is "Doe et al. · 2020"; with
            // neither author nor year it is null.
            year?.let { add(it.toString()) }
        }.takeIf { it.isNotEmpty() }?.joinToString(" · ")
}
