package com.bradania.mendeley.cite.styles

/**
 * Harvard author-date style: bibliography entries and in-text citations.
 * In-text citations give the short form of the names with the year.
 */
object CiteStyleHarvard {

    /** Bibliography author lists, inverted and joined with `and`. */
    val names = CiteNameStyle(
        inverted = CiteNameStyle.Inversion.ALL,
        initialize = ".",
        and = "and",
        delimiterPrecedesLast = CiteNameStyle.Precedes.NEVER,
        etAlMin = 4,
        etAlUseFirst = 1,
        initials = true,
    )

    /** In-text citations only ever give the short form of the names. */
    val shortNames = CiteNameStyle(
        short = true,
        and = "and",
        delimiterPrecedesLast = CiteNameStyle.Precedes.NEVER,
        etAlMin = 4,
        etAlUseFirst = 1,
        initials = true,
    )

    /** Editor lists inside chapter and book entries. */
    val editorNames = CiteNameStyle(
        initialize = ".",
        and = "and",
    )

    fun bibliography(item: CiteItem): StyledText {
        val b = CiteBuilder()
        // This is true only when the item has neither authors nor editors. The two flags below
        // then let the venue or page title fill the author slot.
        val edited = item.authors.isEmpty() && item.editors.isEmpty()
        val leadVenue = edited && isPeriodical(item) && item.containerTitle != null
        val leadWebTitle = edited && item.type == CiteItem.Kind.WEBPAGE && item.title != null

        // `Author.` lead — edited items open with editors; an author-less web source
        // leads with its (italicised) page title, and an author-less journal
        // article with the venue.
        val byline = author(item)
        val container = item.containerTitle
        val title = item.title
        if (byline != null) {
            b.add(byline); b.add(" ")
        } else if (leadVenue && container != null) {
            b.add(container, CiteStyleKit.italicIfLatin(container)); b.add(" ")
        } else if (leadWebTitle && title != null) {
            b.add(title, CiteStyleKit.italicIfLatin(title)); b.add(" ")
        }

        // A missing date or year prints as "(no date)".
        b.add("(${item.issued?.year?.toString() ?: "no date"})"); b.add(" ")

        // The flags are passed on so that body skips the venue or page title already printed in
        // the lead position.
        body(item, leadVenue, leadWebTitle, b)

        return b.text
    }

    fun citation(item: CiteItem): StyledText {
        val b = CiteBuilder()
        b.add("(")
        // Editors count as creators whenever editorsAsAuthors returns them. An empty author list
        // becomes null, so matching falls through to the venue and then the title. If none of
        // these exists, the citation opens with the comma, as in "(, 2020)".
        val creators = CiteStyleKit.editorsAsAuthors(item) ?: item.authors.ifEmpty { null }
        val venue = item.containerTitle
        val title = item.title
        when {
            creators != null -> b.add(CiteNames.format(creators, shortNames))
            isPeriodical(item) && venue != null -> b.add(venue, CiteStyleKit.italicIfLatin(venue))
            title != null -> b.add(title, CiteStyleKit.italicIfLatin(title))
        }
        b.add(", ${item.issued?.year?.toString() ?: "no date"})")
        return b.text
    }

    /** Journal articles carry the periodical title, which can stand in for the author. */
    private fun isPeriodical(item: CiteItem): Boolean =
        item.type == CiteItem.Kind.ARTICLE_JOURNAL

    /** `Family, I. I. and Family, I. I.` or `Editor, I. (ed.)`. Null when nobody. */
    private fun author(item: CiteItem): StyledText? {
        if (item.authors.isNotEmpty()) return CiteNames.format(item.authors, names)
        // This is null when editorsAsAuthors gives nothing, which leaves the lead to the venue or
        // page title. The label follows the count, so one editor gives "(ed.)" and two give
        // "(eds.)".
        val editors = CiteStyleKit.editorsAsAuthors(item) ?: return null
        return CiteNames.format(editors, names) +
            StyledText(" (" + CiteStyleKit.label(editors.size, "ed.", "eds.") + ")")
    }

    /**
     * CiteText.isPlural chooses between "pp." and "p.", and the range is written in expanded form.
     */
    private fun pages(page: String?): String? = page?.let {
        (if (CiteText.isPlural(it)) "pp. " else "p. ") +
            CiteText.pageRange(it, CiteText.PageRangeFormat.EXPANDED)
    }

    private fun placePublisher(item: CiteItem): String? = when {
        // This gives "Place: Publisher" when both are present and either one alone otherwise. It
        // is null when neither is set.
        item.publisherPlace != null && item.publisher != null ->
            item.publisherPlace + ": " + item.publisher
        item.publisher != null -> item.publisher
        else -> item.publisherPlace
    }

