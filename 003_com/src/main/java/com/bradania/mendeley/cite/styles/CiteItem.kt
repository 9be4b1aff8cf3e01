/*
 * Models one bibliographic record and builds it from a CSL-JSON object. Free-text constructor
 * parameters pass through CiteText.clean, and DOI, URL and ISBN pass through CiteText.identifier,
 * so stored values start out normalized. Values assigned to the var properties later are not
 * re-cleaned. fromCsl reads strings, name lists and dates with local helpers and maps the type
 * string through Kind.fromCsl. Equality, hashing and toString all derive from one ordered field
 * list, so two items are equal only when every listed field matches.
 */
package com.bradania.mendeley.cite.styles

import org.json.JSONArray
import org.json.JSONObject

/**
 * Bibliographic record in CSL terms. Human-entered strings are cleaned on construction;
 * DOI, URL and ISBN are normalized as identifiers.
 */
class CiteItem(
    var id: String = "",
    var type: Kind = Kind.ARTICLE_JOURNAL,
    title: String? = null,
    var authors: List<Name> = emptyList(),
    var editors: List<Name> = emptyList(),
    containerTitle: String? = null,
    collectionTitle: String? = null,
    volume: String? = null,
    issue: String? = null,
    page: String? = null,
    publisher: String? = null,
    publisherPlace: String? = null,
    edition: String? = null,
    genre: String? = null,
    number: String? = null,
    doi: String? = null,
    url: String? = null,
    isbn: String? = null,
    var issued: CiteDate? = null,
    var accessed: CiteDate? = null,
    language: String? = null,
) {
    /**
     * Each constant carries the exact CSL type string that fromCsl matches first.
     */
    enum class Kind(val csl: String) {
        ARTICLE_JOURNAL("article-journal"), BOOK("book"), CHAPTER("chapter"),
        PAPER_CONFERENCE("paper-conference"), THESIS("thesis"), REPORT("report"),
        WEBPAGE("webpage"), ARTICLE("article");

        /** Maps a CSL type string; unknown types fall back to ARTICLE_JOURNAL. */
        companion object {
            /**
             * An exact csl match wins; otherwise related CSL types fold into the nearest supported
             * kind, e.g. "post-weblog" gives WEBPAGE and "dataset" gives REPORT, and anything
             * else, including the empty string, gives ARTICLE_JOURNAL.
             */
            fun fromCsl(type: String): Kind =
                entries.firstOrNull { it.csl == type } ?: when (type) {
                    "collection", "book-series", "periodical", "classic" -> BOOK
                    "entry", "entry-dictionary", "entry-encyclopedia" -> CHAPTER
                    "article-newspaper", "article-magazine", "review-book", "review" -> ARTICLE_JOURNAL
                    "post", "post-weblog" -> WEBPAGE
                    "patent", "legislation", "standard", "report-series",
                    "dataset", "software", "document" -> REPORT
                    "manuscript", "working-paper" -> ARTICLE
                    else -> ARTICLE_JOURNAL
                }
        }
    }

    /** Personal name (family/given) or a literal name. */
    class Name private constructor(
        val family: String?, val given: String?, val literal: String?
    ) {
        /**
         * Public path for personal names: both parts are cleaned and literal stays null, which
         * isCJKOrder relies on.
         */
        constructor(family: String?, given: String? = null) :
            this(CiteText.clean(family), CiteText.clean(given), null)

        /** True for a personal name whose family name is not Romanesque. */
        val isCJKOrder: Boolean get() = literal == null && family != null && !CiteText.hasRomanesque(family)

        companion object {
            // If cleaning returns null the uncleaned input is kept, so a literal name always holds
            // a non-null literal.
            fun literal(literal: String) = Name(null, null, CiteText.clean(literal) ?: literal)
        }

        /**
         * Value equality over all three parts; hashCode uses the same three values in the same
         * order so the two stay consistent.
         */
        override fun equals(other: Any?) =
            other is Name && other.family == family && other.given == given && other.literal == literal

        override fun hashCode() = listOf(family, given, literal).hashCode()

        override fun toString() = if (literal != null) "Name(literal=$literal)" else "Name($family, $given)"
    }

    // Cleaned on construction.
    var title: String? = CiteText.clean(title)
    var containerTitle: String? = CiteText.clean(containerTitle)
    var collectionTitle: String? = CiteText.clean(collectionTitle)
    var volume: String? = CiteText.clean(volume)
    var issue: String? = CiteText.clean(issue)
    var page: String? = CiteText.clean(page)
    var publisher: String? = CiteText.clean(publisher)
    var publisherPlace: String? = CiteText.clean(publisherPlace)
    var edition: String? = CiteText.clean(edition)
    var genre: String? = CiteText.clean(genre)
    var number: String? = CiteText.clean(number)
    /**
     * Identifiers go through CiteText.identifier rather than clean.
     */
    var doi: String? = CiteText.identifier(doi)
    var url: String? = CiteText.identifier(url)
    var isbn: String? = CiteText.identifier(isbn)
    var language: String? = CiteText.clean(language)

    /** English-cataloged (language unknown -> assume yes). */
    val isEnglish: Boolean
        get() = language?.lowercase()?.let { it.isEmpty() || it.startsWith("en") } ?: true

    /** Linked https DOI for display; null if absent. */
    val doiURL: String?
        get() {
            val doi = doi ?: return null
            // Any value starting with "http" in any case is returned unchanged.
            if (doi.lowercase().startsWith("http")) return doi
            var bare = doi
            for (prefix in listOf("doi:", "DOI:", "doi.org/", "dx.doi.org/")) {
                if (bare.startsWith(prefix)) bare = bare.substring(prefix.length)
            }
            return "https://doi.org/" + CiteText.trim(bare)
        }

    /** Bare DOI without any https://doi.org/ prefix (for copying). Null if absent. */
    val doiBare: String?
        get() {
            val doi = doi ?: return null
            for (p in listOf("https://doi.org/", "http://doi.org/", "https://dx.doi.org/", "http://dx.doi.org/", "doi:", "DOI:")) {
                if (doi.startsWith(p)) return doi.substring(p.length)
            }
            return doi
        }

    /**
     * Single ordered list behind equals, hashCode and toString; a property left out of it plays no
     * part in equality.
     */
    private fun fields() = listOf(
        id, type, title, authors, editors, containerTitle, collectionTitle, volume,
        issue, page, publisher, publisherPlace, edition, genre, number, doi, url, isbn,
        issued, accessed, language,
    )

    override fun equals(other: Any?): Boolean = other is CiteItem && other.fields() == fields()

    override fun hashCode(): Int = fields().hashCode()

    override fun toString(): String = "CiteItem(${fields().joinToString()})"

    companion object {
        /** Decode a CSL-JSON object into a CiteItem. */
        fun fromCsl(json: JSONObject): CiteItem {
            // A numeric value such as a volume of 12 becomes "12"; arrays, objects and absent keys
            // give null.
            fun s(key: String): String? =
                when (val v = json.opt(key)) {
                    is String -> v
                    is Number -> v.toString()
                    else -> null
                }

            // Entries that are not objects are skipped. A literal wins over family and given. A
            // name with only a given part is stored as the family name, e.g. {"given":"Plato"}
            // becomes Name("Plato", null). Entries with neither part are dropped.
            fun names(key: String): List<Name> {
                val arr = json.opt(key) as? JSONArray ?: return emptyList()
                return (0 until arr.length()).mapNotNull { i ->
                    val obj = arr.opt(i) as? JSONObject ?: return@mapNotNull null
                    (obj.opt("literal") as? String)?.let { l -> return@mapNotNull Name.literal(l) }
                    val family = obj.opt("family") as? String
                    val given = obj.opt("given") as? String
                    if (family == null && given == null) null else Name(family ?: given, if (family == null) null else given)
                }
            }

            fun date(key: String): CiteDate? {
                val obj = json.opt(key) as? JSONObject ?: return null
                val parts = (obj.opt("date-parts") as? JSONArray)?.opt(0) as? JSONArray
                if (parts != null && parts.length() > 0) {
                    // Only the first inner array, the start date, is read; a first element of any
                    // other type rejects the whole date without falling back to raw or literal.
                    if (parts.opt(0) !is Number && parts.opt(0) !is String) return null
                    val p = (0 until parts.length()).map { parts.opt(it) }.map {
                        when (it) {
                            is Number -> it.toInt()
                            is String -> it.toIntOrNull()
                            else -> null
                        }
                    }
                    // Unparseable parts become null; a null year returns null, while later nulls
                    // only leave month or day unset, e.g. [2020, "x"] gives year 2020 with no
                    // month.
                    val year = p.firstOrNull() ?: return null
                    return CiteDate(year, p.getOrNull(1), p.getOrNull(2))
                }
                // Reached only when date-parts is missing or empty; raw is preferred to literal,
                // and the chosen text is handed to CiteDates.parse.
                val raw = obj.opt("raw") as? String ?: obj.opt("literal") as? String
                return raw?.let { CiteDates.parse(it) }
            }

            // A missing id becomes an empty string, and a missing type passes "" to Kind.fromCsl,
            // giving ARTICLE_JOURNAL. The identifier fields are read from the upper-case keys DOI,
            // URL and ISBN.
            return CiteItem(
                id = s("id") ?: "",
                type = Kind.fromCsl(s("type") ?: ""),
                title = s("title"),
                authors = names("author"),
                editors = names("editor"),
                containerTitle = s("container-title"),
                collectionTitle = s("collection-title"),
                volume = s("volume"),
                issue = s("issue"),
                page = s("page"),
                publisher = s("publisher"),
                publisherPlace = s("publisher-place"),
                edition = s("edition"),
                genre = s("genre"),
                number = s("number"),
                doi = s("DOI"),
                url = s("URL"),
                isbn = s("ISBN"),
                issued = date("issued"),
                accessed = date("accessed"),
                language = s("language"),
            )
        }
    }
}
