package com.bradania.desktop.workspace

/**
 * Bibliographic details of a catalogued paper. Any field may be absent.
 */
data class PaperMetadata(
    val authors: List<String>,
    val year: Int?,
    val source: String?,
    val doi: String?,
    val arxiv: String?,
    /** The families this entry is classified under. */
    val families: List<String> = emptyList(),
    /** The authors as the library displays them. */
    val displayAuthors: List<String> = emptyList(),
    /** The library's citation key, where it has one. */
    val citationKey: String? = null,
)
