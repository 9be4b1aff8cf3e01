package com.bradania.mendeley.mendeley

import androidx.core.net.toUri
import org.json.JSONArray
import org.json.JSONObject

class MendeleyClient(
    private val apiBase: String,
    private val documentAccept: String,
    private val folderAccept: String,
    private val accessToken: suspend () -> String,
    private val forceRefreshToken: suspend () -> String,
) {
    class RemoteDocument(
        val id: String,
        val fileId: String?,
        val clientId: String?,
        val title: String,
        val authorNames: List<String>,
        val year: Int?,
        val filehash: String?,
        val lastModified: String?,
    )

    /**
     * Uploads [pdf] as a new document and returns the document from the response.
     * [onDocumentCreated], if given, receives the id of the created document.
     */
    suspend fun createDocumentFromPdf(
        filename: String,
        pdf: ByteArray,
        onDocumentCreated: ((String) -> Unit)? = null,
    ): RemoteDocument {
        request(
            "POST",
            "$apiBase/documents",
            accept = documentAccept,
            contentType = "application/pdf",
            body = pdf,
            extraHeaders = mapOf("Content-Disposition" to "attachment; filename=\"$filename\""),
        ).use {
            val created = parseDocument(JSONObject(it.body.string()))
            // The callback runs once the response has parsed and before the method returns. A
            // parse failure means it never fires.
            onDocumentCreated?.invoke(created.id)
            return created
        }
    }

    suspend fun updateDocumentMetadata(
        documentId: String,
        title: String,
        authorNames: List<String>,
        year: Int?,
    ): RemoteDocument {
        val authors = JSONArray()
        // Blank or whitespace-only names are dropped, so none of them reaches the array as an
        // empty author.
        for (name in authorNames.map { it.trim() }.filter { it.isNotEmpty() }) {
            // The last whitespace-separated word becomes last_name and any earlier words become
            // first_name. For example, "Ada King Lovelace" gives first_name "Ada King" and
            // last_name "Lovelace". A one-word name gets no first_name.
            val parts = name.split(Regex("\\s+"))
            authors.put(
                JSONObject().put("last_name", parts.last()).apply {
                    if (parts.size > 1) put("first_name", parts.dropLast(1).joinToString(" "))
                }
            )
        }
        // The year key is left out when year is null, not sent as null. The PATCH body is sent
        // with the document media type as its content type.
        val body =
            JSONObject().put("title", title).put("authors", authors).apply { year?.let { put("year", it) } }.toString().toByteArray(Charsets.UTF_8)
        return request(
            "PATCH",
            "$apiBase/documents/$documentId",
            accept = documentAccept,
            contentType = documentAccept,
            body = body,
        ).use { parseDocument(JSONObject(it.body.string())) }
    }

    suspend fun deleteDocument(documentId: String) {
        try {
            request(
                "DELETE",
                "$apiBase/documents/$documentId",
                accept = "*/*",
                contentType = null,
                body = null,
            ).close()
        } catch (error: MendeleyApiException) {
            // A document that no longer exists counts as deleted.
            if (error.code != 404) throw error
        }
    }

    private suspend fun documentList(
        base: String,
        groupId: String?,
        extraQuery: Array<Pair<String, String>>,
    ): List<RemoteDocument> {
        val collected = ArrayList<RemoteDocument>()
        // Pages are requested 100 documents at a time. The group filter and any extra query pairs
        // are added to the first page's URL.
        val builder = base.toUri().buildUpon().appendQueryParameter("limit", "100")
        if (groupId != null) builder.appendQueryParameter("group_id", groupId)
        for ((name, value) in extraQuery) builder.appendQueryParameter(name, value)
        // Every page's documents are gathered in order into one list, which is returned only after
        // the last page.
        eachPage(builder.build().toString(), accept = documentAccept) { page ->
            collected += (0 until page.length()).map { parseDocument(page.getJSONObject(it)) }
        }
        return collected
    }

}
