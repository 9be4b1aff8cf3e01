package com.bradania.mendeley.mendeley

import androidx.core.net.toUri
import org.json.JSONArray
import org.json.JSONObject

class MendeleyClient {

    private val apiBase: String
    private val documentAccept: String
    private val fileAccept: String
    private val annotationAccept: String

    /** Stars or unstars a document. */
    suspend fun setStarred(documentId: String, value: Boolean) {
        val json = JSONObject().put("starred", value).toString().toByteArray(Charsets.UTF_8)
        val url = "$apiBase/documents/$documentId"
        // The response body is not needed, so it is closed straight away to release the
        // connection.
        request("PATCH", url, documentAccept, documentAccept, json).close()
    }

    /** Lists a document's files. */
    suspend fun files(documentId: String): List<RemoteFile> {
        val url = "$apiBase/files".toUri().buildUpon()
            .appendQueryParameter("document_id", documentId)
            .appendQueryParameter("limit", "100").build().toString()
        get(url, fileAccept).use { resp ->
            val arr = JSONArray(resp.body.string())
            return (0 until arr.length()).map { i ->
                val f = arr.getJSONObject(i)
                RemoteFile(
                    f.getString("id"),
                    f.optString("file_name"),
                    f.optString("mime_type"),
                    f.optString("filehash").ifEmpty { null },
                )
            }
        }
    }

    /** Uploads file bytes and attaches them to a document via the Link header. */
    suspend fun uploadFile(
        documentId: String, filename: String, contentType: String, data: ByteArray,
    ): RemoteFile {
        val documentUrl = "$apiBase/documents/$documentId"
        val headers = mapOf(
            "Content-Disposition" to "attachment; filename=\"$filename\"",
            "Link" to "<$documentUrl>; rel=\"document\"",
        )
        // The request body's content type is the file's own type, while fileAccept governs only
        // the response.
        request("POST", "$apiBase/files", fileAccept, contentType, data, headers).use { resp ->
            val f = JSONObject(resp.body.string())
            return RemoteFile(
                f.getString("id"), f.optString("file_name"),
                f.optString("mime_type"), f.optString("filehash").ifEmpty { null },
            )
        }
    }

    /** Deletes a file; a file that is already gone (404) is not an error. */
    suspend fun deleteFile(id: String) {
        try {
            request("DELETE", "$apiBase/files/$id", fileAccept, null, null).close()
        } catch (e: MendeleyApiException) {
            // Only a 404 is swallowed, so deleting a file twice stays idempotent; every other API
            // status still reaches the caller.
            if (e.code != 404) throw e
        }
    }

    // ---- Annotations ----

    /** Returns a JSON array string with every annotation on a document. */
    suspend fun fetchAnnotationsJson(documentId: String): String {
        val all = JSONArray()
        val url = "$apiBase/annotations".toUri().buildUpon()
            .appendQueryParameter("document_id", documentId)
            .appendQueryParameter("limit", "20")
            .build().toString()
        // Every page is appended to one array in page order, so the result holds all annotations
        // and not just the first 20.
        eachPage(url, annotationAccept) { arr ->
            for (i in 0 until arr.length()) all.put(arr.getJSONObject(i))
        }
        return all.toString()
    }

    /** All library annotations, optionally narrowed to a group and/or
     *  changes since an ISO date. */
    suspend fun libraryAnnotations(
        modifiedSinceIso: String?, groupId: String?,
    ): List<JSONObject> {
        val out = mutableListOf<JSONObject>()
        val builder = "$apiBase/annotations".toUri().buildUpon()
            .appendQueryParameter("limit", "20")
        // Each filter is added only when given, so null leaves that dimension unfiltered.
        if (groupId != null) builder.appendQueryParameter("group_id", groupId)
        if (modifiedSinceIso != null) {
            builder.appendQueryParameter("modified_since", modifiedSinceIso)
        }
        eachPage(builder.build().toString(), annotationAccept) { arr ->
            for (i in 0 until arr.length()) out.add(arr.getJSONObject(i))
        }
        return out
    }
}
