package com.bradania.mendeley.cite.styles

/**
 * Chicago author-date bibliography entries and citations.
 */
object CiteStyleChicago {

    // A bibliography entry lists the first author surname-first and joins the authors with "and".
    private val names = CiteNameStyle(
        inverted = CiteNameStyle.Inversion.FIRST,
        and = "and",
        delimiterPrecedesLast = CiteNameStyle.Precedes.ALWAYS,
        etAlMin = 7,
        etAlUseFirst = 3,
    )
    private val editorNames = CiteNameStyle(and = "and")
    /**
     * Short names switch to et al. at three or more names, keeping only the first.
     */
    private val shortNames = CiteNameStyle(short = true, and = "and", etAlMin = 3, etAlUseFirst = 1)

    /** A formatted bibliography entry. */
    fun bibliography(item: CiteItem): StyledText = CiteBuilder().apply {
        val author = author(item)
        // An item with no author begins with its title (which then carries the year, so the period follows it instead).
        if (author != null) {
            add(author)
            add(".")
            // The year follows the author as its own sentence, e.g. "Smith, John. 1995. Title."
            add(" ${year(item)}")
            add(".")
            add(" ")
            title(item, this)
        } else {
            title(item, this)
            // With no author the title comes first and the year after it, e.g. "Title. 1995."
            add(" ${year(item)}")
            add(".")
        }
        source(item, this)
        (item.doiURL ?: item.url)?.let { add(" "); add(it); add(".") }
    }.text

    /** A parenthetical in-text citation by author name and year. */
    fun citation(item: CiteItem): StyledText = CiteBuilder().apply {
        add("(")
        // Editors standing in as authors are checked before the authors, and an empty author list
        // counts as no author.
        val who = CiteStyleKit.editorsAsAuthors(item)
            ?: item.authors.takeIf { it.isNotEmpty() }
        // A web page with no named creator is labelled by its site.
        val site = siteAsAuthor(item)
        val title = CiteStyleKit.titleCased(item.title, item)
        // With no name, site or title the citation holds only the year or "n.d." inside the
        // parentheses.
        when {
            who != null -> add(CiteNames.format(who, shortNames))
            site != null -> add(site)
            title != null -> {
                if (item.type in quotedTypes) addQuoted(title)
                else add(title, CiteStyleKit.italicIfLatin(title))
            }
        }
        // With no issued date the citation reads "(Name, n.d.)", comma included, while a known
        // year follows the name after a bare space.
        item.issued?.let { add(" ${it.year}") } ?: add(", n.d.")
        add(")")
    }.text

    /* Titles of these item types are quoted; others are added through italicIfLatin. */
    private val quotedTypes = setOf(
        CiteItem.Kind.ARTICLE_JOURNAL,
        CiteItem.Kind.CHAPTER,
        CiteItem.Kind.PAPER_CONFERENCE,
        CiteItem.Kind.THESIS,
        CiteItem.Kind.WEBPAGE, CiteItem.Kind.ARTICLE,
    )

    private fun isChapterLike(item: CiteItem): Boolean =
        item.type == CiteItem.Kind.CHAPTER ||
            (item.type == CiteItem.Kind.PAPER_CONFERENCE && item.editors.isNotEmpty())

    /**
     * When a web page has no named creator, its site (held in `containerTitle`) stands in as the author.
     */
    private fun siteAsAuthor(item: CiteItem): String? =
        if (item.type == CiteItem.Kind.WEBPAGE && item.authors.isEmpty() && item.editors.isEmpty()) {
            item.containerTitle
        } else {
            null
        }

    private fun year(item: CiteItem): String = item.issued?.year?.toString() ?: "n.d."

    private fun author(item: CiteItem): StyledText? {
        if (item.authors.isNotEmpty()) return CiteNames.format(item.authors, names)
        val editors = CiteStyleKit.editorsAsAuthors(item)
        if (editors != null) {
            // Editors standing in for authors carry "ed." for one name and "eds." for more.
            return CiteNames.format(editors, names) + StyledText(", ${CiteStyleKit.label(editors.size, "ed.", "eds.")}")
        }
        // A web page with no named creator leads with its site in the author's place.
        siteAsAuthor(item)?.let { return StyledText(it) }
        return null
    }

    private fun title(item: CiteItem, b: CiteBuilder) {
        // An item with no title adds nothing, not even the closing period.
        val title = CiteStyleKit.titleCased(item.title, item) ?: return
        if (item.type in quotedTypes) {
            b.addQuoted(title)
        } else {
            b.add(title, CiteStyleKit.italicIfLatin(title))
        }
        b.add(".")
    }

    /** The full month name for a date, or null if the date carries no month. */
    private fun monthName(date: CiteDate?): String? {
        val m = date?.month ?: return null
        return CiteDates.name(m, CiteDates.monthsLong)
    }

    /** A short "Month Day" for a web page's posting date - `null` day drops the day. */
    private fun monthDay(date: CiteDate?): String? {
        val m = monthName(date) ?: return null
        // A missing day drops just the day, e.g. "June 8" or "June".
        return m + (date?.day?.let { " $it" } ?: "")
    }

    /** A fully specified, human-spelled date ("June 8, 1995", or "February 1685" when there is no day).*/
    private fun longDate(date: CiteDate): String {
        // A date with no month shrinks to its year alone.
        val m = monthName(date) ?: return date.year.toString()
        return date.day?.let { "$m $it, ${date.year}" } ?: "$m ${date.year}"
    }

