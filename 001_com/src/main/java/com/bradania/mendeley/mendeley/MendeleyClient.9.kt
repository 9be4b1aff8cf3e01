package com.bradania.mendeley.mendeley

import java.time.Instant
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import org.json.JSONArray
import org.json.JSONObject

class MendeleyClient {

    companion object {
        /**
         * The row the client shows after a POST, from what it sent and what came back.
         *
         * A value the remote reported always wins. Only a field the POST came back without is
         * filled in from what was sent; created and last_modified fall back to [now].
         */
        internal fun createdRow(doc: JSONObject, sent: JSONObject, now: Instant): RemoteDocument {
            val row = parseDocument(doc)
            val sentAuthors = (sent.optJSONArray("authors")?.let { authorsArray ->
                (0 until authorsArray.length()).mapNotNull { authorsArray.optJSONObject(it) }
            } ?: emptyList())
                .map { Author(it.optString("first_name"), it.optString("last_name")) }
                .filter { it.displayName.isNotBlank() }
            val sentIds = sent.optJSONObject("identifiers")
            val stamp = now.toString()

            return row.copy(
                title = doc.optString("title").trim().ifEmpty { sent.optString("title") },
                authors = row.authors.ifBlank { sentAuthors.joinToString(", ") { author -> author.displayName } },
                authorNames = row.authorNames.ifEmpty { sentAuthors.map { it.displayName } },
                year = row.year ?: if (sent.has("year")) sent.optInt("year") else null,
                source = row.source ?: sent.optString("source").trim().ifEmpty { null },
                doi = row.doi ?: sentIds?.optString("doi")?.trim()?.lowercase()?.ifEmpty { null },
                arxiv = row.arxiv ?: sentIds?.optString("arxiv")?.trim()?.lowercase()?.ifEmpty { null },
                created = row.created ?: stamp,
                lastModified = row.lastModified ?: stamp,
            )
        }

        /** A Mendeley document object to the fields it assigned plus its authors. */
        internal fun createdDocument(doc: JSONObject): CreatedDocument =
            CreatedDocument(parseDocument(doc), readAuthors(doc))

        internal fun readAuthors(doc: JSONObject): List<Author> {
            val arr = doc.optJSONArray("authors") ?: return emptyList()
            // getJSONObject throws on an entry that is not an object. The sent-authors path in
            // createdRow skips such entries through optJSONObject instead.
            return (0 until arr.length()).map { arr.getJSONObject(it) }
                .map { Author(it.optString("first_name"), it.optString("last_name")) }
                .filter { it.displayName.isNotBlank() }
        }

        /** The PATCH body that writes a document's title, and its authors and year when given.
         * An author's first name is only sent when it is not blank. */
        internal fun metadataPatch(title: String, authors: List<Author>?, year: Int?): JSONObject =
            JSONObject().put("title", title).apply {
                // A null list leaves authors out of the PATCH, but an empty list sends an empty
                // array.
                if (authors != null) put("authors", JSONArray().apply {
                    for (author in authors) put(JSONObject().apply {
                        put("last_name", author.lastName)
                        // A blank first name is left out of the body, while the last name is
                        // always written.
                        if (author.firstName.isNotBlank()) put("first_name", author.firstName)
                    })
                })
                if (year != null) put("year", year)
            }

        /** The same client with every timeout raised to at least [patientMillis]; returned
         * unchanged when it is already that patient. */
        internal fun patient(client: OkHttpClient, patientMillis: Long): OkHttpClient =
            if (client.connectTimeoutMillis >= patientMillis && client.writeTimeoutMillis >= patientMillis &&
                client.readTimeoutMillis >= patientMillis
            ) {
                // The same instance is returned, so no builder is made when the client is already
                // patient enough.
                client
            } else {
                // Each timeout is raised separately with maxOf, so a longer timeout that is
                // already set is never shortened.
                client.newBuilder()
                    .connectTimeout(maxOf(client.connectTimeoutMillis.toLong(), patientMillis), TimeUnit.MILLISECONDS)
                    .writeTimeout(maxOf(client.writeTimeoutMillis.toLong(), patientMillis), TimeUnit.MILLISECONDS)
                    .readTimeout(maxOf(client.readTimeoutMillis.toLong(), patientMillis), TimeUnit.MILLISECONDS)
                    .build()
            }

        /** A document's tags parsed from its detail response. */
        internal fun parseDocumentTags(doc: JSONObject): DocumentTags {
            val tagsArray = doc.optJSONArray("tags")
            val tags = tagsArray?.let { arr ->
                (0 until arr.length())
                    .filterNot { arr.isNull(it) }
                    .map { arr.optString(it) }
            } ?: emptyList()
            return DocumentTags(
                id = doc.getString("id"),
                tags = tags.filter { it.isNotBlank() },
                groupId = if (doc.isNull("group_id")) null else doc.optString("group_id").ifEmpty { null },
            )
        }

        /** A document's notes and last_modified parsed from its detail response. notes is null
         * when it is missing or null; last_modified is null when it is missing, null or empty. */
        internal fun parseDocumentNotes(doc: JSONObject): MendeleyNotesField.Current {
            // isNull is true for both a missing key and JSON null, and either gives null notes. An
            // empty string is kept as-is.
            val notes = if (doc.isNull("notes")) null else doc.optString("notes")
            val lastModified = if (doc.isNull("last_modified")) null
            else doc.optString("last_modified").ifEmpty { null }
            return MendeleyNotesField.Current(notes, lastModified)
        }

        /** The PATCH body that replaces a document's tag array. */
        internal fun tagsPatch(tags: List<String>): ByteArray =
            JSONObject().put("tags", JSONArray(tags)).toString().toByteArray(Charsets.UTF_8)

        /** An ASCII-only filename for a PDF: printable ASCII without double quotes, "import" when
         * nothing usable is left, always ending in .pdf. */
        fun asciiPdfFilename(name: String): String {
            val safe = name
                .filter { it.code in 32..126 && it != '"' }
                .ifBlank { "import" }
            // An existing .PDF suffix in any case is kept, so no second extension is added.
            return if (safe.endsWith(".pdf", ignoreCase = true)) safe else "$safe.pdf"
        }

        /** The URL marked rel=next in a Link header, or null when there is none. */
        internal fun nextLink(header: String): String? {
            for (part in header.split(",")) {
                val segments = part.split(";").map { it.trim() }
                val url = segments.first()
                // Both the quoted and the bare form of rel are accepted. A segment holding only
                // the URL never matches.
                if (segments.any { it.contains("rel=\"next\"") || it.contains("rel=next") }) {
                    return url.trim('<', '>')
                }
            }
            return null
        }

        /** True when following the server's `next` links would not end: the URL was requested
         * before, or more than [cap] pages have been requested. Records [url] as requested. */
        internal fun pageLinksDoNotEnd(requested: MutableSet<String>, url: String, cap: Int): Boolean =
            !requested.add(url) || requested.size > cap
    }
}
