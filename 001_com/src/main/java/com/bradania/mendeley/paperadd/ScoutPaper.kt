package com.bradania.mendeley.paperadd

import com.bradania.mendeley.mendeley.MendeleyClient
import com.bradania.mendeley.rename.ArxivLookup
import com.bradania.mendeley.rename.PaperAuthorName
import org.json.JSONArray
import org.json.JSONObject

/**
 * A paper that can be added to the Mendeley library, built from a Mendeley
 * catalog record, a Crossref work, an arXiv entry or a library row.
 *
 * Every field is optional at the source, so all normalization lives here:
 * author names are split into first/last, catalog and Crossref types are mapped
 * to the API's document types, and identifiers are pulled out of wherever the
 * source put them.
 */
data class ScoutPaper(
    val title: String,
    val authors: List<MendeleyClient.Author>,
    val year: Int?,
    val venue: String?,
    val doi: String?,
    val arxiv: String?,
    /** A Mendeley API document type, never a catalog display name. */
    val type: String,
    /** Where the record came from. */
    val origin: Origin,
) {
    enum class Origin {
        /** A Mendeley catalog record. */
        MENDELEY,

        /** A Crossref work. */
        CROSSREF,

        /** arXiv, reached by id. */
        ARXIV,

        /** A document already in the user's library. */
        LIBRARY,
    }

    /** The first few display names, followed by "…" when there are more. */
    val authorsLine: String?
        get() {
            // Empty display names are left out of both the count and the list. With AUTHORS_SHOWN
            // = 3, five names show the first three followed by ", …".
            val names = authors.map { it.displayName }.filter { it.isNotEmpty() }
            if (names.isEmpty()) return null
            val head = names.take(AUTHORS_SHOWN).joinToString(", ")
            return if (names.size > AUTHORS_SHOWN) "$head, …" else head
        }

    /**
     * The JSON body for creating this paper as a document: identifiers go in
     * a nested object, not flat fields.
     */
    val createBody: JSONObject
        get() {
            val body =
                JSONObject()
                    .put("title", title)
                    .put("type", type)
            val people = JSONArray()
            for (author in authors) {
                val entry = JSONObject()
                if (author.firstName.isNotBlank()) entry.put("first_name", author.firstName)
                if (author.lastName.isNotBlank()) entry.put("last_name", author.lastName)
                // An author with both names blank adds no entry, and the authors key is omitted
                // when no entry remains.
                if (entry.length() > 0) people.put(entry)
            }
            if (people.length() > 0) body.put("authors", people)
            year?.let { body.put("year", it) }
            venue?.trim()?.takeIf { it.isNotEmpty() }?.let { body.put("source", it) }
            // Only identifiers we actually have.
            val identifiers = JSONObject()
            doi?.trim()?.takeIf { it.isNotEmpty() }?.let { identifiers.put("doi", it) }
            arxiv?.trim()?.takeIf { it.isNotEmpty() }?.let { identifiers.put("arxiv", it) }
            // The identifiers object is sent only when it holds at least one non-blank DOI or
            // arXiv id.
            if (identifiers.length() > 0) body.put("identifiers", identifiers)
            return body
        }

    companion object {
        const val AUTHORS_SHOWN = 3

        /** The document types the API accepts. */
        val MENDELEY_TYPES =
            setOf(
                "journal",
                "book",
                "generic",
                "book_section",
                "conference_proceedings",
                "working_paper",
                "report",
                "web_page",
                "thesis",
                "magazine_article",
                "statute",
                "patent",
                "newspaper_article",
                "computer_program",
                "hearing",
                "television_broadcast",
                "encyclopedia_article",
                "case",
                "film",
                "bill",
            )

        private val WHITESPACE = Regex("\\s+")

        /** From one catalog record; null when it has no title. */
        fun fromCatalog(
            record: JSONObject,
            asked: ScoutAddRequest,
        ): ScoutPaper? {
            val title = clean(record.string("title")) ?: return null
            val ids = record.optJSONObject("identifiers")
            val authors =
                record.optJSONArray("authors").objects()
                    .map { MendeleyClient.Author(it.string("first_name").orEmpty(), it.string("last_name").orEmpty()) }
                    .cleaned()
            // The catalog year may come as a number or a numeric string; other values, or a string
            // that does not parse, give a null year.
            val source = record.opt("year")
            val year =
                when (source) {
                    is Number -> source.toInt()
                    is String -> source.trim().toIntOrNull()
                    else -> null
                }
            val venue = clean(record.string("source"))
            // Identifiers in the record win; the values from the request are used only when the
            // record has none.
            val doi = clean(ids?.string("doi")) ?: asked.doi
            val arxiv = ScoutAdd.normalizedArxiv(ids?.string("arxiv")) ?: asked.arxiv
            return ScoutPaper(
                title = title,
                authors = authors,
                year = year,
                venue = venue,
                doi = doi,
                arxiv = arxiv,
                type = catalogType(record.string("type")),
                origin = Origin.MENDELEY,
            )
        }

        /** A Crossref work. */
        fun fromCrossref(
            work: JSONObject,
            asked: ScoutAddRequest,
        ): ScoutPaper? {
            // Crossref titles come as an array, and only the first entry is used.
            val title = clean(work.optJSONArray("title")?.optString(0)) ?: return null
            val authors =
                work.optJSONArray("author").objects().mapNotNull { person ->
                    val family = clean(person.string("family"))
                    if (family != null) {
                        MendeleyClient.Author(clean(person.string("given")).orEmpty(), family)
                    } else {
                        // Without a family/given pair, fall back to the single
                        // "name" field.
                        person.string("name")?.let { author(it) }
                    }
                }
            val year =
                work.optJSONObject("issued")?.optJSONArray("date-parts")?.optJSONArray(0)?.let {
                    // Crossref can send a null or empty first date part, and both mean no year.
                    // optInt returns 0 for a value it cannot read as an int, so such a value
                    // becomes year 0, not null.
                    if (it.length() > 0 && !it.isNull(0)) it.optInt(0) else null
                }
            // Falls back to the short container title only when the full one is missing or blank.
            val venue =
                clean(work.optJSONArray("container-title")?.optString(0))
                    ?: clean(work.optJSONArray("short-container-title")?.optString(0))
            val doi = clean(work.string("DOI")) ?: asked.doi
            return ScoutPaper(
                title = title,
                authors = authors,
                year = year,
                venue = venue,
                doi = doi,
                arxiv = asked.arxiv,
                type = crossrefType(work.string("type")),
                origin = Origin.CROSSREF,
            )
        }

        /** An arXiv entry. */
        fun fromArxiv(
            entry: ArxivLookup.Entry,
            id: String,
        ): ScoutPaper? {
            val title = clean(entry.title) ?: return null
            // Names that clean to null are dropped, and the rest are split by author().
            val authors = entry.authors.mapNotNull { author(it) }
            return ScoutPaper(
                title = title,
                authors = authors,
                year = entry.year,
                venue = "arXiv",
                // The DOI arXiv assigns to the paper.
                doi = "10.48550/arXiv.$id",
                arxiv = id,
                type = "working_paper",
                origin = Origin.ARXIV,
            )
        }

        /** A document the signed-in user already has. */
        fun fromLibrary(row: MendeleyClient.RemoteDocument): ScoutPaper {
            // Rebuild the parts only as well as the row supports: names in
            // order, but a first name only when the family name is the suffix
            // of the display name.
            val families = row.authors.split(", ")
            // When there are no display names, each family name is compared with itself below, so
            // the split leaves an empty first name and the family name as the surname.
            val entries =
                if (row.authorNames.isEmpty()) {
                    // Without display names, show the family names.
                    families.filter { it.isNotBlank() }
                } else {
                    row.authorNames
                }
            val authors =
                entries.mapIndexed { i, display ->
                    val family = families.getOrNull(i)?.trim().orEmpty()
                    // Splits only when the display name ends with this row's family name: ("Ada
                    // Lovelace", "Lovelace") gives first "Ada", last "Lovelace". Any other display
                    // name is kept whole as the surname.
                    if (family.isNotEmpty() && display.endsWith(family)) {
                        val first = display.dropLast(family.length).trim()
                        MendeleyClient.Author(first, family)
                    } else {
                        // Unsplittable: keep the name rather than misfile a
                        // surname into the given-name slot.
                        MendeleyClient.Author("", display)
                    }
                }
            return ScoutPaper(
                title = row.title,
                authors = authors,
                year = row.year,
                venue = row.source,
                doi = row.doi,
                arxiv = row.arxiv,
                // There is no remote entry to copy a type from.
                type = "journal",
                origin = Origin.LIBRARY,
            )
        }

        /** One full author name, split into given and family parts. */
        fun author(fullName: String): MendeleyClient.Author? {
            val name = clean(fullName) ?: return null
            // Family-first names ("Family, G.") put the given name after the
            // comma; otherwise the given name comes before the family name.
            val family = PaperAuthorName.familyName(name)
            // A family name equal to the whole name has nothing left to split off, so it falls
            // through to be stored whole as the surname.
            if (family != null && family != name) {
                val comma = name.indexOf(',')
                // With a comma, everything after the first comma is taken as the given name, so
                // "Curie, M." gives first "M.", last "Curie".
                return if (comma >= 0) {
                    MendeleyClient.Author(clean(name.substring(comma + 1)).orEmpty(), family)
                } else {
                    // The last occurrence is used, so a family name that also appears earlier in
                    // the string still leaves every preceding word as the given name.
                    val at = name.lastIndexOf(family)
                    if (at < 0) MendeleyClient.Author("", name) else {
                        MendeleyClient.Author(clean(name.substring(0, at)).orEmpty(), family)
                    }
                }
            }
            // No recognizable family — store it as the surname rather than
            // guess.
            return MendeleyClient.Author("", name)
        }

        /**
         * Lowercases the catalog type and keeps it when it is one of
         * [MENDELEY_TYPES]; anything else becomes "journal".
         */
        fun catalogType(catalog: String?): String {
            val slug = clean(catalog)?.lowercase()
            // Catalog types are compared in lowercase, so a value is kept only when it already
            // matches an API type spelling such as "book_section".
            if (slug != null && slug in MENDELEY_TYPES) return slug
            return "journal"
        }

        /**
         * Crossref work types → the API document types. A missing type counts
         * as a journal article; unknown types fall back to generic.
         */
        fun crossrefType(crossref: String?): String {
            // A null or blank type is treated as "journal-article", so it maps to "journal" and
            // not to "generic".
            return when (clean(crossref)?.lowercase() ?: "journal-article") {
                "journal-article" -> "journal"
                "book", "monograph", "reference-book", "edited-book", "book-set", "book-series" -> "book"
                "book-chapter", "book-section", "book-part", "reference-entry" -> "book_section"
                "proceedings-article", "proceedings" -> "conference_proceedings"
                "report", "report-series", "report-component" -> "report"
                "dissertation" -> "thesis"
                "posted-content" -> "working_paper"
                else -> "generic"
            }
        }

        private fun List<MendeleyClient.Author>.cleaned(): List<MendeleyClient.Author> {
            // Both parts are cleaned first, and only authors with both parts empty are dropped.
            return this.map { MendeleyClient.Author(clean(it.firstName).orEmpty(), clean(it.lastName).orEmpty()) }
                .filter { it.lastName.isNotEmpty() || it.firstName.isNotEmpty() }
        }

        /**
         * Trims the text and collapses every run of whitespace to one space. Null, an empty string
         * or whitespace alone all give null, so callers can use ?: to fall back.
         */
        internal fun clean(text: String?): String? {
            if (text == null) return null
            val collapsed =
                WHITESPACE.split(text)
                    .filter { it.isNotEmpty() }
                    .joinToString(" ")
            return collapsed.ifEmpty { null }
        }

        /** The value at [key], only when it is a string. */
        private fun JSONObject.string(key: String): String? = opt(key) as? String

        /**
         * Non-object elements are skipped, and a missing array gives an empty list.
         */
        private fun JSONArray?.objects(): List<JSONObject> {
            if (this == null) return emptyList()
            return (0 until length()).mapNotNull { optJSONObject(it) }
        }
    }
}
