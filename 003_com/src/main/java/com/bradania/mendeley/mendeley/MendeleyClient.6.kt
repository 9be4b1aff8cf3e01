package com.bradania.mendeley.mendeley

import androidx.core.net.toUri
import org.json.JSONArray
import org.json.JSONObject

class MendeleyClient(
    private val apiBase: String,
    private val documentAccept: String,
    private val fileAccept: String,
    private val annotationAccept: String,
) {

    /** Set a document's notes field (HTML) via PATCH, optionally conditional on If-Unmodified-Since. */
    private suspend fun setNotes(documentId: String, html: String, ifUnmodifiedSince: String? = null) {
        val body = JSONObject().put("notes", html).toString().toByteArray(Charsets.UTF_8)
        // The precondition header is sent only when a timestamp is given; with null the PATCH goes
        // through without that condition.
        val extra = ifUnmodifiedSince?.let { mapOf("If-Unmodified-Since" to it) } ?: emptyMap()
        // The response body is not read; the response is only closed.
        request("PATCH", "$apiBase/documents/$documentId", documentAccept, documentAccept, body, extra).close()
    }

    /** The document in its bibliography view (`?view=bib`), parsed as a JSON object. */
    suspend fun documentBibliography(documentId: String): JSONObject {
        val url = "$apiBase/documents/$documentId".toUri().buildUpon()
            .appendQueryParameter("view", "bib").build().toString()
        return get(url, documentAccept).use { JSONObject(it.body.string()) }
    }

    /** Set the starred flag via PATCH (mark/unmark Mendeley favorite). */
    suspend fun setStarred(documentId: String, value: Boolean) {
        val body = JSONObject().put("starred", value).toString().toByteArray(Charsets.UTF_8)
        request("PATCH", "$apiBase/documents/$documentId", documentAccept, documentAccept, body).close()
    }

    /** Files attached to [documentId], read from a single page of up to 100 entries. An empty
     *  `filehash` is reported as null. */
    suspend fun files(documentId: String): List<RemoteFile> {
        val first = "$apiBase/files".toUri().buildUpon()
            .appendQueryParameter("document_id", documentId)
            .appendQueryParameter("limit", "100").build().toString()
        fun parse(page: JSONArray) = List(page.length()) { i ->
            page.getJSONObject(i).let {
                RemoteFile(
                    it.getString("id"),
                    it.optString("file_name"),
                    it.optString("mime_type"),
                    it.optString("filehash").ifEmpty { null },
                )
            }
        }
        // Only this first page is read, with no following of further pages, so a document with
        // more than 100 files yields just the first 100.
        return get(first, fileAccept).use { parse(JSONArray(it.body.string())) }
    }

    /** Upload `data` as a new file attached to [documentId] (POST /files), returning the created file. */
    suspend fun uploadFile(documentId: String, filename: String, contentType: String, data: ByteArray): RemoteFile {
        val documentUrl = "$apiBase/documents/$documentId"
        val extra = mapOf(
            "Content-Disposition" to "attachment; filename=\"$filename\"",
            "Link" to "<$documentUrl>; rel=\"document\"",
        )
        request("POST", "$apiBase/files", fileAccept, contentType, data, extra).use { response ->
            val obj = JSONObject(response.body.string())
            return RemoteFile(
                obj.getString("id"),
                obj.optString("file_name"),
                obj.optString("mime_type"),
                obj.optString("filehash").ifEmpty { null },
            )
        }
    }

    /** Delete one file. A 404 means the file is already gone, which is treated as success; any
     *  other [MendeleyApiException] is rethrown. */
    suspend fun deleteFile(id: String) {
        try {
            // The empty use block only makes sure the response is closed, since a DELETE leaves
            // nothing to read.
            request("DELETE", "$apiBase/files/$id", fileAccept, null, null).use { }
        } catch (e: MendeleyApiException) {
            // Only a 404 is absorbed, so deleting an already removed file ends the same way as a
            // successful delete, and retries can repeat it.
            if (e.code != 404) throw e
        }
    }

    /** Every annotation on [documentId], collected across all pages into one JSON array string. */
    suspend fun fetchAnnotationsJson(documentId: String): String {
        val all = JSONArray()
        val first = "$apiBase/annotations".toUri().buildUpon()
            .appendQueryParameter("document_id", documentId)
            .appendQueryParameter("limit", "20")
            .build().toString()

        // Unlike files, this walks every page, 20 entries at a time, appending each element in
        // order, so the result keeps the server's ordering across pages.
        eachPage(first, annotationAccept) { page ->
            for (i in 0 until page.length()) all.put(page.get(i))
        }
        return all.toString()
    }

}
