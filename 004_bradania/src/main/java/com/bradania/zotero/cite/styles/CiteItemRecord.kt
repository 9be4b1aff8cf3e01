package com.bradania.zotero.cite.styles

import com.bradania.mendeley.cite.styles.CiteDate
import com.bradania.mendeley.cite.styles.CiteItem
import com.bradania.mendeley.cite.styles.CiteRecord

/** Builds a CSL [CiteItem] from a metadata [CiteRecord]. */
object CiteItemRecord {

    /**
     * The id defaults to empty, so callers that need distinct ids in a bibliography must pass one.
     */
    fun item(record: CiteRecord, id: String = ""): CiteItem {
        val type = kind(record.type, record)
        var publisher = record.publisher
        var url = record.url
        var container = record.source
        var number: String? = null
        if (type == CiteItem.Kind.ARTICLE) {
            // For an ARTICLE the source is moved into the publisher slot and dropped as container,
            // so a preprint server name never prints as a journal title.
            if (publisher == null) publisher = container
            container = null

            // A preprint citation points at its arXiv page unless a DOI or URL exists.
            record.arxiv?.let { arxiv ->
                number = "arXiv:$arxiv"
                if (publisher == null) publisher = "arXiv"
                // A DOI or an existing URL wins, so the arXiv abstract link is only filled in when
                // neither is present.
                if (record.doi == null && url == null) url = "https://arxiv.org/abs/$arxiv"
            }
        }

        if (type == CiteItem.Kind.THESIS || type == CiteItem.Kind.REPORT) {
            // An explicit publisher is kept; the institution only fills an empty slot for theses
            // and reports.
            if (publisher == null) publisher = record.institution
        }
        // An arXiv number set above is kept; otherwise a report's issue becomes its number, and
        // the issue field is cleared below so it is not printed twice.
        if (type == CiteItem.Kind.REPORT && number == null) number = record.issue

        return CiteItem(
            id = id,
            type = type,
            title = record.title,
            authors = record.authors.map(::name),
            editors = record.editors.map(::name),
            containerTitle = if (type == CiteItem.Kind.BOOK || type == CiteItem.Kind.THESIS || type == CiteItem.Kind.REPORT) null else container,
            collectionTitle = record.series,
            volume = record.volume,
            issue = if (type == CiteItem.Kind.REPORT) null else record.issue,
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

    /** Maps an explicit CSL type when the record carries one, or infers one from its shape. */
    fun kind(recordType: String?, record: CiteRecord): CiteItem.Kind {
        // Unrecognised or null types fall through to inference from the record's fields.
        when (recordType) {
            "book" -> return CiteItem.Kind.BOOK
            "book_section" -> return CiteItem.Kind.CHAPTER
            "conference_proceedings" -> return CiteItem.Kind.PAPER_CONFERENCE
            "thesis" -> return CiteItem.Kind.THESIS
            "encyclopedia_article" -> return CiteItem.Kind.CHAPTER
            "web_page" -> return CiteItem.Kind.WEBPAGE
            "report" -> return CiteItem.Kind.REPORT
            "working_paper" -> return CiteItem.Kind.ARTICLE
            "journal", "magazine_article", "newspaper_article" -> return CiteItem.Kind.ARTICLE_JOURNAL
            else -> {}
        }
        // Without a declared type, a source marks a journal article; otherwise an arXiv id
        // marks a preprint and a publisher marks a book.
        return when {
            // Order matters: a record with both a source and an arXiv id counts as a journal
            // article, not a preprint.
            record.source != null -> CiteItem.Kind.ARTICLE_JOURNAL
            record.arxiv != null -> CiteItem.Kind.ARTICLE
            record.publisher != null -> CiteItem.Kind.BOOK
            else -> CiteItem.Kind.ARTICLE_JOURNAL
        }
    }

    /** Maps a metadata author to a CSL name, carrying the literal when there is no given name. */
    private fun name(author: CiteRecord.Author): CiteItem.Name {
        val given = author.given
        // A blank given name is treated like a missing one, so the family name alone goes out as a
        // literal.
        return if (given.isNullOrBlank()) CiteItem.Name.literal(author.family)
        else CiteItem.Name(family = author.family, given = given)
    }
}
