package com.bradania.mendeley.cite.styles

/**
 * The Chinese national standard GB/T 7714 in author-year form.
 */
object CiteStyleGBT7714 {

    /**
     * The list is cut at 4 or more names to the first 3 followed by 等, so three authors are all
     * listed.
     */
    val names = CiteNameStyle(
        false,
        CiteNameStyle.Inversion.ALL,
        " ",
        false,
        " ",
        etAlMin        = 4,
        etAlUseFirst   = 3,
        etAl           = "等",
        spacedInitials = true,
    )

    /**
     * Citations cut at 2 or more names, so two authors show as the first name plus 等.
     */
    val shortNames = CiteNameStyle(short = true, etAlMin = 2, etAlUseFirst = 1, etAl = "等")

    const val ANONYMOUS = "佚名"

    fun bibliography(item: CiteItem): StyledText = CiteBuilder(false).apply {
        // Authors come first, then editors stand in for them, and 佚名 is used only when both lists
        // are empty.
        val people = item.authors.ifEmpty { item.editors }
        add(if (people.isEmpty()) StyledText(ANONYMOUS) else CiteNames.format(people, names))
        // The year is either the issued year, such as ", 2020", or the accessed year in brackets,
        // such as ", [2021]". It is left out when neither date is known.
        year(item)?.let { add(", $it") }
        add(". ")
        title(item, this)
        when (item.type) {
            CiteItem.Kind.ARTICLE_JOURNAL -> journal(item, this)
            CiteItem.Kind.BOOK            -> book(item, this)
            CiteItem.Kind.CHAPTER         -> chapter(item, this)
            CiteItem.Kind.PAPER_CONFERENCE -> conference(item, this)
            CiteItem.Kind.THESIS,
            CiteItem.Kind.REPORT          -> publication(item, this)
            CiteItem.Kind.WEBPAGE         -> webpage(item, this)
            CiteItem.Kind.ARTICLE         -> item.publisher?.let { sentence(" $it") }
        }
        access(item, this)
    }.text

    /** Author-year, as in `(王等, 2020)`. */
    fun citation(item: CiteItem): StyledText = CiteBuilder(false).apply {
        add("(")
        val people = item.authors.ifEmpty { item.editors }
        add(if (people.isEmpty()) StyledText(ANONYMOUS) else CiteNames.format(people, shortNames))
        year(item)?.let { add(", $it") }
        add(")")
    }.text

    /** The issued year, or the accessed year in brackets when there is no issued date. */
    private fun year(item: CiteItem): String? =
        item.issued?.let { it.year.toString() } ?: item.accessed?.let { "[${it.year}]" }

    /** 文献类型标识 in brackets, with "/OL" added when the item has a DOI or a URL. */
    private fun code(item: CiteItem): String {
        val type = when (item.type) {
            CiteItem.Kind.BOOK            -> "M"
            CiteItem.Kind.CHAPTER         -> "M"
            CiteItem.Kind.ARTICLE_JOURNAL -> "J"
            CiteItem.Kind.THESIS          -> "D"
            CiteItem.Kind.REPORT          -> "R"
            CiteItem.Kind.PAPER_CONFERENCE -> "C"
            CiteItem.Kind.WEBPAGE         -> "EB"   // 电子公告
            CiteItem.Kind.ARTICLE         -> "A"
        }
        // Either a DOI or a URL is enough to add the online marker, giving for example "[J/OL]".
        return "[$type${if (item.doi != null || item.url != null) "/OL" else ""}]"
    }

    /** 题名, with the report number or the book volume, then the type code. */
    private fun title(item: CiteItem, b: CiteBuilder) {
        // An empty title counts as no title, so the ": " joiner below is not put in front of a
        // report number or volume.
        var head = item.title?.takeIf { it.isNotEmpty() }.orEmpty()
        item.number?.let {
            // The number is joined only for reports, for example "Title: TR-12".
            if (item.type == CiteItem.Kind.REPORT) head += (if (head.isEmpty()) "" else ": ") + it
        }
        item.volume?.let {
            if (item.type == CiteItem.Kind.BOOK) head += (if (head.isEmpty()) "" else ": ") + "卷 $it"
        }
        b.add(head)
        b.add(code(item))
        // Chapters and conference papers go straight on to "//" after the code, without a period.
        if (item.type != CiteItem.Kind.CHAPTER && item.type != CiteItem.Kind.PAPER_CONFERENCE) {
            b.add(".")
        }
    }

