package com.bradania.mendeley.cite.styles

/** Formats a parsed [CiteLocator] into a citation style's in-text form. */
internal object CiteLocatorRule {
    fun apply(locator: CiteLocator?, citation: StyledText, style: CitationStyle): StyledText {
        // A missing locator or an empty citation leaves the citation unchanged.
        if (locator == null || citation.isEmpty()) return citation
        return when (style) {
            CitationStyle.APA, CitationStyle.HARVARD, CitationStyle.IEEE, CitationStyle.VANCOUVER ->
                insertBeforeClose(citation, ", " + (locator.pages?.labelled(locator) ?: locator.raw))
            CitationStyle.CHICAGO_AUTHOR_DATE ->
                insertBeforeClose(citation, ", " + (locator.pages("–") ?: locator.raw))
            CitationStyle.MLA -> {
                val pages = locator.pages("–")
                if (pages != null) insertBeforeClose(citation, " $pages")   // "(Doe 885)"
                else insertBeforeClose(citation, ", ${locator.raw}")        // "(Doe, vol. 2)"
            }
            // Nature puts the locator after the citation in its own parentheses instead of inside
            // the bracket.
            CitationStyle.NATURE -> citation + StyledText(" (${locator.pages?.labelled(locator) ?: locator.raw})")
            CitationStyle.GBT7714 ->
                citation + StyledText(locator.pages("-") ?: locator.raw, isPageRun = true)
        }
    }

    /**
     * The plural flag picks "pp." or "p." and every hyphen becomes an en dash, so "12-15" gives
     * "pp. 12–15".
     */
    private fun String.labelled(locator: CiteLocator): String =
        if (locator.isPlural) "pp. ${replace("-", "–")}" else "p. ${replace("-", "–")}"

    /**
     * Insert [add] before the last closing bracket/parenthesis of the citation's
     * last non-blank run; otherwise append it at the end.
     */
    private fun insertBeforeClose(citation: StyledText, add: String): StyledText {
        val runs = citation.runs
        for (i in runs.indices.reversed()) {
            val run = runs[i]
            val text = run.text
            // Only the last ')' or ']' in the run counts, so "(Doe (ed.) 2020)" gets the locator
            // before its outer close.
            val close = text.indexOfLast { it == ')' || it == ']' }
            if (close >= 0) {
                val before = text.substring(0, close)
                val after = text.substring(close)
                // Anything other than whitespace after the last close means the bracket is not the
                // citation's end, so the locator is appended instead of inserted.
                if (CiteText.trim(text.substring(close + 1)).isNotEmpty()) break // text follows the close — append at end
                val out = ArrayList<StyledText.Run>(runs.subList(0, i))
                if (before.isNotEmpty()) out.add(run.copy(text = before))
                out.add(StyledText.Run(add))
                out.add(run.copy(text = after))
                out.addAll(runs.subList(i + 1, runs.size))
                return StyledText(out)
            }
            // The scan walks back only through blank trailing runs; the first run holding text
            // without a close stops it.
            if (CiteText.trim(text).isNotEmpty()) break // hit content without a close — append at end
        }
        return StyledText(runs + StyledText.Run(add)) // no close found — append at end
    }
}
