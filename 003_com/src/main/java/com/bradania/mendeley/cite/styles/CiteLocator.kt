/*
 * Holds a citation locator as its cleaned raw text plus an extracted page string when the text
 * looks like a page reference. The parse function tries a labelled page prefix first and then a
 * bare page pattern, and it keeps the raw text even when no pages are found.
 */
package com.bradania.mendeley.cite.styles

import kotlin.text.Regex
import kotlin.text.RegexOption

/**
 * The subject of a citation beyond the work itself. Preserving the original
 * input lets non-page references render without guessing their CSL locator
 * label.
 */
data class CiteLocator(
    val pages: String?,
    val raw: String,
) {
    /**
     * False whenever no pages were extracted.
     */
    val isPlural: Boolean
        get() = pages?.let(CiteText::isPlural) == true

    /**
     * Both hyphens and en dashes are rewritten, so "12–15" with delimiter "-" gives "12-15".
     */
    fun pages(delimiter: String): String? =
        pages?.replace("-", delimiter)?.replace("–", delimiter)

    companion object {
        // Prefixes the raw text with "pp. " or "p. " depending on CiteText.isPlural.
        fun ofPages(pages: String): CiteLocator = CiteLocator(
            pages = pages,
            raw = (if (CiteText.isPlural(pages)) "pp. " else "p. ") + pages,
        )

        fun parse(text: String?): CiteLocator? {
            val raw = CiteText.clean(text) ?: return null
            // For example, "pp. 12-15" matches the labelled pattern and yields "12-15", a bare
            // "12-15" matches the bare pattern, and "chapter 3" matches neither, so pages is null
            // but raw is kept.
            val match = labelled.find(raw)
            val pages = if (match != null) {
                CiteText.trim(match.groupValues[1])
            } else {
                raw.takeIf(bare::containsMatchIn)
            }
            return CiteLocator(pages = pages, raw = raw)
        }

        private val labelled = Regex(
            pattern = """^(?:pages?\b|pp?\.|pp?\b)\s*(\S.*)$""",
            option = RegexOption.IGNORE_CASE,
        )

        // Matches numbers with an optional prefix of up to three letters and an optional
        // one-letter suffix, joined by dashes, en dashes or commas. It also matches lowercase
        // roman numerals or a range of them, such as "S12-S15" or "iv–vii".
        private val bare = Regex(
            """^(?:(?:[A-Za-z]{1,3}-?)?[0-9]+[A-Za-z]?(?:\s*[-–,]\s*(?:[A-Za-z]{1,3}-?)?[0-9]+[A-Za-z]?)*|[ivxlcdm]+(?:\s*[-–]\s*[ivxlcdm]+)?)$"""
        )
    }
}
