package com.bradania.mendeley.mendeley

import com.bradania.mendeley.library.PaperWebPage
import com.bradania.mendeley.util.percentEncode
import org.json.JSONObject

class MendeleyClient {

    /** One author, built from separate first and last names or from a written name line. */
    data class Author(val firstName: String, val lastName: String) {
        /**
         * Blank parts are skipped, so no stray space appears when a name is missing.
         */
        val displayName: String
            get() = listOf(firstName, lastName).filter { it.isNotBlank() }.joinToString(" ")

        companion object {
            // The last whitespace-separated word is the last name and the rest is the first name.
            // "Plato" gives an empty first name, and a blank line gives two empty names.
            fun written(line: String): Author {
                val parts = line.trim().split(Regex("\\s+"))
                return Author(parts.dropLast(1).joinToString(" "), parts.last())
            }
        }
    }

    companion object {
        internal fun parseDocument(doc: JSONObject): RemoteDocument {
            val authors = doc.optJSONArray("authors")
                ?.let { array -> (0 until array.length()).map { array.getJSONObject(it) } }
                .orEmpty()
            // A missing year or file_attached gives null, not 0 or false. An explicit JSON null
            // citation_key also gives null. Tags and keywords are merged with blanks dropped and
            // duplicates removed, keeping first-seen order. doi and arxiv are lowercased, and
            // empty ones become null.
            return RemoteDocument(
                id = doc.getString("id"),
                title = doc.optString("title", "(no title)"),
                year = if (doc.has("year")) doc.getInt("year") else null,
                authors = authors.joinToString(", ") { author ->
                    listOf(author.optString("first_name"), author.optString("last_name"))
                        .filter { it.isNotBlank() }.joinToString(" ")
                },
                authorNames = readAuthors(doc).map { it.displayName },
                source = doc.optString("source").takeIf { it.isNotEmpty() },
                read = doc.optBoolean("read", false),
                starred = doc.optBoolean("starred", false),
                created = doc.optString("created").takeIf { it.isNotEmpty() },
                lastModified = doc.optString("last_modified").takeIf { it.isNotEmpty() },
                keywords = listOf("tags", "keywords")
                    .flatMap { key -> doc.optJSONArray(key)?.let { a -> (0 until a.length()).map { a.getString(it) } }.orEmpty() }
                    .filter { it.isNotBlank() }.distinct(),
                authored = doc.optBoolean("authored", false),
                doi = doc.optJSONObject("identifiers")?.optString("doi")
                    ?.lowercase()?.takeIf { it.isNotEmpty() },
                arxiv = doc.optJSONObject("identifiers")?.optString("arxiv")
                    ?.lowercase()?.takeIf { it.isNotEmpty() },
                fileAttached = if (doc.has("file_attached")) doc.optBoolean("file_attached") else null,
                citationKey = if (doc.isNull("citation_key")) null
                    else doc.optString("citation_key").trim().takeIf { it.isNotEmpty() },
                webAddress = webAddress(doc),
            )
        }

        /** The first of the payload's websites that is a usable web URL. */
        internal fun webAddress(doc: JSONObject): String? {
            val websites = doc.optJSONArray("websites") ?: return null
            // Entries may be objects with a "url" field or plain strings. The first entry that
            // PaperWebPage.webUrl accepts is returned, and later entries are never read.
            return (0 until websites.length()).asSequence()
                .mapNotNull { index ->
                    websites.optJSONObject(index)?.optString("url")
                        ?: websites.optString(index)
                        ?.takeIf { it.isNotEmpty() }
                }
                .firstOrNull { PaperWebPage.webUrl(it) != null }
        }

        /** The catalog URL for a doi (preferred) or arXiv id, or null when neither is known. */
        internal fun catalogUrl(apiBase: String, doi: String?, arxiv: String?): String? {
            // A non-blank doi always wins over arxiv, and the value used is trimmed.
            val (name, value) = when {
                !doi.isNullOrBlank() -> "doi" to doi.trim()
                !arxiv.isNullOrBlank() -> "arxiv" to arxiv.trim()
                else -> return null
            }
            // Trimming the trailing slash keeps "base/" and "base" from giving "base//catalog".
            // Slashes, colons and similar stay unescaped in the value, so doi "10.1/x" gives
            // "base/catalog?doi=10.1/x&view=bib".
            return "${apiBase.trimEnd('/')}/catalog?$name=" +
                value.percentEncode("-._~!\$'()*,;:@/?") + "&view=bib"
        }
    }
}
