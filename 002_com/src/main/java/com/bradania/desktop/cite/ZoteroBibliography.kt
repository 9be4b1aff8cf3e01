/*
 * Turns one item's JSON data into a bibliography record object, copying only fields whose trimmed
 * text is non-empty. The date is split into a year, taken from the first standalone four-digit
 * run, and a month, taken from a leading year-hyphen-month prefix. The item type is mapped through
 * TYPES, creators are split by role into authors and editors, and identifiers come from the DOI,
 * ISBN and ISSN fields plus an arXiv tag found in extra.
 */
package com.bradania.desktop.cite

import org.json.JSONArray
import org.json.JSONObject

/**
 * A Zotero item's data as the bibliography record [BibRecord] reads: title, people with
 * `last_name`/`first_name`, year and month, the record type, source, volume, issue, pages,
 * publisher, city, institution, edition, series, identifiers and websites.
 */
internal object ZoteroBibliography {

    /** Zotero item types by the record type BibTeX maps; any other type is generic. */
    private val TYPES = mapOf(
        "journalArticle" to "journal",
        "magazineArticle" to "magazine_article",
        "newspaperArticle" to "newspaper_article",
        "conferencePaper" to "conference_proceedings",
        "book" to "book",
        "bookSection" to "book_section",
        "encyclopediaArticle" to "encyclopedia_article",
        "thesis" to "thesis",
        "report" to "report",
        "preprint" to "working_paper",
    )

    /**
     * Matches a four-digit run anywhere in the date, so "Spring 2019" gives year 2019.
     */
    private val YEAR = Regex("""\b(\d{4})\b""")
    /**
     * Matches only when the date begins with a year and a hyphen: "2019-03-05" gives month 3,
     * while "March 2019" gives no month.
     */
    private val MONTH = Regex("""^\d{4}-(\d{2})""")
    /**
     * Captures the non-space text after the tag, so "arXiv: 2101.00001v2 [cs]" gives 2101.00001v2.
     */
    private val ARXIV = Regex("""arXiv:\s*(\S+)""", RegexOption.IGNORE_CASE)

    /** The record for one item's [data]. */
    fun record(data: JSONObject): JSONObject {
        // optString returns an empty string for a missing key, so absent, blank and
        // whitespace-only values all come back as null and are left out of the record.
        fun text(key: String): String? = data.optString(key).trim().takeIf { it.isNotEmpty() }
        val record = JSONObject()
        text("title")?.let { record.put("title", it) }
        // authors, editors, type and identifiers are always present, possibly as an empty array or
        // object; the other keys appear only when the item has them.
        record.put("authors", people(data, "author"))
        record.put("editors", people(data, "editor"))
        val date = text("date").orEmpty()
        YEAR.find(date)?.groupValues?.get(1)?.toIntOrNull()?.let { record.put("year", it) }
        MONTH.find(date)?.groupValues?.get(1)?.toIntOrNull()?.let { record.put("month", it) }
        // A missing itemType looks up null, which is not a key in TYPES, so it also becomes
        // generic.
        record.put("type", TYPES[text("itemType")] ?: "generic")
        // The first title the item is published in.
        listOf("publicationTitle", "proceedingsTitle", "bookTitle", "websiteTitle")
            .firstNotNullOfOrNull { text(it) }?.let { record.put("source", it) }
        // Only place is renamed, to city; the other fields keep their key.
        for ((from, to) in listOf(
            "volume" to "volume", "issue" to "issue", "pages" to "pages", "publisher" to "publisher",
            "place" to "city", "institution" to "institution", "edition" to "edition", "series" to "series",
        )) text(from)?.let { record.put(to, it) }
        val identifiers = JSONObject()
        text("DOI")?.let { identifiers.put("doi", it) }
        text("ISBN")?.let { identifiers.put("isbn", it) }
        text("ISSN")?.let { identifiers.put("issn", it) }
        // extra is searched untrimmed, and only the first arXiv tag is used.
        ARXIV.find(data.optString("extra"))?.let { identifiers.put("arxiv", it.groupValues[1]) }
        record.put("identifiers", identifiers)
        // The single url is stored as a one-element array.
        text("url")?.let { record.put("websites", JSONArray().put(it)) }
        text("citationKey")?.let { record.put("citation_key", it) }
        return record
    }

    /** The creators of [role]; a single-field name goes in as the last name. */
    private fun people(data: JSONObject, role: String): JSONArray {
        val out = JSONArray()
        val creators = data.optJSONArray("creators") ?: return out
        for (index in 0 until creators.length()) {
            // An entry that is not an object is skipped rather than failing the whole list.
            val creator = creators.optJSONObject(index) ?: continue
            if (creator.optString("creatorType") != role) continue
            // A non-empty single name takes priority and lastName and firstName are ignored;
            // without one, both are written, even when empty.
            val single = creator.optString("name").trim()
            out.put(
                if (single.isNotEmpty()) JSONObject().put("last_name", single)
                else JSONObject().put("last_name", creator.optString("lastName").trim())
                    .put("first_name", creator.optString("firstName").trim()),
            )
        }
        return out
    }
}
