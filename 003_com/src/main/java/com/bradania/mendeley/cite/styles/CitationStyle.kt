package com.bradania.mendeley.cite.styles

/**
 * A supported citation style. [id] is the app's own identifier for the style;
 * each style also carries its citeproc style ID and locale.
 */
enum class CitationStyle(val id: String) {
    APA("apa"),
    CHICAGO_AUTHOR_DATE("chicago-author-date"),
    HARVARD("harvard-cite-them-right"),
    MLA("modern-language-association"),
    IEEE("ieee"),
    VANCOUVER("vancouver"),
    NATURE("nature"),
    /**
     * The id is what fromId matches against stored values, so renaming one makes saved choices
     * unrecognized.
     */
    GBT7714("gb-t-7714-2015-author-date");

    /** The citeproc style ID (the style file's name); may differ from [id]. */
    val zoteroStyleId: String
        get() = when (this) {
            APA -> "apa"
            CHICAGO_AUTHOR_DATE -> "chicago-author-date"
            HARVARD -> "harvard-cite-them-right"
            MLA -> "modern-language-association"
            IEEE -> "ieee"
            // Vancouver's app id and citeproc id differ; the citeproc id is used to load the style
            // file.
            VANCOUVER -> "nlm-citation-sequence"
            NATURE -> "nature"
            // The citeproc id for GB/T 7714 is longer than the app id.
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

    /** A sample in-text citation in this style. */
    val example: String
        get() = when (this) {
            APA -> "(Devlin et al., 2019, p. 5)"
            CHICAGO_AUTHOR_DATE -> "(Devlin et al. 2019, 5)"
            HARVARD -> "(Devlin et al., 2019, p. 5)"
            MLA -> "(Devlin et al. 5)"
            IEEE -> "[1, p. 5]"
            VANCOUVER -> "(1, p. 5)"
            NATURE -> "Devlin et al.\u00B9"
            GBT7714 -> "(Devlin\u7B49, 2019)\u2075"
        }

    /** Numeric styles: IEEE, Vancouver and Nature. */
    val isNumeric: Boolean
        get() = when (this) {
            // Numeric styles make CitationQuote append a page label and bibliography entry instead
            // of an in-text citation.
            IEEE, VANCOUVER, NATURE -> true
            else -> false
        }

    /** CSL locale used with this style. */
    val locale: String
        get() = when (this) {
            NATURE -> "en-GB"
            GBT7714 -> "zh-CN"
            else -> "en-US"
        }

    companion object {
        /**
         * Callers can fall back to this when fromId returns null.
         */
        val DEFAULT: CitationStyle = APA

        /** The style for a stored id, or null if unrecognized. */
        fun fromId(raw: String?): CitationStyle? = entries.firstOrNull { it.id == raw }
    }
}
