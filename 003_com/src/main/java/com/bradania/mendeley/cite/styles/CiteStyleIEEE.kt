/*
 * Builds an IEEE-style bibliography entry for a CiteItem as StyledText. bibliography makes one
 * CiteBuilder and writes the author block into it. It then hands the same builder to the writer
 * for the item's kind, which adds the title and a comma-joined CiteGroup of fields. Every writer
 * except webpage ends through access, which appends the DOI, the URL or a closing period. No state
 * outlives a call.
 */
package com.bradania.mendeley.cite.styles

import java.util.Locale

/**
 * IEEE: `J. K. Author, “Title of article,” Journal, vol. 1, no. 2,
 * pp. 345–499, Mar. 2003. doi: …`. Quoted article titles, italicised
 * book/container titles, and the DOI (or the URL) at the end.
 */
object CiteStyleIEEE {
    /**
     * Used only for the leading author block; chapter and conference entries print their editors
     * with editorNames, which sets no et-al or initials values.
     */
    val names = CiteNameStyle(
        initialize = ". ", and = "and",
        etAlMin = 7, etAlUseFirst = 1, initials = true,
    )
    val editorNames = CiteNameStyle(initialize = ". ", and = "and")

    fun bibliography(item: CiteItem): StyledText {
        val b = CiteBuilder()
        // The ", " separator is written only when an author block exists, so an item with neither
        // authors nor editors starts directly with its title.
        author(item)?.let { b.add(it); b.add(", ") }
        when (item.type) {
            CiteItem.Kind.BOOK -> book(item, b)
            CiteItem.Kind.CHAPTER -> chapter(item, b)
            CiteItem.Kind.ARTICLE_JOURNAL -> journal(item, b)
            CiteItem.Kind.PAPER_CONFERENCE -> conference(item, b)
            CiteItem.Kind.THESIS -> thesis(item, b)
            CiteItem.Kind.REPORT -> report(item, b)
            CiteItem.Kind.WEBPAGE -> webpage(item, b)
            CiteItem.Kind.ARTICLE -> preprint(item, b)
        }
        return b.text
    }

    private fun author(item: CiteItem): StyledText? {
        // Authors take priority, and editors stand in only when there are no authors; for example,
        // two editors and no authors give the names followed by ", Eds.".
        item.authors.takeIf { it.isNotEmpty() }?.let { return CiteNames.format(it, names) }
        val editors = CiteStyleKit.editorsAsAuthors(item) ?: return null
        return CiteNames.format(editors, names) + StyledText(", ${CiteStyleKit.label(editors.size, "Ed.", "Eds.")}")
    }

    //  MARK: - Shared pieces

    private fun pages(page: String?): String? = page?.let {
        (if (CiteText.isPlural(it)) "pp. " else "p. ") + CiteText.pageRange(it, CiteText.PageRangeFormat.EXPANDED)
    }

    /**
     * With no month the result is the year alone, for example "2003"; with month 3 it is the
     * monthsIEEE name followed by the year.
     */
    private fun monthYear(date: CiteDate?): String? {
        if (date == null) return null
        val month = date.month?.let { CiteDates.name(it, CiteDates.monthsIEEE) }
        return if (month != null) "$month ${date.year}" else date.year.toString()
    }

    /** `Oct. 04, 2025`; falls back to month and year, or the year alone. */
    private fun fullDate(date: CiteDate?): String? {
        if (date == null) return null
        // A missing month returns only the year, even when a day is present, because the day is
        // never read on that path.
        val month = date.month?.let { CiteDates.name(it, CiteDates.monthsIEEE) } ?: return date.year.toString()
        val day = date.day
        // Day 4 becomes "04"; Locale.ROOT keeps the padding independent of the device's default
        // locale.
        return if (day != null) "$month ${"%02d".format(Locale.ROOT, day)}, ${date.year}" else "$month ${date.year}"
    }

    private fun container(item: CiteItem): StyledText? = item.containerTitle?.let {
        StyledText(it, italic = CiteStyleKit.italicIfLatin(it))
    }

    /**
     * Gives "Place: Publisher" when both are set, otherwise whichever one is set, and null when
     * neither is.
     */
    private fun placePublisher(item: CiteItem): String? = when {
        item.publisherPlace != null && item.publisher != null -> "${item.publisherPlace}: ${item.publisher}"
        item.publisher != null -> item.publisher
        else -> item.publisherPlace
    }

    /** `doi: 10.…` when known, otherwise the URL; IEEE ends the entry with the field. */
    private fun access(item: CiteItem, separator: String, b: CiteBuilder) {
        // A DOI wins over a URL; the separator is printed only before "doi:", and in the URL
        // branch it only decides whether a comma or a period comes before "[Online]".
        val doi = item.doiBare
        val url = item.url
        when {
            doi != null -> {
                b.add("${separator}doi: $doi")
                b.add(".")
            }
            url != null -> {
                // The URL is not followed by a closing period, unlike the DOI and empty cases.
                b.add(if (separator == ", ") ", [Online]. Available: " else ". [Online]. Available: ")
                b.add(url)
            }
            else -> b.add(".")
        }
    }