    private fun pages(page: String?): String? =
        page?.let { CiteText.pageRange(it, CiteText.PageRangeFormat.EXPANDED, "-") }

    /** A numeric edition gets the word 版; a name like "Rev" does not. */
    private fun edition(edition: String?): String? =
        edition?.let { if (it.toLongOrNull() != null) "$it 版" else it }

    /** 出版地: 出版者, or whichever of the two is known. */
    private fun placePublisher(item: CiteItem): String? {
        val place = item.publisherPlace
        val publisher = item.publisher
        return when {
            // With both known this gives "Beijing: Publisher". With one known that one is used
            // alone, and with neither the result is null.
            place != null && publisher != null -> "$place: $publisher"
            else                               -> publisher ?: place
        }
    }

    private fun accessedStamp(item: CiteItem): String? =
        if (item.url != null) item.accessed?.let { "[${CiteDates.iso(it)}]" } else null

    /** Edition, then place and publisher. */
    private fun book(item: CiteItem, b: CiteBuilder) {
        edition(item.edition)?.let { b.sentence(" $it") }
        publication(item, b)
    }

    /** 出版地: 出版者, followed by the pages when they are given. */
    private fun publication(item: CiteItem, b: CiteBuilder, pages: String? = null) {
        var head = placePublisher(item).orEmpty()
        pages?.let { head += (if (head.isEmpty()) "" else ": ") + it }
        if (head.isNotEmpty()) b.sentence(" $head")
    }

    /** "//", the editors, the container title with its volume, the edition, then publisher and pages. */
    private fun chapter(item: CiteItem, b: CiteBuilder) {
        b.add("//")
        if (item.editors.isNotEmpty()) {
            b.add(CiteNames.format(item.editors, names))
            b.add(". ")
        }
        var source = item.containerTitle.orEmpty()
        item.volume?.let { source += (if (source.isEmpty()) "" else ": ") + "卷 $it" }
        if (source.isNotEmpty()) b.sentence(source)
        edition(item.edition)?.let { b.sentence(" $it") }
        publication(item, b, pages(item.page))
    }

    /** The issued date in parentheses, then the accessed date in brackets. */
    private fun webpage(item: CiteItem, b: CiteBuilder) {
        val start = item.issued?.let { "(${CiteDates.iso(it)})" }.orEmpty()
        val website = item.accessed?.let { "[${CiteDates.iso(it)}]" }.orEmpty()
        // The two dates are joined with no space between them, and the whole sentence is dropped
        // when both are missing.
        val card = start + website
        if (card.isNotEmpty()) b.sentence(" $card")
    }

    private fun journal(item: CiteItem, b: CiteBuilder) {
        var part = item.containerTitle.orEmpty()
        item.volume?.let { part += (if (part.isEmpty()) "" else ", ") + it }
        // The issue attaches with no separator, so the result reads like "Journal, 12(3): 45-50".
        item.issue?.let { part += "($it)" }
        pages(item.page)?.let { part += ": $it" }
        // The stamp follows the pages directly, with no space between them.
        accessedStamp(item)?.let { part += it }
        if (part.isNotEmpty()) b.sentence(" $part")
    }

    /** "//", the editors, the proceedings title with its volume, then place/publisher and pages. */
    private fun conference(item: CiteItem, b: CiteBuilder) {
        b.add("//")
        if (item.editors.isNotEmpty()) {
            b.add(CiteNames.format(item.editors, names))
            b.add(". ")
        }
        var head = item.containerTitle.orEmpty()
        item.volume?.let { head += (if (head.isEmpty()) "" else ": ") + "卷 $it" }
        if (head.isNotEmpty()) b.sentence(head)

        val place = placePublisher(item)
        val pages = pages(item.page)
        // Pages follow the place after ": " when there is a place, and stand alone otherwise.
        when {
            place != null -> b.sentence(" $place${if (pages != null) ": $pages" else ""}")
            pages != null -> b.sentence(" $pages")
        }
    }

    /** The URL, then the DOI. */
    private fun access(item: CiteItem, b: CiteBuilder) {
        item.url?.let { b.sentence(" $it") }
        // The URL comes before the DOI. The DOI is written after a "DOI:" prefix with no space.
        item.doiBare?.let { b.sentence(" DOI:$it") }
    }
}
