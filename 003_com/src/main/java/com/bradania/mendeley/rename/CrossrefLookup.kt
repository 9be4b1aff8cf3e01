/*
 * Queries the Crossref REST API by DOI or by a bibliographic title search, and maps a work JSON
 * object to PaperMetadata. Every request goes through get, which adds the User-Agent header and
 * returns null on 404. get throws PaperLookupException on other non-2xx statuses and wraps JSON
 * errors from the decode lambda in PaperLookupMalformedException. A non-empty mailto is added as a
 * query parameter to each request. workMetadata reads only the object it is given and serves both
 * the DOI path and the title path.
 */
package com.bradania.mendeley.rename

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Looks up paper metadata on Crossref.
 *
 * Network I/O goes through the injected [fetch]; [workMetadata] only parses.
 */
class CrossrefLookup(
    private val mailto: String? = null,
    private val fetch: suspend (PaperLookupRequest) -> PaperLookupResponse = okHttpPaperLookupFetch,
) {
    suspend fun metadataForDoi(doi: String): PaperMetadata? {
        // The DOI is encoded into the path by percentEncodePath. This request has no select
        // parameter, so the full work comes back.
        val url = "$API/works/${percentEncodePath(doi)}" +
            query(mailtoItems())
        return get(url) { body ->
            val message = JSONObject(body).getJSONObject("message")
            CrossrefLookup.workMetadata(message)
        }
    }

    /** The Crossref work for [doi] as Crossref gives it (the `message`), or null when it has none. */
    suspend fun work(doi: String): JSONObject? =
        get("$API/works/${percentEncodePath(doi)}" + query(mailtoItems())) { body ->
            JSONObject(body).getJSONObject("message")
        }

    suspend fun metadataMatchingTitle(title: String): PaperMetadata? {
        val url = "$API/works" + query(
            mailtoItems() + listOf(
                "query.bibliographic" to title,
                "rows" to "1",
                "select" to FIELDS,
            ),
        )
        return get(url) { body ->
            val items = JSONObject(body).getJSONObject("message").getJSONArray("items")
            // With rows=1 only the best match is returned. An empty items array gives null rather
            // than an error.
            if (items.length() == 0) null else CrossrefLookup.workMetadata(items.getJSONObject(0))
        }
    }

    private fun mailtoItems(): List<Pair<String, String>> =
        if (mailto.isNullOrEmpty()) emptyList() else listOf("mailto" to mailto)

    private suspend fun <T> get(url: String, decode: (String) -> T?): T? {
        val response = fetch(PaperLookupRequest(url, mapOf("User-Agent" to USER_AGENT)))
        if (response.status !in 200..299) {
            if (response.status == 404) return null
            throw PaperLookupException(response.status)
        }
        return try {
            // The body is decoded as UTF-8. Only JSONException becomes the malformed error, so
            // other exceptions from decode propagate unchanged.
            decode(String(response.body, Charsets.UTF_8))
        } catch (e: JSONException) {
            throw PaperLookupMalformedException(e)
        }
    }

    companion object {
        private const val USER_AGENT = "PaperRenamer (https://paper-renamer.example)"

        /** Crossref's address; `-Dbradania.crossref` points it elsewhere (e.g. the stand-in). */
        private val API: String get() = (System.getProperty("bradania.crossref") ?: "https://api.crossref.org").trimEnd('/')

        /**
         * Limits the search response to the fields that workMetadata reads.
         */
        private const val FIELDS = "DOI,title,author,issued,short-container-title,container-title"

        /** Parse a single Crossref work object (the `message` of `/works/{doi}` or one `items` entry). */
        fun workMetadata(work: JSONObject): PaperMetadata {
            val authors = work.optJSONArray("author")
            val families = buildList {
                authors ?: return@buildList
                for (i in 0 until authors.length()) {
                    val author = authors.optJSONObject(i) ?: continue
                    // The structured family field wins. An author with only a name gets a family
                    // name from PaperAuthorName.familyName, and an author with neither is skipped.
                    val family = author.optString("family").nullIfBlank()
                        ?: author.optString("name").nullIfBlank()?.let(PaperAuthorName::familyName)
                    if (family != null) add(family)
                }
            }
            // date-parts is an array of arrays. [[2019, 5, 3]] gives 2019, while a missing array,
            // [[]] or [[null]] gives null.
            val year = work.optJSONObject("issued")?.optJSONArray("date-parts")
                ?.optJSONArray(0)
                ?.let { if (it.length() > 0 && !it.isNull(0)) it.optInt(0) else null }
            val title = work.optJSONArray("title")?.optString(0).nullIfBlank()
            // The short journal title is preferred, with the full container title as the fallback.
            val journal = work.optJSONArray("short-container-title")?.optString(0).nullIfBlank()
                ?: work.optJSONArray("container-title")?.optString(0).nullIfBlank()
            val doi = work.optString("DOI").nullIfBlank()
            return PaperMetadata(families, year, title, journal, doi)
        }
    }
}
