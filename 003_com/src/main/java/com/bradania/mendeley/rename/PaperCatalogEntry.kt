/*
 * Holds one catalog record and turns it into PaperMetadata, reducing author display names to
 * family names.
 */
package com.bradania.mendeley.rename

data class PaperCatalogEntry(
    val title: String,
    val authors: List<String> = emptyList(),
    val year: Int? = null,
    val doi: String? = null,
    val arxiv: String? = null,
) {
    /**
     * Recomputed on each read.
     */
    val metadata: PaperMetadata
        get() = PaperMetadata(
            PaperAuthorName.familyNames(authors),
            year,
            title.nullIfBlank(),
            null,
            doi,
        )
}
