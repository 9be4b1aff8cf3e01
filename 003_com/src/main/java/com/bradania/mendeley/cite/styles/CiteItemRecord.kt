/*
 * Maps a CiteRecord onto a CiteItem. The kind function picks the CSL kind from the record type, or
 * guesses one when the type is unknown. The item function then reroutes the container, publisher,
 * number and URL according to that kind before building the item, and authorName converts each
 * author and editor.
 */
package com.bradania.mendeley.cite.styles

/**
 * Maps normalized Mendeley metadata to :cite's CSL value types.
 */
object CiteItemRecord {
    fun item(record: CiteRecord, id: String = ""): CiteItem {
        val type = kind(record.type, record)
        var container = record.source
        var publisher = record.publisher
        var number: String? = null
        var url = record.url
        // For Kind.ARTICLE, the source moves into the publisher slot when no publisher exists, and
        // the container is cleared.
        if (type == CiteItem.Kind.ARTICLE) {
            publisher = publisher ?: container
            container = null
            // With an arXiv id, the number becomes "arXiv:<id>", the publisher falls back to
            // "arXiv", and an abstract URL is built only when neither a DOI nor a URL is present.
            record.arxiv?.let { arxiv ->
                number = "arXiv:$arxiv"
                publisher = publisher ?: "arXiv"
                if (record.doi == null && url == null) url = "https://arxiv.org/abs/$arxiv"
            }
        }
        // For theses and reports, the institution fills the publisher slot only when no publisher
        // is set.
        if (type == CiteItem.Kind.THESIS || type == CiteItem.Kind.REPORT) {
            publisher = publisher ?: record.institution
        }
        // For reports, the record's issue serves as the report number, matching the issue
        // suppression below.
        if (type == CiteItem.Kind.REPORT) {
            number = number ?: record.issue
        }
        return CiteItem(
            id = id,
            type = type,
            title = record.title,
            authors = record.authors.map(::authorName),
            editors = record.editors.map(::authorName),
            containerTitle = container.takeIf {
                // The container title is dropped for books, theses and reports. For ARTICLE it is
                // already null from the branch above.
                type != CiteItem.Kind.BOOK && type != CiteItem.Kind.THESIS && type != CiteItem.Kind.REPORT
            },
            collectionTitle = record.series,
            volume = record.volume,
            // CSL reuses `number` for report identifiers (number of a report),
            // so only treat a value as a serial issue for serial content.
            issue = record.issue.takeIf { type != CiteItem.Kind.REPORT },
            page = record.pages,
            publisher = publisher,
            publisherPlace = record.city,
            edition = record.edition,
            number = number,
            doi = record.doi,
            url = url,
            isbn = record.isbn,
            issued = record.year?.let { CiteDate(it, record.month) },
        )
    }

    /**
     * For null or unlisted types, the fallback checks run in order. A record with no source but an
     * arXiv id becomes ARTICLE even when it also has a publisher. A record with no source but a
     * publisher becomes BOOK, and anything else becomes a journal article.
     */
    fun kind(recordType: String?, record: CiteRecord): CiteItem.Kind = when (recordType) {
        "journal",
        "newspaper_article",
        "magazine_article" -> CiteItem.Kind.ARTICLE_JOURNAL
        "book" -> CiteItem.Kind.BOOK
        "book_section",
        "encyclopedia_article" -> CiteItem.Kind.CHAPTER
        "conference_proceedings" -> CiteItem.Kind.PAPER_CONFERENCE
        "thesis" -> CiteItem.Kind.THESIS
        "report" -> CiteItem.Kind.REPORT
        "working_paper" -> CiteItem.Kind.ARTICLE
        "web_page" -> CiteItem.Kind.WEBPAGE
        else -> when {
            record.source == null && record.arxiv != null -> CiteItem.Kind.ARTICLE
            record.source == null && record.publisher != null -> CiteItem.Kind.BOOK
            else -> CiteItem.Kind.ARTICLE_JOURNAL
        }
    }

    /**
     * A missing or blank given name produces a literal name made from the family name alone.
     */
    private fun authorName(author: CiteRecord.Author): CiteItem.Name =
        author.given?.takeIf(String::isNotBlank)?.let { given ->
            CiteItem.Name(family = author.family, given = given)
        } ?: CiteItem.Name.literal(author.family)
}
