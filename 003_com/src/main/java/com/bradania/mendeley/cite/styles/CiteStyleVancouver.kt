/*
 * Renders one bibliography entry in Vancouver layout as styled text. bibliography writes the
 * author block, which is authors or else editors with an editor label. It then dispatches on item
 * kind to a writer that appends title, container, dates, publication data and access information
 * to one shared CiteBuilder. Helpers turn dates, page ranges and place/publisher into strings and
 * return null when there is nothing to print, so each writer adds a piece only when its data
 * exists. The "[Internet]" marker mostly depends on having a URL but no DOI, and access prefers a
 * DOI over a URL.
 */
package com.bradania.mendeley.cite.styles

/** Vancouver bibliography style: author list, then the detail laid out by item kind. */
object CiteStyleVancouver {

    /**
     * Names are inverted, with no separator between initials, no hyphenated initials and a space
     * between family name and initials. The et-al limits are seven names, keeping the first six.
     */
    val names = CiteNameStyle(
        inverted = CiteNameStyle.Inversion.ALL,
        initialize = "",
        hyphenInitials = false,
        sortSeparator = " ",
        etAlMin = 7,
        etAlUseFirst = 6
    )

    fun bibliography(item: CiteItem): StyledText {
        val b = CiteBuilder(false)
        author(item)?.let { b.add(it); b.add(". ") }
        when (item.type) {
            CiteItem.Kind.ARTICLE_JOURNAL -> journal(item, b)
            CiteItem.Kind.BOOK -> book(item, b)
            CiteItem.Kind.CHAPTER -> chapter(item, b)
            CiteItem.Kind.PAPER_CONFERENCE -> conference(item, b)
            CiteItem.Kind.THESIS -> thesis(item, b)
            CiteItem.Kind.REPORT -> report(item, b)
            CiteItem.Kind.WEBPAGE -> webpage(item, b)
            CiteItem.Kind.ARTICLE -> preprint(item, b)
        }
        return b.text
    }

    /**
     * Editors stand in only when there are no authors. A null from editorsAsAuthors leaves no
     * author block, so the entry starts at the title.
     */
    private fun author(item: CiteItem): StyledText? {
        if (item.authors.isNotEmpty()) return CiteNames.format(item.authors, names)
        val eds = CiteStyleKit.editorsAsAuthors(item) ?: return null
        return CiteNames.format(eds, names) + StyledText(", " + CiteStyleKit.label(eds.size, "editor", "editors"))
    }

    /**
     * The year is always written. The month name comes from the NLM month table, and the day
     * appears only when a month exists and withDay is set, so a day without a month is dropped.
     */
    private fun date(date: CiteDate?, withDay: Boolean = true): String? {
        date ?: return null
        val month = date.month
        val name = month?.let { CiteDates.name(it, CiteDates.monthsNLM) }
        val day = date.day
        return when {
            name != null && withDay && day != null -> "${date.year} $name $day"
            name != null -> "${date.year} $name"
            else -> date.year.toString()
        }
    }

    private fun pages(page: String?) = page?.let { CiteText.pageRange(it, CiteText.PageRangeFormat.MINIMAL) }

    /**
     * Gives "place: publisher" when both exist, otherwise whichever one exists, or null.
     * bracketPlace wraps the place in square brackets first.
     */
    private fun placePublisher(item: CiteItem, bracketPlace: Boolean = false): String? {
        val place = item.publisherPlace?.let { if (bracketPlace) "[$it]" else it }
        val publisher = item.publisher
        return when {
            place != null && publisher != null -> "$place: $publisher"
            else -> publisher ?: place
        }
    }

    /**
     * Online means reachable by URL only; having a DOI suppresses the [Internet] marker.
     */
    private fun isOnline(item: CiteItem) = item.doi == null && item.url != null

    /**
     * Writes at most one link, with the DOI first, and adds no trailing full stop.
     */
    private fun access(item: CiteItem, b: CiteBuilder) {
        val doi = item.doiBare
        val url = item.url
        when {
            doi != null -> b.add(" doi:$doi")
            url != null -> b.add(" Available from: $url")
        }
    }

    /**
     * With no title nothing is written, not even the genre, the [Internet] marker or the full
     * stop.
     */
    private fun title(item: CiteItem, b: CiteBuilder, online: Boolean = false, genre: String? = null) {
        val title = item.title ?: return
        b.add(title)
        genre?.let { b.add(" [$it]") }
        if (online) b.add(" [Internet]")
        b.add(".")
    }