    private fun body(
        item: CiteItem,
        leadVenue: Boolean,
        leadWebTitle: Boolean,
        b: CiteBuilder,
    ) {
        val title = item.title
        // A proceedings paper with its volume's editors cites like a book
        // *chapter*: `'Title', in Editors (eds.) *Book Title*, ...`.
        // Others are plain conference papers.
        val digest = if (item.type == CiteItem.Kind.PAPER_CONFERENCE &&
            item.editors.isNotEmpty()) CiteItem.Kind.CHAPTER else item.type
        // Matching is on digest, not item.type. The PAPER_CONFERENCE branch is therefore reached
        // only for proceedings papers without editors.
        when (digest) {
            // 'Title', *Journal*, volume(issue), pp. N-M.
            CiteItem.Kind.ARTICLE_JOURNAL -> {
                b.addQuoted(title); b.add(",")
                // The journal name is skipped when it already led the entry, so that it does not
                // appear twice.
                if (!leadVenue) item.containerTitle?.let { c ->
                    b.add(" "); b.add(c, CiteStyleKit.italicIfLatin(c)); b.add(",")
                }
                val tail = CiteGroup().apply {
                    add(when {
                        // The volume carries the issue in brackets, e.g. volume 12 with issue 3
                        // gives "12(3)". An issue alone gives "(3)".
                        item.volume != null -> item.volume + (item.issue?.let { "($it)" } ?: "")
                        item.issue != null -> "(${item.issue})"
                        else -> null
                    })
                    add(pages(item.page))
                }
                // With no volume, issue or pages, the closing period follows the comma directly.
                if (!tail.isEmpty) { b.add(" "); b.add(tail.joined(", ")) }
                b.add(".")
            }
            // 'Title of paper', Conference Name. Place: Publisher, pp. N-M.
            CiteItem.Kind.PAPER_CONFERENCE -> {
                b.addQuoted(title); b.add(",")
                item.containerTitle?.let { b.add(" "); b.add(it, CiteStyleKit.italicIfLatin(it)) }
                placePublisher(item)?.let { b.add(". "); b.add(it) }
                pages(item.page)?.let { b.add(", $it") }
                b.add(".")
            }
            // 'Chapter title', in Ed. (eds.) Book title. Edition. Place: Publisher, pp.
            CiteItem.Kind.CHAPTER -> {
                b.addQuoted(title); b.add(","); b.add(" ")
                // Without editors, the book title follows the quoted chapter title directly.
                if (item.editors.isNotEmpty()) {
                    b.add("in "); b.add(CiteNames.format(item.editors, editorNames))
                    b.add(" (" + CiteStyleKit.label(item.editors.size, "ed.", "eds.") + ") ")
                }
                item.containerTitle?.let { b.add(it, CiteStyleKit.italicIfLatin(it)) }
                b.add(".")
                CiteStyleKit.edition(item.edition)?.let { b.add(" $it"); b.add(".") }
                // Place/publisher and pages are joined with ", ". The clause is dropped entirely
                // when both are absent.
                CiteGroup().apply {
                    add(placePublisher(item))
                    add(pages(item.page))
                }.takeIf { !it.isEmpty }?.let { b.add(" "); b.add(it.joined(", ")); b.add(".") }
            }
            // Book and report share the shape: `Title. Edited by ... Place: Publisher.`
            CiteItem.Kind.BOOK, CiteItem.Kind.THESIS, CiteItem.Kind.REPORT -> {
                title?.let { b.add(it, CiteStyleKit.italicIfLatin(it)) }
                b.add(".")
                // `Edited by Editor, I.` beside the authors.
                if (item.type == CiteItem.Kind.BOOK)
                    CiteStyleKit.editorsBesideAuthors(item)?.let { eds ->
                        b.add(" Edited by "); b.add(CiteNames.format(eds, editorNames)); b.add(".")
                    }
                // Only books print an edition. Theses and reports skip it.
                if (item.type == CiteItem.Kind.BOOK)
                    CiteStyleKit.edition(item.edition)?.let { b.add(" $it"); b.add(".") }
                // `Title. Type. University.` — the thesis type (`genre`) is
                // added as a sentence.
                if (item.type == CiteItem.Kind.THESIS) {
                    // For theses, the publisher position carries the university.
                    item.genre?.let { b.sentence(" $it") }
                    item.publisher?.let {
                        b.add(" $it"); b.add(".")
                    }
                } else {
                    // `Title. Report Type/Number. Place: Publisher.`
                    if (item.type == CiteItem.Kind.REPORT) {
                        // Genre and number are joined with a space. The whole clause is skipped
                        // when CiteText.clean returns null.
                        CiteText.clean(listOfNotNull(item.genre, item.number).joinToString(" "))
                            ?.let { b.add(" $it"); b.add(".") }
                    }
                    // A series is printed only when a place or publisher exists to follow.
                    placePublisher(item)?.let {
                        b.add(" $it")
                        // Series in brackets after the publisher.
                        if (item.type == CiteItem.Kind.BOOK &&
                            item.collectionTitle != null)
                            b.add(" (${item.collectionTitle})")
                        b.add(".")
                    }
                }
            }
            // *Page title*, *Site Name*.
            CiteItem.Kind.WEBPAGE -> {
                val tail = CiteGroup().apply {
                    // The page title is left out when it already led the entry. With neither a
                    // title nor a site name, the entry gets a bare period.
                    if (!leadWebTitle && title != null)
                        add(title, CiteStyleKit.italicIfLatin(title))
                    item.containerTitle?.let { add(it, CiteStyleKit.italicIfLatin(it)) }
                }
                b.add(tail.joined(", ")); b.add(".")
            }
            // `'Title'. Publisher.`
            CiteItem.Kind.ARTICLE -> {
                b.addQuoted(title); b.add(".")
                item.publisher?.let { b.add(" $it"); b.add(".") }
            }
        }

        // `Available at: <link> (Accessed: ...).` — the link is the DOI resolver
        // URL when there is one, else the item's URL; the access date is only
        // given for items without a DOI.
        val link = item.doiURL ?: item.url
        if (link != null) {
            b.add(" Available at: $link")
            val accessed = item.accessed
            // The access date is tied to the absence of a DOI, not to which link was printed.
            if (item.doi == null && accessed != null)
                b.add(" (Accessed: ${longDate(accessed)})")
            b.add(".")
        }
    }

    /** `October 10, 2024`, or the partial form the source provided. */
    private fun longDate(date: CiteDate): String {
        val monthName = date.month?.let { CiteDates.name(it, CiteDates.monthsLong) }
            ?: return date.year.toString()
        return date.day?.let { "$monthName $it, ${date.year}" } ?: "$monthName ${date.year}"
    }

}
