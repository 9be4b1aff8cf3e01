package com.bradania.mendeley.cite.styles

import org.json.JSONArray
import org.json.JSONObject

/**
 * Bibliographic data for one document: title, authors, year, identifiers and the other
 * fields a citation style can draw on.
 */
data class CiteRecord(
    val title: String,
    val authors: List<Author> = emptyList(),
    val year: Int? = null,
    /** 1..12 when the document carries a month, otherwise null. */
    val month: Int? = null,
    /** Document type as stored in the document JSON. */
    val type: String? = null,
    /** Journal / volume-level source title. */
    val source: String? = null,
    val volume: String? = null,
    val issue: String? = null,
    /** A page range. */
    val pages: String? = null,
    val publisher: String? = null,
    val city: String? = null,
    val institution: String? = null,
    val edition: String? = null,
    val series: String? = null,
    val editors: List<Author> = emptyList(),
    val doi: String? = null,
    val arxiv: String? = null,
    val isbn: String? = null,
    val url: String? = null,
    /** Whether the record describes an on-device original. */
    val local: Boolean = false,
) {
    data class Author(val family: String, val given: String? = null)

    companion object {
        /**
         * Builds a record from a document JSON; title, authors, year, source, DOI and arXiv id
         * fall back to [fallback] where the document lacks them, and [local] is taken from it.
         */
        fun detailed(doc: JSONObject, fallback: CiteRecord): CiteRecord {
            val ids = doc.optJSONObject("identifiers")
            val websites = doc.optJSONArray("websites")
            return CiteRecord(
                title = doc.optText("title") ?: fallback.title,
                authors = doc.optJSONArray("authors").authorsOf().ifEmpty { fallback.authors },
                year = if (doc.has("year") && !doc.isNull("year")) doc.optInt("year").takeIf { it > 0 } else fallback.year,
                month = if (doc.has("month") && !doc.isNull("month")) doc.optInt("month").takeIf { it in 1..12 } else null,
                type = doc.optText("type"),
                source = doc.optText("source") ?: fallback.source,
                volume = doc.optText("volume"),
                issue = doc.optText("issue"),
                pages = doc.optText("pages"),
                publisher = doc.optText("publisher"),
                city = doc.optText("city"),
                institution = doc.optText("institution"),
                edition = doc.optText("edition"),
                series = doc.optText("series"),
                editors = doc.optJSONArray("editors").authorsOf(),
                doi = ids.idOf("doi") ?: fallback.doi,
                arxiv = ids.idOf("arxiv") ?: fallback.arxiv,
                isbn = ids.idOf("isbn"),
                url = run {
                    // First website entry that looks like a web link.
                    var u: String? = null
                    // A missing websites array gives zero iterations and a null url.
                    for (i in 0 until (websites?.length() ?: 0)) {
                        // Only entries starting with "http" qualify, so "https" links pass too;
                        // blank entries and non-string values that come back empty are skipped.
                        val candidate = websites?.optString(i)?.trim()?.takeIf { it.startsWith("http") }
                        if (candidate != null) {
                            u = candidate
                            break
                        }
                    }
                    u
                },
                local = fallback.local,
            )
        }

        /**
         * A JSON null gives null here rather than the text "null" that optString would return;
         * whitespace-only values also count as missing.
         */
        private fun JSONObject.optText(key: String): String? =
            if (isNull(key)) null else optString(key).trim().takeIf { it.isNotEmpty() }

        private fun JSONArray?.authorsOf(): List<Author> {
            val array = this ?: return emptyList()
            // Entries that are not objects, or have neither name part, are dropped; an empty
            // result lets the caller use the fallback authors.
            return (0 until array.length()).mapNotNull { i ->
                val o = array.optJSONObject(i) ?: return@mapNotNull null
                val family = o.optText("last_name").orEmpty()
                val given = o.optText("first_name").orEmpty()
                when {
                    family.isNotEmpty() -> Author(family, given.takeIf { it.isNotEmpty() })
                    // A name with only a first part becomes the family name, so it still prints in
                    // styles that require one.
                    given.isNotEmpty() -> Author(given)
                    else -> null
                }
            }
        }

        /**
         * Identifiers absent from the object, or an absent identifiers object, give null so the
         * fallback DOI or arXiv id applies.
         */
        private fun JSONObject?.idOf(key: String): String? = this?.optText(key)
    }
}