    private fun journal(item: CiteItem, b: CiteBuilder) {
        title(item, b)
        item.containerTitle?.let {
            b.add(" $it")
            if (isOnline(item)) b.add(" [Internet]")
            b.add(".")
        }
        // Builds date;volume(issue):pages. E.g. date "2020 Mar", volume 5, issue 2 and a page give
        // "2020 Mar;5(2):" followed by the MINIMAL range. The semicolon appears only after
        // something, but pages always get a colon, even with nothing before them.
        var tail = ""
        date(item.issued)?.let { tail += it }
        val volume = item.volume
        val issue = item.issue
        when {
            volume != null -> { tail += (if (tail.isEmpty()) "" else ";") + volume; if (issue != null) tail += "($issue)" }
            issue != null -> tail += (if (tail.isEmpty()) "" else ";") + "($issue)"
        }
        pages(item.page)?.let { tail += ":$it" }
        if (tail.isNotEmpty()) { b.add(" $tail"); b.add(".") }
        access(item, b)
    }

    private fun book(item: CiteItem, b: CiteBuilder) {
        title(item, b, online = isOnline(item))
        // Editors are listed after the title only when editorsBesideAuthors returns some.
        CiteStyleKit.editorsBesideAuthors(item)?.let {
            b.add(" "); b.add(CiteNames.format(it, names)); b.sentence(", ${CiteStyleKit.label(it.size, "editor", "editors")}")
        }
        CiteStyleKit.edition(item.edition)?.let { b.sentence(" $it") }
        item.volume?.let { b.sentence(" Vol. $it") }
        publication(item, b)
        item.collectionTitle?.let { b.sentence(" ($it)") }
        access(item, b)
    }

    /**
     * withMonth swaps the bare year for year and month without day. When both exist, place and
     * date are joined with "; ".
     */
    private fun publication(item: CiteItem, b: CiteBuilder, bracketPlace: Boolean = false, withMonth: Boolean = false) {
        val year = if (withMonth) date(item.issued, withDay = false) else item.issued?.year?.toString()
        val place = placePublisher(item, bracketPlace)
        when {
            place != null && year != null -> b.sentence(" $place; $year")
            place != null -> b.sentence(" $place")
            year != null -> b.sentence(" $year")
        }
    }

    private fun chapter(item: CiteItem, b: CiteBuilder) {
        title(item, b)
        b.add(" In:")
        if (item.editors.isNotEmpty()) {
            b.add(" "); b.add(CiteNames.format(item.editors, names)); b.sentence(", ${CiteStyleKit.label(item.editors.size, "editor", "editors")}")
        }
        item.containerTitle?.let { b.sentence(" $it") }
        CiteStyleKit.edition(item.edition)?.let { b.sentence(" $it") }
        publication(item, b)
        pages(item.page)?.let { b.sentence(" p. $it") }
        access(item, b)
    }

    private fun conference(item: CiteItem, b: CiteBuilder) {
        // A conference paper with editors is laid out exactly like a chapter.
        if (item.editors.isNotEmpty()) { chapter(item, b); return }
        title(item, b)
        item.containerTitle?.let { b.sentence(" In: $it") }
        publication(item, b)
        pages(item.page)?.let { b.sentence(" p. $it") }
        access(item, b)
    }

    private fun thesis(item: CiteItem, b: CiteBuilder) {
        title(item, b, online = isOnline(item), genre = item.genre)
        // Theses put the place in brackets, e.g. "[place]: publisher; 2001".
        publication(item, b, bracketPlace = true)
        access(item, b)
    }

    private fun report(item: CiteItem, b: CiteBuilder) {
        title(item, b, online = isOnline(item), genre = item.genre)
        publication(item, b, withMonth = true)
        item.number?.let {
            val genre = item.genre
            // The number is labelled by genre when present, e.g. genre "Technical report" and
            // number 7 give "Technical report no.: 7"; otherwise the label is "Report 7".
            b.sentence(if (genre != null) " $genre no.: $it" else " Report $it")
        }
        access(item, b)
    }

    private fun webpage(item: CiteItem, b: CiteBuilder) {
        // The site name leads, falling back to the title. The title is repeated after the dates
        // only when a site name led.
        val site = item.containerTitle
        (site ?: item.title)?.let { b.add("$it [Internet]"); b.add(".") }
        var dates = ""
        item.issued?.let { dates = it.year.toString() }
        // The accessed date keeps its day; e.g. issued 2019 plus an accessed date give "2019
        // [cited year month day]".
        item.accessed?.let { dates += (if (dates.isEmpty()) "" else " ") + "[cited ${date(it) ?: ""}]" }
        if (dates.isNotEmpty()) b.sentence(" $dates")
        val title = item.title
        if (site != null && title != null) { b.add(" $title"); b.add(".") }
        item.url?.let { b.add(" Available from: $it") }
    }

    private fun preprint(item: CiteItem, b: CiteBuilder) {
        // Unlike the other kinds, [Internet] follows the title whenever a URL exists, even with a
        // DOI, and both URL and DOI may be printed at the end.
        title(item, b, online = item.url != null)
        val publisher = item.publisher
        val year = item.issued?.year?.toString()
        when {
            publisher != null && year != null -> b.sentence(" $publisher; $year")
            publisher != null -> b.sentence(" $publisher")
            year != null -> b.sentence(" $year")
        }
        item.url?.let { b.add(" Available from: $it") }
        item.doiBare?.let { b.add(" doi:$it") }
    }
}