    /* Source - everything after the title, by item type. */
    private fun source(item: CiteItem, b: CiteBuilder) {
        // Chapters and conference papers with editors are diverted here, so the CHAPTER and
        // PAPER_CONFERENCE branches below only ever see conference papers with no editors.
        if (isChapterLike(item)) {
            chapterSource(item, b)
            return
        }
        when (item.type) {
            CiteItem.Kind.ARTICLE_JOURNAL, CiteItem.Kind.PAPER_CONFERENCE, CiteItem.Kind.CHAPTER ->
                periodicalSource(item, b)

            CiteItem.Kind.BOOK -> {
                CiteStyleKit.editorsBesideAuthors(item)?.let { eds ->
                    b.add(" Edited by "); b.add(CiteNames.format(eds, editorNames)); b.add(".")
                }
                CiteStyleKit.edition(item.edition)?.let { b.sentence(" $it") }
                item.volume?.let { b.sentence(" Vol. $it") }
                CiteStyleKit.titleCased(item.collectionTitle, item)?.let { b.sentence(" $it") }
                publisher(item, b)
            }

            CiteItem.Kind.THESIS -> {
                val parts = CiteGroup()
                parts.add(item.genre)
                parts.add(item.publisher)
                // An empty group adds nothing, so no stray period appears.
                if (!parts.isEmpty) {
                    b.add(" "); b.add(parts.joined(", ")); b.add(".")
                }
            }

            CiteItem.Kind.REPORT -> {
                val genre = item.genre
                when {
                    // Genre and number together title-case the genre, e.g. "Technical Report No.
                    // 42"; a genre alone is only capitalized.
                    genre != null && item.number != null ->
                        b.sentence(" " + CiteText.titleCase(genre) + " No. ${item.number}")
                    genre != null -> b.sentence(" " + CiteText.capitalizeFirst(genre))
                    item.number != null -> b.sentence(" ${item.number}")
                }
                publisher(item, b)
            }

            CiteItem.Kind.WEBPAGE -> {
                val parts = CiteGroup()
                // Note: a site-as-author leads the entry, so it is not repeated as the containing website.
                if (siteAsAuthor(item) == null) parts.add(item.containerTitle)
                parts.add(monthDay(item.issued))
                if (!parts.isEmpty) {
                    b.add(" "); b.add(parts.joined(", ")); b.add(".")
                }
                // "Accessed ..." only when no issued date is given.
                val accessed = item.accessed
                // The access date stands in for a missing issued date only; a page with both
                // prints just the posting month and day.
                if (item.issued == null && accessed != null) {
                    b.sentence(" Accessed ${longDate(accessed)}")
                }
            }

            CiteItem.Kind.ARTICLE -> {
                // The number leads, then "Preprint, ..." as one comma list.
                item.number?.let { b.sentence(" $it") }
                val parts = CiteGroup()
                parts.add("Preprint")
                parts.add(item.publisher)
                parts.add(monthDay(item.issued))
                // This group always holds "Preprint", so the sentence is always written even when
                // publisher and date are absent.
                b.add(" "); b.add(parts.joined(", ")); b.add(".")
            }
        }
    }

    private fun periodicalSource(item: CiteItem, b: CiteBuilder) {
        CiteStyleKit.titleCased(item.containerTitle, item)
            ?.let { b.add(" "); b.add(it, CiteStyleKit.italicIfLatin(it)) }
        // A conference paper with a known place names it in parentheses.
        if (item.type == CiteItem.Kind.PAPER_CONFERENCE && item.publisherPlace != null) {
            b.add(" (${item.publisherPlace})")
        }
        // Volume/issue. With a volume, the issue goes in parentheses, or else the month;
        // without a volume, "no. issue" is followed by the month if there is one.
        val month = monthName(item.issued)
        val volume = item.volume
        val issue = item.issue
        // With a volume the issue wins over the month, e.g. "12 (3)" or "12 (June)"; without one,
        // "no. 3 (June)".
        if (volume != null) {
            b.add(" $volume")
            if (issue != null) {
                b.add(" ($issue)")
            } else if (month != null) {
                b.add(" ($month)")
            }
        } else if (issue != null) {
            b.add(", no. $issue")
            if (month != null) b.add(" ($month)")
        }

        item.page?.let { p ->
            // Pages follow a colon after volume or issue, otherwise a comma.
            val sep = if (item.volume == null && item.issue == null) ", " else ": "
            b.add(sep + CiteText.pageRange(p, CiteText.PageRangeFormat.CHICAGO16))
        }
        b.add(".")
    }

    private fun chapterSource(item: CiteItem, b: CiteBuilder) {
        b.add(" In ")
        CiteStyleKit.titleCased(item.containerTitle, item)?.let {
            b.add(it, CiteStyleKit.italicIfLatin(it))
        }
        val edition = CiteStyleKit.edition(item.edition)
        edition?.let { b.add(", $it") }
        // Note: editors are printed here even when an author is present.
        if (item.editors.isNotEmpty()) {
            // Editors are printed here even when authors are present.
            b.add(", edited by "); b.add(CiteNames.format(item.editors, editorNames))
        }
        item.volume?.let { b.add(", vol. $it") }
        b.add(".")
        publisher(item, b)
    }

    /**
     * Appends the publisher, if any, as its own sentence.
     */
    private fun publisher(item: CiteItem, b: CiteBuilder) {
        val pub = item.publisher ?: return
        b.sentence(" $pub")
    }
}
