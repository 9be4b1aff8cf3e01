package com.bradania.desktop.cite

import com.bradania.desktop.reader.PageLabels
import com.bradania.desktop.reading.ReadingText
import com.bradania.mendeley.cite.styles.CitationQuote
import com.bradania.mendeley.cite.styles.CiteLocator

/**
 * A quoted span of text plus the page data needed to cite it. Every page property recomputes from
 * [labels] and [pages] on each read, so a copy with different labels cites differently.
 */
data class QuotedPassage(
    val text: String,
    /** The pages the text spans. */
    val pages: List<Int>,
    val labels: PageLabels = PageLabels.NONE,
    /** The highlight's key, set only when the passage came from one. */
    val annotationKey: String? = null,
) {
    /** The text with its page citation. */
    val withPage: String get() = ReadingText.citation(text, pages, labels)

    /** [withPage] as insertable parts, page included. */
    val withPageParts: CitationQuote.Parts
        get() = CitationQuote.withPage(text, labels.citation(pages))

    /** The passage's page as a citation locator, or null when it has none. */
    val locator: CiteLocator? get() = labels.citation(pages)?.let(CiteLocator::parse)

    /** The passage's page as the labels render it for a citation. */
    val pageCitation: String? get() = labels.citation(pages)
}
