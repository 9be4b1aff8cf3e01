package com.bradania.mendeley.rename

/**
 * Link targets, document metadata and text extracted from a PDF.
 *
 * `firstPageRuns` keeps the first page's text split by font size rather than flattened to one
 * string.
 */
data class PaperPdfText(
    val linkUrls: List<String> = emptyList(),
    val title: String? = null,
    val subject: String? = null,
    val keywords: String? = null,
    val searchableText: String = "",
    val firstPageRuns: List<TextRun> = emptyList(),
) {
    /** A contiguous run of text sharing one font size, as reported by the text layer. */
    data class TextRun(val pointSize: Double, val text: String)
}
