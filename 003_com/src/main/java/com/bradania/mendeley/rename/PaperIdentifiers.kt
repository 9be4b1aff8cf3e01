package com.bradania.mendeley.rename

/** Identifiers found in a PDF (DOI, arXiv number, or a title guess). All fields optional. */
data class PaperIdentifiers(
    val doi: String? = null,
    val arxiv: String? = null,
    val titleGuess: String? = null,
    val source: Source? = null,
) {
    /**
     * rawValue is the string form of each source, kept apart from the enum constant names.
     */
    enum class Source(val rawValue: String) {
        LINK_ANNOTATION("linkAnnotation"),
        DOCUMENT_ATTRIBUTES("documentAttributes"),
        BODY_TEXT("bodyText"),
        FILENAME("filename"),
        TITLE_HEURISTIC("titleHeuristic"),
    }

    /**
     * A title guess alone does not count; only a DOI or arXiv id makes this true.
     */
    val hasIdentifier: Boolean get() = doi != null || arxiv != null

    /**
     * Ignores source, so a value with only a source set is still empty.
     */
    fun isEmpty(): Boolean = doi == null && arxiv == null && titleGuess == null
}
