package com.bradania.zotero.cite.styles

import com.bradania.mendeley.cite.styles.CiteLocator
import com.bradania.mendeley.cite.styles.FormattedReference
import com.bradania.mendeley.cite.styles.StyledText

/** Builds a quoted passage followed by its locator and citation; page ranges use en dashes. */
internal object CitationQuote {
    fun compose(
        text: String,
        locator: CiteLocator?,
        reference: FormattedReference?,
        style: CitationStyle,
    ): StyledText {
        val quoted = StyledText("“${text.trim()}”")
        // Without a reference, the raw locator text is appended as given, in parentheses.
        if (reference == null) return quoted + StyledText(locator?.let { " (${it.raw})" } ?: "")
        if (style.isNumeric) {
            var output = quoted
            // Numeric styles put the page locator after the quote and the full entry two line
            // breaks below.
            locator?.let { output += " (${pageLabel(it)})" }
            output += "\n\n"
            return output + reference.entry
        }
        val citation = CiteLocatorRule.apply(locator, reference.citation, style)
        return quoted + StyledText(" ") + citation
    }

    private fun pageLabel(locator: CiteLocator): String {
        val pages = locator.pages ?: return locator.raw
        // Example: plural pages "12-15" become "pp. 12–15"; without pages the raw locator is used.
        return (if (locator.isPlural) "pp. " else "p. ") + pages.replace("-", "–")
    }
}