    //  MARK: - Per type

    private fun journal(item: CiteItem, b: CiteBuilder) {
        b.addQuoted(item.title)
        b.add(",")
        val group = CiteGroup()
        group.add(container(item))
        group.add(item.volume?.let { "vol. $it" })
        group.add(item.issue?.let { "no. $it" })
        group.add(pages(item.page))
        group.add(monthYear(item.issued))
        // Journals pass ", " to access, so the DOI continues the same comma list, as in "Mar.
        // 2003, doi: …".
        b.add(" "); b.add(group.joined(", "))
        access(item, ", ", b)
    }

    private fun book(item: CiteItem, b: CiteBuilder) {
        item.title?.let { b.add(it, CiteStyleKit.italicIfLatin(it)) }
        CiteStyleKit.edition(item.edition)?.let { b.add(", $it") }
        item.volume?.let { b.add(", vol. $it") }
        b.add(".")
        item.collectionTitle?.let { b.sentence(" in $it") }
        val group = CiteGroup()
        group.add(placePublisher(item))
        group.add(item.issued?.year?.toString())
        // Unlike the other types, the space and group are written only when a place, publisher or
        // year exists.
        if (!group.isEmpty) {
            b.add(" "); b.add(group.joined(", "))
        }
        access(item, ". ", b)
    }

    private fun preprint(item: CiteItem, b: CiteBuilder) {
        b.addQuoted(item.title)
        b.add(",")
        val group = CiteGroup()
        group.add(fullDate(item.issued))
        // The publisher is treated as the repository name, italic when it has Latin script, with
        // the item number appended after a colon.
        item.publisher?.let { server ->
            var repository = StyledText(server, italic = CiteStyleKit.italicIfLatin(server))
            item.number?.let { repository += ": $it" }
            group.add(repository)
        }
        b.add(" "); b.add(group.joined(", "))
        access(item, ". ", b)
    }

    private fun chapter(item: CiteItem, b: CiteBuilder) {
        b.addQuoted(item.title)
        b.add(",")
        // The group follows " in " directly, so no further space is added before it.
        b.add(" in ")
        val group = CiteGroup()
        group.add(container(item))
        group.add(CiteStyleKit.edition(item.edition))
        group.add(item.volume?.let { "vol. $it" })
        if (item.editors.isNotEmpty()) group.add(
            CiteNames.format(item.editors, editorNames) +
                StyledText(", ${CiteStyleKit.label(item.editors.size, "Ed.", "Eds.")}"),
        )
        group.add(placePublisher(item))
        group.add(item.issued?.year?.toString())
        group.add(pages(item.page))
        b.add(group.joined(", "))
        access(item, ". ", b)
    }

    private fun conference(item: CiteItem, b: CiteBuilder) {
        b.addQuoted(item.title)
        b.add(",")
        val group = CiteGroup()
        // "in " is prefixed only when a container title exists, so a missing container leaves no
        // stray "in".
        container(item)?.let { group.add(StyledText("in ") + it) }
        if (item.editors.isNotEmpty()) group.add(
            CiteNames.format(item.editors, editorNames) +
                StyledText(", ${CiteStyleKit.label(item.editors.size, "Ed.", "Eds.")}"),
        )
        group.add(placePublisher(item))
        group.add(monthYear(item.issued))
        group.add(pages(item.page))
        b.add(" "); b.add(group.joined(", "))
        access(item, ". ", b)
    }

    private fun thesis(item: CiteItem, b: CiteBuilder) {
        b.addQuoted(item.title)
        b.add(",")
        val group = CiteGroup()
        group.add(item.genre)
        // Publisher and place are added as separate fields here instead of the "Place: Publisher"
        // form.
        group.add(item.publisher)
        group.add(item.publisherPlace)
        group.add(item.issued?.year?.toString())
        b.add(" "); b.add(group.joined(", "))
        access(item, ". ", b)
    }

    private fun report(item: CiteItem, b: CiteBuilder) {
        b.addQuoted(item.title)
        b.add(",")
        val group = CiteGroup()
        group.add(item.publisher)
        group.add(item.publisherPlace)
        // Genre and number share one field, for example "Tech. Rep. 12", passed through
        // CiteText.clean.
        group.add(CiteText.clean(listOfNotNull(item.genre, item.number).joinToString(" ")))
        group.add(monthYear(item.issued))
        b.add(" "); b.add(group.joined(", "))
        access(item, ". ", b)
    }

    /**
     * Webpages skip access, so a DOI is never printed and the entry ends with the URL when one is
     * present.
     */
    private fun webpage(item: CiteItem, b: CiteBuilder) {
        b.addQuoted(item.title)
        item.containerTitle?.let { b.add(", $it") }
        b.add(".")
        item.accessed?.let { b.sentence(" Accessed: ${fullDate(it) ?: ""}") }
        item.url?.let {
            b.add(" [Online]. Available: ")
            b.add(it)
        }
    }
}
