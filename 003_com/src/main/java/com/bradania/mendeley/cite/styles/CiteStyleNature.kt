/*
 * Renders one bibliography entry in Nature layout as styled text. bibliography creates a
 * CiteBuilder and writes the formatted author list plus ". " when there are authors. It then
 * passes that same builder to one writer chosen by item kind, which appends title, container,
 * volume, pages, imprint, year or DOI in a fixed order. The builder is the only state the helpers
 * share, so each bibliography call is independent, and the result is read from the builder's text
 * after the writer returns.
 */
package com.bradania.mendeley.cite.styles

/** Nature bibliography style: author list, then the detail laid out by item kind. */
object CiteStyleNature {

    /**
     * Passed to CiteNames.format for both authors and chapter editors, so editor lists follow the
     * same inversion, initial and et-al settings.
     */
    val names = CiteNameStyle(
        inverted = CiteNameStyle.Inversion.ALL,
        initialize = ". ",
        and = "&",
        delimiterPrecedesEtAl = CiteNameStyle.Precedes.NEVER,
        etAlMin = 6,
        etAlUseFirst = 1,
        etAlItalic = true
    )

    fun bibliography(item: CiteItem): StyledText {
        val b = CiteBuilder(false)
        if (item.authors.isNotEmpty()) {
            b.add(CiteNames.format(item.authors, names))
            b.add(". ")
        }
        // Without authors the entry starts straight at the kind-specific part, with no leading
        // separator.
        when (item.type) {
            CiteItem.Kind.ARTICLE_JOURNAL -> journal(item, b)
            CiteItem.Kind.BOOK -> book(item, b)
            CiteItem.Kind.CHAPTER, CiteItem.Kind.PAPER_CONFERENCE -> inBook(item, b)
            CiteItem.Kind.THESIS -> thesis(item, b)
            CiteItem.Kind.REPORT -> report(item, b)
            CiteItem.Kind.WEBPAGE -> webpage(item, b)
            CiteItem.Kind.ARTICLE -> preprint(item, b)
        }
        return b.text
    }

    private fun plainTitle(item: CiteItem, b: CiteBuilder) { item.title?.let { b.sentence(it) } }
    private fun italicTitle(item: CiteItem, b: CiteBuilder) {
        CiteStyleKit.titleCased(item.title, item)?.let { b.add(it, italic = CiteStyleKit.italicIfLatin(it)); b.add(".") }
    }
    /**
     * Only the year of issued is used; month and day are ignored, and the result is null when
     * issued or its year is missing.
     */
    private fun year(item: CiteItem) = item.issued?.year?.toString()
    /**
     * Joins whichever of publisher, place and year exist; e.g. a publisher and year 2020 with no
     * place give "(publisher, 2020)". Returns null rather than "()" when none exist.
     */
    private fun imprint(item: CiteItem): String? {
        val parts = listOfNotNull(item.publisher, item.publisherPlace, year(item))
        return if (parts.isEmpty()) null else "(" + parts.joinToString(", ") + ")"
    }
    /**
     * Adds its own closing full stop, so callers must not add another after it.
     */
    private fun doi(item: CiteItem, b: CiteBuilder) { item.doiBare?.let { b.add(" doi:$it"); b.add(".") } }

    private fun journal(item: CiteItem, b: CiteBuilder) {
        plainTitle(item, b)
        item.containerTitle?.let { b.add(" "); b.add(it, italic = CiteStyleKit.italicIfLatin(it)) }
        item.volume?.let { b.add(" "); b.add(it, bold = true) }
        // Pages follow the volume after a comma, or a single space when there is no volume, and
        // use the EXPANDED range form.
        item.page?.let { b.add((if (item.volume != null) ", " else " ") + CiteText.pageRange(it, CiteText.PageRangeFormat.EXPANDED)) }
        year(item)?.let { b.add(" ($it)") }
        b.add(".")
    }

    private fun book(item: CiteItem, b: CiteBuilder) {
        italicTitle(item, b)
        // Volume and imprint share one sentence separated by a space, e.g. "vol. 2 (publisher,
        // place, 2001)".
        val tail = listOfNotNull(item.volume?.let { "vol. $it" }, imprint(item))
        if (tail.isNotEmpty()) b.sentence(" " + tail.joinToString(" "))
        doi(item, b)
    }

    private fun inBook(item: CiteItem, b: CiteBuilder) {
        plainTitle(item, b)
        b.add(" in")
        item.containerTitle?.let { b.add(" "); b.add(it, italic = CiteStyleKit.italicIfLatin(it)) }
        // The editor label is chosen from the editor count, between "ed." and "eds".
        if (item.editors.isNotEmpty()) { b.add(" (" + CiteStyleKit.label(item.editors.size, "ed.", "eds") + " "); b.add(CiteNames.format(item.editors, names)); b.add(")") }
        item.volume?.let { b.add(" vol. $it") }
        item.page?.let { b.add(" " + CiteText.pageRange(it, CiteText.PageRangeFormat.EXPANDED)) }
        imprint(item)?.let { b.add(" $it") }
        b.add(".")
        doi(item, b)
    }

    private fun thesis(item: CiteItem, b: CiteBuilder) {
        plainTitle(item, b)
        imprint(item)?.let { b.sentence(" $it") }
        doi(item, b)
    }

    private fun report(item: CiteItem, b: CiteBuilder) {
        italicTitle(item, b)
        val url = item.url
        // The URL is printed only when there is no DOI. With a DOI the entry ends with the DOI
        // instead, and doi supplies the final full stop.
        if (item.doi == null && url != null) b.add(" $url")
        year(item)?.let { b.add(" ($it)") }
        if (item.doi != null) doi(item, b) else b.add(".")
    }

    private fun webpage(item: CiteItem, b: CiteBuilder) {
        plainTitle(item, b)
        item.containerTitle?.let { b.add(" "); b.add(it, italic = CiteStyleKit.italicIfLatin(it)) }
        item.url?.let { b.add(" $it") }
        year(item)?.let { b.add(" ($it)") }
        b.add(".")
    }

    private fun preprint(item: CiteItem, b: CiteBuilder) {
        plainTitle(item, b)
        // A DOI link takes precedence over the plain URL.
        val link = item.doiURL ?: item.url
        link?.let { b.add(" Preprint at $it") }
        year(item)?.let { b.add(" ($it)") }
        b.add(".")
    }
}
