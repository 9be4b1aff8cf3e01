package com.bradania.mendeley.cite.styles

/**
 * Builds the inserted "quote + citation" block.
 *
 * Without a reference the quote gets an optional parenthesized page. Numeric styles put the
 * page in parentheses after the quote and append the bibliography entry after a blank line.
 * Other styles follow the quote with the citation produced by [CiteLocatorRule].
 */
object CitationQuote {

    /** The quote split into its lead, the citation and an optional trailing part. */
    data class Parts(
        val lead: StyledText,
        val citation: StyledText,
        val tail: StyledText = StyledText(),
    ) {
        val text: StyledText get() = lead + citation + tail
    }

    /** The whole block as a single [StyledText] (lead + citation + tail). */
    fun compose(text: String, locator: CiteLocator?, reference: FormattedReference?, style: CitationStyle): StyledText =
        composeParts(text, locator, reference, style).text

    fun composeParts(
        text: String,
        locator: CiteLocator?,
        reference: FormattedReference?,
        style: CitationStyle,
    ): Parts {
        val quote = StyledText("\u201C${text.trim()}\u201D")
        // With no reference the style is never consulted, and the untrimmed text is passed on;
        // withPage trims it again.
        if (reference == null) return withPage(text, locator?.raw)
        if (style.isNumeric) {
            // The bibliography entry follows after a blank line; without a locator the
            // citation part stays empty.
            val tail = StyledText("\n\n") + reference.entry
            // Only numeric styles with a locator get the space and parenthesized page; without one
            // the quote is followed directly by the blank line and entry.
            return locator?.let { Parts(quote + " ", StyledText("(${pageLabel(it)})"), tail) }
                ?: Parts(quote, StyledText(), tail)
        }
        val lead = quote + " "
        // Non-numeric styles never get a tail.
        val cit = CiteLocatorRule.apply(locator, reference.citation, style)
        return Parts(lead, cit)
    }

    /** Quote with an optional parenthesized page; without a page the quote has no trailing space. */
    fun withPage(text: String, page: String?): Parts {
        val quote = StyledText("\u201C${text.trim()}\u201D")
        // Null and empty pages are treated alike, leaving an empty citation.
        if (page.isNullOrEmpty()) return Parts(quote, StyledText())
        return Parts(quote + " ", StyledText("($page)"))
    }

    private fun pageLabel(locator: CiteLocator): String {
        val pages = locator.pages ?: return locator.raw
        val p = if (locator.isPlural) "pp." else "p."
        // Hyphens become en dashes, so "12-15" with isPlural gives "pp. 12–15"; without parsed
        // pages the raw locator is used as written.
        return "$p ${pages.replace("-", "\u2013")}"
    }
}
