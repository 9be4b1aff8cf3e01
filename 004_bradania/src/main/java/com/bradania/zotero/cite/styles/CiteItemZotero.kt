/*
 * Converts a Zotero item JSON object into a CSL CiteItem. item() turns the item type into a CSL
 * kind through zoteroTypes and splits the creators into author and editor lists. It then fills
 * each CSL field from the first non-blank value among several Zotero field names. The DOI falls
 * back to a doi line in the extra field, read through extraLines. Every field is read through
 * itemText, which accepts strings or numbers and drops blank values; a supplied parsedDate wins
 * over the raw date string.
 */
package com.bradania.zotero.cite.styles

import com.bradania.mendeley.cite.styles.CiteDates
import com.bradania.mendeley.cite.styles.CiteItem
import org.json.JSONArray
import org.json.JSONObject

/** Maps a Zotero item to the CSL [CiteItem] value object. */
object CiteItemZotero {

    /** Zotero item types mapped to CSL type names; unlisted types pass through unchanged. */
    val zoteroTypes: Map<String, String> = mapOf(
        "journalArticle" to "article-journal",
        "magazineArticle" to "article-magazine",
        "newspaperArticle" to "article-newspaper",
        "book" to "book",
        "bookSection" to "chapter",
        "conferencePaper" to "paper-conference",
        "thesis" to "thesis",
        "report" to "report",
        "webpage" to "webpage",
        "blogPost" to "post-weblog",
        "forumPost" to "post",
        "preprint" to "article",
        "manuscript" to "manuscript",
        "encyclopediaArticle" to "entry-encyclopedia",
        "dictionaryEntry" to "entry-dictionary",
        "document" to "document",
        "dataset" to "dataset",
        "computerProgram" to "software",
        "standard" to "standard",
        "patent" to "patent",
    )

    /**
     * Maps a Zotero item JSON object to a CSL [CiteItem]. [key] overrides the object's own
     * `key` field, and [parsedDate] (a Zotero metadata `parsedDate`) takes precedence over
     * the raw `date` string when supplied.
     */
    fun item(item: JSONObject, key: String? = null, parsedDate: String? = null): CiteItem {
        // A missing or blank itemType is treated as a journal article.
        val itemType = itemText(item, "itemType") ?: "journalArticle"
        // Types absent from the map go to fromCsl unchanged; for example "preprint" becomes
        // "article", while an unlisted "artwork" is passed as "artwork".
        val type = CiteItem.Kind.fromCsl(zoteroTypes[itemType] ?: itemType)
        // The extra field is parsed once up front; only its doi entry is read below.
        val extra = extraLines(itemText(item, "extra"))

        val authors = mutableListOf<CiteItem.Name>()
        val editors = mutableListOf<CiteItem.Name>()
        // A missing or non-array creators value gives a loop bound of zero, so the non-null
        // assertion below runs only when the array exists.
        val creators = item.opt("creators") as? JSONArray
        for (i in 0 until (creators?.length() ?: 0)) {
            // Entries that are not JSON objects are skipped.
            val creator = creators!!.opt(i) as? JSONObject ?: continue
            // A creator without a creatorType counts as an author.
            val role = string(creator.opt("creatorType")) ?: "author"
            // A non-blank single name field takes priority over the last and first name fields and
            // becomes a literal name.
            val whole = string(creator.opt("name"))?.trim()?.takeIf { it.isNotEmpty() }
            val name = when {
                whole != null -> CiteItem.Name.literal(whole)
                else -> {
                    val last = string(creator.opt("lastName"))?.trim()?.takeIf { it.isNotEmpty() }
                    val first = string(creator.opt("firstName"))?.trim()?.takeIf { it.isNotEmpty() }
                    // A creator with neither part is dropped from both lists.
                    if (last == null && first == null) continue
                    // A lone family or given name becomes a literal name.
                    if (last != null && first != null) CiteItem.Name(family = last, given = first)
                    else CiteItem.Name.literal(last ?: first ?: "")
                }
            }
            // Roles that are neither editor nor in authorRoles, such as "translator", are
            // discarded.
            when (role) {
                "editor" -> editors.add(name)
                in authorRoles -> authors.add(name)
            }
        }

        // Each chained field list is tried in order and the first non-blank value wins; a thesis
        // with only university "X" gets publisher "X". The id falls back to the item's own key,
        // then to an empty string.
        return CiteItem(
            id = key ?: itemText(item, "key").orEmpty(),
            type = type,
            title = itemText(item, "title"),
            authors = authors,
            editors = editors,
            containerTitle = itemText(item, "publicationTitle")
                ?: itemText(item, "proceedingsTitle")
                ?: itemText(item, "bookTitle")
                ?: itemText(item, "websiteTitle")
                ?: itemText(item, "blogTitle")
                ?: itemText(item, "forumTitle")
                ?: itemText(item, "encyclopediaTitle")
                ?: itemText(item, "dictionaryTitle"),
            collectionTitle = itemText(item, "series"),
            volume = itemText(item, "volume"),
            issue = itemText(item, "issue"),
            page = itemText(item, "pages"),
            publisher = itemText(item, "publisher")
                ?: itemText(item, "university")
                ?: itemText(item, "institution")
                ?: itemText(item, "repository")
                ?: itemText(item, "label")
                ?: itemText(item, "company"),
            publisherPlace = itemText(item, "place"),
            edition = itemText(item, "edition"),
            genre = itemText(item, "thesisType")
                ?: itemText(item, "reportType")
                ?: itemText(item, "websiteType")
                ?: itemText(item, "genre"),
            number = itemText(item, "reportNumber")
                ?: itemText(item, "archiveID")
                ?: itemText(item, "number"),
            doi = itemText(item, "DOI") ?: extra["doi"],
            url = itemText(item, "url"),
            isbn = itemText(item, "ISBN"),
            issued = (parsedDate?.let { CiteDates.parse(it) }
                ?: itemText(item, "date")?.let { CiteDates.parse(it) }),
            accessed = itemText(item, "accessDate")?.let { CiteDates.parse(it) },
            language = itemText(item, "language"),
        )
    }

    /** Creator roles that go into the CSL `author` list; editors are collected separately. */
    private val authorRoles = setOf(
        "author", "presenter", "programmer", "inventor", "artist", "director",
        "podcaster", "cartographer", "interviewee", "sponsor", "performer",
    )

    /** Parses `name: value` lines of a Zotero `extra` field into a map keyed by the lower-cased name. */
    fun extraLines(extra: String?): Map<String, String> {
        // Lines that don't match the pattern are ignored. When a name repeats, toMap keeps the
        // last value. For example, "DOI: 10.1/x" maps "doi" to "10.1/x".
        return (extra ?: "").lines().mapNotNull { line ->
            extraLine.find(line)?.let { it.groupValues[1].lowercase() to it.groupValues[2] }
        }.toMap()
    }

    /**
     * Blank or whitespace-only values become null, so the elvis chains in item() move on to the
     * next field.
     */
    private fun itemText(item: JSONObject, field: String): String? =
        string(item.opt(field))?.trim()?.takeIf { it.isNotEmpty() }

    /**
     * Numbers, such as a numeric volume, are returned as their toString form; JSON null, booleans
     * and nested objects give null.
     */
    internal fun string(value: Any?): String? = when (value) {
        is String -> value
        is Number -> value.toString()
        else -> null
    }

    private val extraLine = Regex("""^\s*([A-Za-z ]+?)\s*:\s*(.+?)\s*$""")
}
