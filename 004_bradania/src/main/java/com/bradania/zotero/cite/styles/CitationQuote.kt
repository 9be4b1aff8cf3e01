package com.bradania.zotero.cite.styles

import com.bradania.mendeley.cite.styles.CiteLocator
import com.bradania.mendeley.cite.styles.CitationQuote as SharedQuote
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

    /** [compose] as its lead, citation and tail, so a caller can place the citation apart. */
    fun composeParts(
        text: String,
        locator: CiteLocator?,
        reference: FormattedReference?,
        style: CitationStyle,
    ): SharedQuote.Parts {
        val quoted = StyledText("“${text.trim()}”")
        if (reference == null) return SharedQuote.withPage(text, locator?.raw)
        if (style.isNumeric) {
            // The full entry goes in the tail; without a locator the citation stays empty.
            val tail = StyledText("\n\n") + reference.entry
            return locator?.let { SharedQuote.Parts(quoted + " ", StyledText("(${pageLabel(it)})"), tail) }
                ?: SharedQuote.Parts(quoted, StyledText(), tail)
        }
        return SharedQuote.Parts(quoted + " ", CiteLocatorRule.apply(locator, reference.citation, style))
    }

    private fun pageLabel(locator: CiteLocator): String {
        val pages = locator.pages ?: return locator.raw
        // Example: plural pages "12-15" become "pp. 12–15"; without pages the raw locator is used.
        return (if (locator.isPlural) "pp. " else "p. ") + pages.replace("-", "–")
    }
}
