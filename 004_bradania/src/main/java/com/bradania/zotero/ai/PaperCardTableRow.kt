package com.bradania.zotero.ai

/**
 * One row of the paper-card table: a paper plus its card.
 */
data class PaperCardTableRow(
    val fileId: String,
    val documentId: String?,
    val groupId: String? = null,
    val title: String,
    val authors: List<String> = emptyList(),
    val year: Int? = null,
    val card: PaperCard,
    val kept: PaperCardSidecar.Paper? = null,
) {
    /**
     * A row without a document id falls back to its file id, so the id is never null.
     */
    val id: String get() = documentId ?: fileId

    /** Byline: first author (+ et al.) · year. */
    val meta: String?
        get() = buildList {
            authors.firstOrNull()?.let {
                // Two or more authors collapse to "First et al."; a single author is shown as is.
                add(if (authors.size > 1) "$it et al." else it)
            }
            year?.let { add(it.toString()) }
        }.takeIf { it.isNotEmpty() }?.joinToString(" · ")
}
