/*
 * Formats a CiteItem as an APA-like reference-list entry (bibliography) and as a parenthetical
 * in-text citation (citation), each returned as StyledText. Each call appends pieces to its own
 * CiteBuilder. The pieces come in a fixed order: byline and date, then title, then source, then
 * link. Title and source each branch on item kind, and chapter-like items go to chapterSource
 * before any kind switch. Reference entries format names with the full style, editors inside
 * details use editorNames, and citations use shortNames.
 */
package com.bradania.mendeley.cite.styles

object CiteStyleAPA {
    fun bibliography(item: CiteItem): StyledText {
        val b = CiteBuilder()
        val byline = author(item)
        if (byline != null) {
            b.add(byline)
            b.add(".")
            // With a byline the date follows the author; without one the title takes the lead and
            // the date follows it, e.g. "Title. (2020).".
            b.add(" (${date(item)}).")
            b.add(" ")
            title(item, b)
        } else {
            title(item, b)
            b.add(" (${date(item)}).")
        }
        source(item, b)
        (item.doiURL ?: item.url)?.let {
            b.add(" ")
            val accessed = item.accessed
            // The retrieval phrase appears only when there is no DOI, no issued date and an
            // accessed date exists, e.g. "Retrieved <month> 5, 2021, from <url>".
            if (item.doi == null && item.issued == null && accessed != null) {
                b.add("Retrieved ${longDate(accessed)}, from ")
            }
            b.add(it)
        }
        return b.text
    }

    fun citation(item: CiteItem): StyledText {
        val b = CiteBuilder()
        b.add("(")
        // Editors stand in for authors when editorsAsAuthors returns a list. Otherwise non-empty
        // authors are used, and with neither the short title fills the name slot. A missing year
        // becomes "n.d.".
        val names = CiteStyleKit.editorsAsAuthors(item) ?: item.authors.takeIf { it.isNotEmpty() }
        if (names != null) {
            b.add(CiteNames.format(names, shortNames))
        } else {
            shortTitle(item, b)
        }
        b.add(", ")
        b.add(item.issued?.year?.toString() ?: "n.d.")
        b.add(")")
        return b.text
    }

    /** Types whose title names a part of a larger work: plain in the reference, quoted in citations. */
    private val partTypes =
        setOf(CiteItem.Kind.ARTICLE_JOURNAL, CiteItem.Kind.CHAPTER, CiteItem.Kind.PAPER_CONFERENCE)

    // MARK: Building blocks

    private fun author(item: CiteItem): StyledText? {
        // Authors always win; editors appear only when editorsAsAuthors yields them, followed by a
        // label picked from "Ed." and "Eds." by editor count.
        if (item.authors.isNotEmpty()) return CiteNames.format(item.authors, names)
        val editors = CiteStyleKit.editorsAsAuthors(item) ?: return null
        return CiteNames.format(editors, names) +
            StyledText(" (${CiteStyleKit.label(editors.size, "Ed.", "Eds.")})")
    }

    private fun date(item: CiteItem): String {
        val issued = item.issued ?: return "n.d."
        val monthName = issued.month?.let { CiteDates.name(it, CiteDates.monthsLong) }
        // Only webpages whose month resolves to a name get month and optional day, e.g. year 2020,
        // day 4 gives "2020, <month> 4". Every other case gives the bare year.
        if (item.type == CiteItem.Kind.WEBPAGE && monthName != null) {
            return "${issued.year}, $monthName${issued.day?.let { " $it" } ?: ""}"
        }
        return issued.year.toString()
    }

    /**
     * Conference papers count as chapters only when they have editors; without editors they take
     * the journal path in source.
     */
    private fun isChapterLike(item: CiteItem): Boolean =
        item.type == CiteItem.Kind.CHAPTER ||
            (item.type == CiteItem.Kind.PAPER_CONFERENCE && item.editors.isNotEmpty())

    private fun longDate(date: CiteDate): String {
        // Falls back to the year alone when the month is missing or CiteDates.name returns null.
        date.month?.let { m ->
            CiteDates.name(m, CiteDates.monthsLong)?.let { name ->
                return date.day?.let { d -> "$name $d, ${date.year}" } ?: "$name ${date.year}"
            }
        }
        return date.year.toString()
    }

    // MARK: Title

