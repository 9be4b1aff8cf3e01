package com.bradania.mendeley.cite.styles

/**
 * MLA citation formats.
 */
object CiteStyleMLA {

    /**
     * Names for the works-cited list: the first name is inverted, and with three or more names
     * only the first is listed, followed by *et al*.
     */
    val names = CiteNameStyle(
        inverted = CiteNameStyle.Inversion.FIRST,
        and = "and",
        delimiterPrecedesLast = CiteNameStyle.Precedes.ALWAYS,
        etAlMin = 3,
        etAlUseFirst = 1,
        delimiterPrecedesEtAl = CiteNameStyle.Precedes.ALWAYS
    )

    /**
     * Names of editors listed inside the container part of an entry; same *et al* rule as
     * [names].
     */
    val editorNames = CiteNameStyle(
        and = "and",
        etAlMin = 3,
        etAlUseFirst = 1
    )

    /**
     * Shortened form of the author/editor names, used for in-text citations.
     */
    val shortNames = CiteNameStyle(
        short = true,
        and = "and",
        etAlMin = 3,
        etAlUseFirst = 1
    )

    /**
     * Works-cited entry, composed by entry type.
     */
    fun bibliography(item: CiteItem): StyledText {
        val b = CiteBuilder()
        // Contributors
        author(item)?.let { byline ->
            b.add(byline)
            b.add(". ")
        }
        title(item, b)
        container(item, b)
        return b.text
    }

    /**
     * In-text citation: the short author names, or the title when there are no names.
     */
    fun citation(item: CiteItem): StyledText {
        val b = CiteBuilder()
        b.add("(")
        // Empty author lists become null, so an item with neither names nor title yields just
        // "()".
        val names = CiteStyleKit.editorsAsAuthors(item) ?: item.authors.ifEmpty { null }
        val title = CiteStyleKit.titleCased(item.title, item)
        if (names != null) {
            b.add(CiteNames.format(names, shortNames))
        } else if (title != null) {
            if (isQuoted(item)) {
                b.addQuoted(title)
            } else {
                b.add(title, italic = CiteStyleKit.italicIfLatin(title))
            }
        }
        b.add(")")
        return b.text
    }

    private fun author(item: CiteItem): StyledText? {
        return when {
            // Authors take precedence. Editors are used only when there are no authors, labelled
            // "editor" for one and "editors" otherwise.
            item.authors.isNotEmpty() -> CiteNames.format(item.authors, names)

            else -> CiteStyleKit.editorsAsAuthors(item)?.let { editors ->
                // Editors standing in for authors get an "editor(s)" label
                CiteNames.format(editors, names) +
                        StyledText(", ${CiteStyleKit.label(editors.size, "editor", "editors")}")
            }
        }
    }

    private fun isQuoted(item: CiteItem): Boolean {
        // A web page is quoted only when it has a container title, that is, when it is part of a
        // larger site.
        return item.type in quotedTypes &&
                (item.type != CiteItem.Kind.WEBPAGE || item.containerTitle != null)
    }

    /**
     * Entry types whose title is put in quotes rather than italics; a web page only when it is
     * part of a larger site.
     */
    private val quotedTypes = setOf(
        CiteItem.Kind.ARTICLE_JOURNAL,
        CiteItem.Kind.CHAPTER,
        CiteItem.Kind.PAPER_CONFERENCE,
        CiteItem.Kind.WEBPAGE,
        CiteItem.Kind.ARTICLE
    )

    private fun title(item: CiteItem, b: CiteBuilder) {
        // Without a title, neither the title nor its period is added.
        val title = CiteStyleKit.titleCased(item.title, item) ?: return
        if (isQuoted(item)) {
            b.addQuoted(title)
        } else {
            b.add(title, italic = CiteStyleKit.italicIfLatin(title))
        }
        b.add(".")
    }

    private fun date(item: CiteItem): String? {
        val date = item.issued ?: return null
        return when(item.type) {
            CiteItem.Kind.BOOK -> date.year.toString()

            CiteItem.Kind.CHAPTER,
            CiteItem.Kind.THESIS -> date.year.toString()

            CiteItem.Kind.PAPER_CONFERENCE -> date.year.toString()

            else -> {
                // A missing month, or one that CiteDates cannot name, falls back to the year
                // alone.
                val monthNumber = date.month ?: return date.year.toString()
                val monthName = CiteDates.name(monthNumber, CiteDates.monthsShort) ?: return date.year.toString()
                val day = date.day
                // Journal articles drop the day. Day 5 of month 3 in 2020 gives "<month> 2020" for
                // a journal article and "5 <month> 2020" for other types.
                if (item.type == CiteItem.Kind.ARTICLE_JOURNAL || day == null) {
                    "$monthName ${date.year}"
                } else {
                    "$day $monthName ${date.year}"
                }
            }
        }
    }

    private fun pages(page: String?): String? {
        if (page == null) return null
        // The prefix is "pp." when the page value is plural and "p." otherwise.
        val prefix = if (CiteText.isPlural(page)) "pp." else "p."
        return "$prefix ${CiteText.pageRange(page, CiteText.PageRangeFormat.MINIMAL_TWO)}"
    }

