package com.bradania.mendeley.cite.styles

/**
 * Composes a copied quote: the quoted text followed by a citation for it, as
 * [StyledText]. With no loaded reference it falls back to the raw locator; numeric
 * styles append the page label and then the bibliography entry.
 */
object CitationQuote {

    fun compose(
        text: String,
        locator: CiteLocator?,
        reference: FormattedReference?,
        style: CitationStyle,
    ): StyledText {
        val quoted = StyledText("“" + text.trim() + "”")
        // Without a loaded reference the raw locator text is the only citation available.
        if (reference == null) {
            val suffix = if (locator != null) " (" + locator.raw + ")" else ""
            return quoted + StyledText(suffix)
        }

        // Numeric styles have no author-date text to carry a locator, so the page goes after the
        // quote and the full entry follows.
        if (style.isNumeric) {
            var out = quoted
            if (locator != null) out = out + (" (" + pageLabel(locator) + ")")
            return out + "\n\n" + reference.entry
        }
        // Author-date styles take the locator inside the in-text citation itself.
        val citation = CiteLocatorRule.apply(locator, reference.citation, style)
        return quoted + StyledText(" ") + citation
    }

    /** `p. 5` / `pp. 5–8` from the locator's page span, falling back to its raw
     *  text when it has no pages. */
    private fun pageLabel(locator: CiteLocator): String {
        val pages = locator.pages
        return if (pages == null) {
            locator.raw
        } else {
            (if (locator.isPlural) "pp. " else "p. ") + pages.replace("-", "–")
        }
    }
}