    private fun title(item: CiteItem, builder: CiteBuilder) {
        // With no title nothing is appended, not even the closing period.
        val title = item.title ?: return
        // Part-of-a-whole titles get a plain title and a period, with no kind-specific details.
        if (item.type in partTypes) {
            builder.add(title)
            builder.add(".")
            return
        }
        builder.add(title, italic = true)
        when (item.type) {
            CiteItem.Kind.BOOK -> {
                val details = CiteGroup()
                CiteStyleKit.editorsBesideAuthors(item)?.let { editors ->
                    details.add(
                        CiteNames.format(editors, editorNames) +
                            StyledText(", ${CiteStyleKit.label(editors.size, "Ed.", "Eds.")}")
                    )
                }
                // Edition and volume are joined with ", " and then added as one entry among the
                // details, which are joined with "; ", e.g. "(<editors>, Eds.; <edition>, Vol.
                // 3)".
                val numbers = CiteGroup()
                numbers.add(CiteStyleKit.edition(item.edition))
                numbers.add(item.volume?.let { "Vol. $it" })
                if (!numbers.isEmpty) details.add(numbers.joined(", "))
                if (!details.isEmpty) {
                    builder.add(" (")
                    builder.add(details.joined("; "))
                    builder.add(")")
                }
            }
            CiteItem.Kind.THESIS -> item.genre?.let { builder.add(" [$it]") }
            CiteItem.Kind.REPORT -> {
                val genre = item.genre
                val number = item.number
                // Genre plus number gives "(Title-Cased Genre No. 12)", genre alone gives
                // "[genre]". A number alone gives "(Report No. 12)" when numeric, else the number
                // as it stands.
                when {
                    genre != null && number != null -> {
                        builder.add(" (${CiteText.titleCase(genre)} No. $number)")
                    }
                    genre != null -> builder.add(" [$genre]")
                    number != null ->
                        builder.add(" (${if (CiteText.isNumeric(number)) "Report No. $number" else number})")
                }
            }
            CiteItem.Kind.ARTICLE -> item.number?.let { builder.add(" ($it)") }
            else -> Unit
        }
        builder.add(".")
    }

    private fun shortTitle(item: CiteItem, builder: CiteBuilder) {
        // Nothing is added when title-casing yields null.
        val title = CiteStyleKit.titleCased(item.title, item) ?: return
        if (item.type in partTypes) builder.addQuoted(title) else builder.add(title, italic = true)
    }

    // MARK: Source

    private fun source(item: CiteItem, builder: CiteBuilder) {
        // The chapter check runs before the kind switch so edited conference papers get the "In
        // ..." form rather than the journal form.
        if (isChapterLike(item)) {
            chapterSource(item, builder)
            return
        }
        when (item.type) {
            CiteItem.Kind.ARTICLE_JOURNAL, CiteItem.Kind.PAPER_CONFERENCE -> {
                // Without a container title, journals and conference papers show only the
                // publisher, and volume, issue and pages are skipped.
                val journal = CiteStyleKit.titleCased(item.containerTitle, item) ?: run {
                    publisher(item, builder)
                    return
                }
                builder.add(" ")
                builder.add(journal, italic = true)
                val volume = item.volume
                val issue = item.issue
                // Volume and issue render as ", 12(3)" with the volume in italics; an issue
                // without a volume gives ", (3)".
                when {
                    volume != null -> {
                        builder.add(", ")
                        builder.add(volume, italic = true)
                        issue?.let { builder.add("($it)") }
                    }
                    issue != null -> builder.add(", ($issue)")
                }
                item.page?.let {
                    builder.add(", ")
                    builder.add(CiteText.pageRange(it, CiteText.PageRangeFormat.EXPANDED))
                }
                builder.add(".")
            }
            // Webpages without a container title add nothing here.
            CiteItem.Kind.WEBPAGE -> item.containerTitle?.let {
                builder.add(" ")
                builder.add(it)
                builder.add(".")
            }
            else -> publisher(item, builder)
        }
    }

    private fun chapterSource(item: CiteItem, builder: CiteBuilder) {
        builder.add(" In ")
        // Editors come before the container title, as " In <names> (Eds.), <title>".
        if (item.editors.isNotEmpty()) {
            builder.add(CiteNames.format(item.editors, editorNames))
            builder.add(" (${CiteStyleKit.label(item.editors.size, "Ed.", "Eds.")}), ")
        }
        item.containerTitle?.let { builder.add(it, italic = true) }
        val details = CiteGroup()
        details.add(CiteStyleKit.edition(item.edition))
        details.add(item.volume?.let { "Vol. $it" })
        item.page?.let {
            // "pp." or "p." is chosen by whether CiteText.isPlural judges the page value to be a
            // range.
            val prefix = if (CiteText.isPlural(it)) "pp. " else "p. "
            details.add(prefix + CiteText.pageRange(it, CiteText.PageRangeFormat.EXPANDED))
        }
        if (!details.isEmpty) {
            builder.add(" (")
            builder.add(details.joined(", "))
            builder.add(")")
        }
        builder.add(".")
        // The publisher follows the period that closes the chapter details.
        publisher(item, builder)
    }

    private fun publisher(item: CiteItem, builder: CiteBuilder) {
        val publisher = item.publisher ?: return
        builder.add(" ")
        builder.add(publisher)
        builder.add(".")
    }

    // MARK: Name styles

    val names = CiteNameStyle(
        inverted = CiteNameStyle.Inversion.ALL,
        initialize = ". ",
        and = "&",
        delimiterPrecedesEtAl = CiteNameStyle.Precedes.ALWAYS,
        etAlMin = 21,
        etAlUseFirst = 19,
        etAlUseLast = true,
    )

    /**
     * Only initials and the ampersand are set; every other option keeps the CiteNameStyle
     * defaults.
     */
    val editorNames = CiteNameStyle(
        initialize = ". ",
        and = "&",
    )

    // In-text names: et al. from three names on, after the first
    val shortNames = CiteNameStyle(
        short = true,
        and = "&",
        etAlMin = 3,
        etAlUseFirst = 1,
    )
}