    /**
     * Formats the container part at the end of each entry: where the work appeared, its
     * publisher, date, pages and link. Nothing is added when no part is known; otherwise the
     * parts are joined with commas and ended with a period.
     */
    private fun container(item: CiteItem, b: CiteBuilder) {
        val list = CiteGroup()
        val linkPart = item.doiURL ?: item.url

        // A conference paper with editors is cited like a book chapter
        when (if (item.type == CiteItem.Kind.PAPER_CONFERENCE && item.editors.isNotEmpty()) CiteItem.Kind.CHAPTER else item.type) {
            // Edited by editors, edition, vol., publisher, year
            CiteItem.Kind.BOOK -> {
                // Capitalized because this part opens the container text after the title's period;
                // the chapter branch uses lowercase since it follows the container title.
                CiteStyleKit.editorsBesideAuthors(item)?.let { editors ->
                    list.add(StyledText("Edited by ") + CiteNames.format(editors, editorNames))
                }
                list.add(CiteStyleKit.edition(item.edition))
                list.add(item.volume?.let { "vol. $it" })
                list.add(item.publisher)
                list.add(date(item))
            }

            // *Container title*, edited by editors, edition, vol., publisher, year, pages
            CiteItem.Kind.CHAPTER -> {
                CiteStyleKit.titleCased(item.containerTitle, item)?.let { container ->
                    list.add(StyledText(container, italic = CiteStyleKit.italicIfLatin(container)))
                }
                if (item.editors.isNotEmpty()) {
                    list.add(StyledText("edited by ") + CiteNames.format(item.editors, editorNames))
                }
                list.add(CiteStyleKit.edition(item.edition))
                list.add(item.volume?.let { "vol. $it" })
                list.add(item.publisher)
                // date() switches on item.type, not on the branch taken, so a conference paper
                // cited like a chapter still shows only its year.
                list.add(date(item))
                list.add(pages(item.page))
            }

            // Year as its own sentence, then publisher, genre
            CiteItem.Kind.THESIS -> {
                // The thesis year is written straight into the entry as its own sentence after the
                // title, so it never goes into the comma-joined container list.
                date(item)?.let {
                    b.add(" $it")
                    b.add(".")
                }
                list.add(item.publisher)
                list.add(item.genre)
            }

            // *Container title* [place], vol., no., date, pages
            CiteItem.Kind.PAPER_CONFERENCE,
            CiteItem.Kind.ARTICLE_JOURNAL -> {
                CiteStyleKit.titleCased(item.containerTitle, item)?.let { container ->
                    var md = StyledText(container, italic = CiteStyleKit.italicIfLatin(container))
                    val publisherPlace = item.publisherPlace
                    // The bracketed place applies only to conference papers without editors,
                    // because those with editors take the chapter branch.
                    if (item.type == CiteItem.Kind.PAPER_CONFERENCE && publisherPlace != null) {
                        md += " [$publisherPlace]"
                    }
                    list.add(md)
                }
                list.add(item.volume?.let { "vol. $it" })
                list.add(item.issue?.let { "no. $it" })
                list.add(date(item))
                list.add(pages(item.page))
            }

            // Genre no. number, publisher, date
            CiteItem.Kind.REPORT -> {
                val genre = item.genre
                val number = item.number
                if (genre != null && number != null) {
                    list.add(CiteText.capitalizeFirst(genre) + " no. " + number)
                } else if (genre != null) {
                    // A genre without a number becomes a separate sentence rather than a list
                    // part. Only when the genre is missing is the bare number listed.
                    b.sentence(" " + CiteText.capitalizeFirst(genre))
                } else {
                    list.add(item.number)
                }
                list.add(item.publisher)
                list.add(date(item))
            }

            // *Site*, date
            CiteItem.Kind.WEBPAGE -> {
                item.containerTitle?.let { site ->
                    list.add(StyledText(site, italic = CiteStyleKit.italicIfLatin(site)))
                }
                list.add(date(item))
            }

            // Number, publisher, date
            CiteItem.Kind.ARTICLE -> {
                list.add(item.number)
                list.add(item.publisher)
                list.add(date(item))
            }
        }
        // The link always comes last among the container parts, and a DOI URL is preferred over
        // the plain URL.
        list.add(linkPart)

        // With no known parts, neither the leading space nor the closing period is written.
        if (!list.isEmpty) {
            b.add(" ")
            b.add(list.joined(", "))
            b.add(".")
        }

        // A book's series title follows as its own sentence
        if (item.type == CiteItem.Kind.BOOK) {
            // The series title comes after the container part's closing period.
            CiteStyleKit.titleCased(item.collectionTitle, item)?.let { b.sentence(" $it") }
        }

        // Undated web pages show when they were accessed
        val accessed = item.accessed
        // The access date is shown only for a web page that has no issued date.
        if (item.type == CiteItem.Kind.WEBPAGE && item.issued == null && accessed != null) {
            b.sentence(" Accessed " + dayMonthYear(accessed))
        }
    }

    private fun dayMonthYear(date: CiteDate): String {
        val monthNumber = date.month ?: return date.year.toString()
        val monthName = CiteDates.name(monthNumber, CiteDates.monthsShort) ?: return date.year.toString()
        val day = date.day
        // Without a day, the result is just the month name and the year.
        val prefix = if (day != null) "$day " else ""
        return "$prefix$monthName ${date.year}"
    }

}
