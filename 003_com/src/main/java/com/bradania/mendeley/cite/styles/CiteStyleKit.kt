package com.bradania.mendeley.cite.styles

/**
 * Shared small helpers used across styles, kept here so each style file can focus
 * on the rules that make it different from the others.
 */
object CiteStyleKit {
    /** A label that agrees with the count it refers to: singular for 1, plural otherwise. */
    fun label(count: Int, singular: String, plural: String): String =
        if (count == 1) singular else plural

    /**
     * When an item carries only editors, returns them so a style can print them
     * where the author would go; null otherwise.
     */
    fun editorsAsAuthors(item: CiteItem): List<CiteItem.Name>? =
        if (item.authors.isEmpty() && item.editors.isNotEmpty()) item.editors else null

    /**
     * When both authors and editors are present, returns the editors so they can be
     * printed beside the authors; null otherwise.
     */
    fun editorsBesideAuthors(item: CiteItem): List<CiteItem.Name>? =
        if (item.authors.isNotEmpty() && item.editors.isNotEmpty()) item.editors else null

    /** Title case for English titles only; other titles are returned unchanged. */
    fun titleCased(title: String?, item: CiteItem): String? =
        title?.let { if (item.isEnglish) CiteText.titleCase(it) else it }

    /** True when the text has Latin-script characters and may be set in italics. */
    fun italicIfLatin(s: String): Boolean = CiteText.hasRomanesque(s)

    /** Numeric editions become an ordinal followed by "ed."; anything else is returned as given. */
    fun edition(edition: String?): String? = edition?.let {
        // Both checks must pass, so only numbers that fit in a Long get an ordinal. Longer digit
        // strings and text such as "Revised" are returned exactly as given. For example, "2"
        // becomes the ordinal of 2 followed by " ed.".
        if (CiteText.isNumeric(it) && it.toLongOrNull() != null) "${CiteText.ordinal(it)} ed." else it
    }

    /** The URL, only when the item has no DOI. */
    fun url(item: CiteItem): String? = if (item.doi == null) item.url else null
}
