/*
 * Describes each built-in style: its Zotero style id, display label, sample citation, whether it
 * is numeric, and its locale; stored ids are resolved back through fromId.
 */
package com.bradania.zotero.cite.styles

/** Closed local style catalog. */
enum class CitationStyle(val id: String) {
    APA("apa"),
    CHICAGO_AUTHOR_DATE("chicago-author-date"),
    HARVARD("harvard-cite-them-right"),
    MLA("modern-language-association"),
    IEEE("ieee"),
    VANCOUVER("vancouver"),
    NATURE("nature"),
    GBT7714("gb-t-7714-2015-author-date");

    /**
     * Equals id except for VANCOUVER and GBT7714, whose Zotero ids differ from the local ones, so
     * the two ids cannot be swapped for each other.
     */
    val zoteroStyleId: String
        get() = when (this) {
            APA -> "apa"
            CHICAGO_AUTHOR_DATE -> "chicago-author-date"
            HARVARD -> "harvard-cite-them-right"
            MLA -> "modern-language-association"
            IEEE -> "ieee"
            VANCOUVER -> "nlm-citation-sequence"
            NATURE -> "nature"
            GBT7714 -> "china-national-standard-gb-t-7714-2015-author-date"
        }

    val displayName: String
        get() = when (this) {
            APA -> "APA 7"
            CHICAGO_AUTHOR_DATE -> "Chicago (author-date)"
            HARVARD -> "Harvard (Cite Them Right)"
            MLA -> "MLA 9"
            IEEE -> "IEEE"
            VANCOUVER -> "Vancouver"
            NATURE -> "Nature"
            GBT7714 -> "GB/T 7714-2015"
        }

    val example: String
        get() = when (this) {
            APA -> "(Devlin et al., 2019, p. 5)"
            CHICAGO_AUTHOR_DATE -> "(Devlin et al. 2019, 5)"
            HARVARD -> "(Devlin et al., 2019, p. 5)"
            MLA -> "(Devlin et al. 5)"
            IEEE -> "[1, p. 5]"
            VANCOUVER -> "(1, p. 5)"
            NATURE -> "Devlin et al.¹"
            GBT7714 -> "(Devlin等, 2019)⁵"
        }

    /**
     * For numeric styles, CitationQuote puts the page label in its own parentheses and appends the
     * full reference entry, instead of applying CiteLocatorRule to the inline citation.
     */
    val isNumeric: Boolean
        get() = this == IEEE || this == VANCOUVER || this == NATURE

    val locale: String
        get() = when (this) {
            NATURE -> "en-GB"
            GBT7714 -> "zh-CN"
            else -> "en-US"
        }

    companion object {
        val DEFAULT: CitationStyle = APA

        /**
         * Matches id exactly and is case-sensitive; null, unknown strings and Zotero ids such as
         * "nlm-citation-sequence" return null.
         */
        fun fromId(raw: String?): CitationStyle? = entries.firstOrNull { it.id == raw }
    }
}
