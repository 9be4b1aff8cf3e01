/*
 * Converts a Mendeley document JSON object into a CiteItem. The document and a fallback record are
 * merged into a detailed CiteRecord, its Mendeley type is remapped by recordType (which calls
 * isPreprint for working papers), and the record is mapped by CiteItemRecord.item. Fields the
 * record does not carry, such as day, genre, accessed date and language, are then read straight
 * from the JSON through textOf and set on the returned item.
 */
package com.bradania.mendeley.cite.styles

import org.json.JSONObject

/**
 * Builds CiteItem values from Mendeley document payloads while preserving
 * Mendeley-specific fields (day, genre, accessed date, language).
 */
object CiteItemMendeley {
    fun item(
        document: JSONObject,
        fallback: CiteRecord,
        id: String = "",
    ): CiteItem {
        var record = CiteRecord.detailed(document, fallback)
        // The original Mendeley type is kept here because record.type is overwritten on the next
        // line, and the genre rule below needs the unmapped value.
        val mendeleyType = record.type
        record = record.copy(type = recordType(mendeleyType, record))
        val item = CiteItemRecord.item(record, id)

        val year = item.issued?.year
        // Accepts a number or a numeric string, so "12" gives 12 while "12th" gives null and the
        // day is left unset.
        val day = when (val value = document.opt("day")) {
            is Number -> value.toInt()
            is String -> value.toIntOrNull()
            else -> null
        }
        // A day is only applied when the item already has a year, and the existing month is
        // carried over even when it is null.
        if (year != null && day != null) {
            item.issued = CiteDate(
                year = year,
                month = item.issued?.month,
                day = day,
            )
        }
        item.genre = CiteText.clean(document.textOf("genre"))
        // A non-preprint working paper is remapped to "report" and becomes Kind.REPORT, so it gets
        // this default genre. A preprint is remapped to "working_paper" and becomes Kind.ARTICLE,
        // so no genre is added.
        if (item.genre == null && mendeleyType == "working_paper" && item.type == CiteItem.Kind.REPORT) {
            item.genre = "Working paper"
        }
        item.accessed = document.textOf("accessed")?.let(CiteDates::parse)
        item.language = CiteText.clean(document.textOf("language"))
        return item
    }

    /**
     * Returns null for types not listed, and CiteItemRecord.kind then falls back to its own
     * source, arXiv and publisher heuristics.
     */
    fun recordType(
        type: String?,
        record: CiteRecord,
    ): String? = when (type) {
        "journal",
        "report",
        "thesis",
        "web_page",
        "magazine_article",
        "book",
        "newspaper_article",
        "encyclopedia_article",
        "conference_proceedings",
        "book_section" -> type
        // Generic records: a source suggests a journal article, an arXiv id
        // a working paper; everything else is treated as a report.
        "generic" -> when {
            record.source != null -> "journal"
            record.arxiv != null -> "working_paper"
            else -> "report"
        }
        // Legal, media and software types are rendered as reports.
        "bill",
        "hearing",
        "patent",
        "statute",
        "case",
        "film",
        "television_broadcast",
        "computer_program" -> "report"
        "working_paper" -> if (isPreprint(record)) "working_paper" else "report"
        "preprint" -> "working_paper"
        else -> null
    }

    /**
     * The checks run in order: an arXiv id, then a case-insensitive substring match on source or
     * publisher, then DOI prefixes. For example, publisher "SomeRxiv" lowercases to "somerxiv",
     * contains "rxiv", and returns true.
     */
    fun isPreprint(record: CiteRecord): Boolean {
        if (record.arxiv != null) return true
        val source = listOfNotNull(record.source, record.publisher)
            .map { it.lowercase() }
        val serverNames = listOf("rxiv", "ssrn", "preprint", "research square")
        if (source.any { name -> serverNames.any(name::contains) }) return true
        // A missing DOI becomes an empty string, which contains none of the prefixes, so the
        // result is false.
        val doi = record.doi.orEmpty().lowercase()
        return listOf(
            "10.48550/",
            "10.1101/",
            "10.2139/ssrn",
            "10.21203/rs.",
            "10.20944/preprints",
        ).any(doi::contains)
    }

    /**
     * JSON null and values that are neither strings nor numbers yield null. Numbers are
     * stringified, so 2021 becomes "2021", and values that are blank after trimming also yield
     * null.
     */
    private fun JSONObject.textOf(key: String): String? {
        if (isNull(key)) return null
        return when (val value = opt(key)) {
            is String -> value
            is Number -> value.toString()
            else -> null
        }?.trim()?.takeIf(String::isNotEmpty)
    }
}
