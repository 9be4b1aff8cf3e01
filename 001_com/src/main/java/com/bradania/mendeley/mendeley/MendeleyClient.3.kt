package com.bradania.mendeley.mendeley

import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

class MendeleyClient(private val apiBase: String, private val documentAccept: String) {

    /** True only when Mendeley returns 404 on both the `documents` and `trash` paths. */
    suspend fun documentGone(documentId: String): Boolean {
        // Order matters only for cost: a live document answers on the first request, and a trashed
        // one needs the second.
        for (path in listOf("documents", "trash")) {
            try {
                // Only the status matters here, so the body is closed unread.
                request("GET", "$apiBase/$path/$documentId", documentAccept, null, null).close()
                return false
            } catch (err: MendeleyApiException) {
                // Only a 404 moves the check on to the next path; any other status, including auth
                // failures, is rethrown, so an error never counts as "gone".
                if (err.code != 404) throw err
            }
        }
        return true
    }

    /** Move a trashed item back into the library (POST /trash/{id}/restore). */
    suspend fun restoreFromTrash(documentId: String) {
        request("POST", "$apiBase/trash/$documentId/restore", documentAccept, null, null).close()
    }

    /** Send a live library document to the Mendeley trash (POST /documents/{id}/trash). */
    suspend fun moveToTrash(documentId: String) {
        request("POST", "$apiBase/documents/$documentId/trash", documentAccept, null, null).close()
    }

    /**
     * POST raw PDF bytes to create a Mendeley document with the file attached.
     *
     * [onDocumentCreated] fires with the new document id once the response has been parsed.
     */
    suspend fun createDocumentFromPdf(
        filename: String, pdf: ByteArray, onDocumentCreated: ((String) -> Unit)? = null,
    ): CreatedDocument {
        // The filename is quoted into the header as is; a quote inside it would end the value
        // early.
        val headers = mapOf("Content-Disposition" to "attachment; filename=\"$filename\"")
        request(
            "POST", "$apiBase/documents", documentAccept,
            contentType = "application/pdf", body = pdf, headers = headers,
        ).use { resp ->
            val created = createdDocument(JSONObject(resp.body.string()))
            // The callback runs before returning, inside the response scope, so a thrown callback
            // drops the created result even though the document already exists remotely.
            onDocumentCreated?.invoke(created.document.id)
            return created
        }
    }

    /** PATCH core bibliographic fields. */
    suspend fun updateDocumentMetadata(
        documentId: String, title: String, authors: List<Author>?, year: Int?,
    ): RemoteDocument {
        val body = metadataPatch(title, authors, year).toString().toByteArray()
        request("PATCH", "$apiBase/documents/$documentId", documentAccept,
            contentType = documentAccept, body = body).use { r ->
            return parseDocument(JSONObject(r.body.string()))
        }
    }

    /** Documents matching a known catalog id (DOI/arXiv); empty when there is no id or no match. */
    suspend fun catalogDocuments(doi: String?, arxiv: String?): List<JSONObject> {
        // With neither DOI nor arXiv id there is nothing to look up, so no request is sent.
        val url = catalogUrl(apiBase, doi, arxiv) ?: return emptyList()
        return try {
            get(url, documentAccept).use { resp ->
                val arr = JSONArray(resp.body.string())
                (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }
            }
        } catch (err: MendeleyApiException) {
            // A 404 means no catalog match, but an auth exception that carries code 404 still
            // propagates so credential problems are not hidden as an empty result.
            if (err.code == 404 && err !is MendeleyAuthException) emptyList() else throw err
        }
    }

    /** Create a metadata-only document row (no file). */
    suspend fun createDocument(
        body: JSONObject, now: Instant = Instant.now(),
    ): RemoteDocument = request(
        "POST", "$apiBase/documents", documentAccept,
        contentType = documentAccept, body = body.toString().toByteArray(),
    ).use { resp -> createdRow(JSONObject(resp.body.string()), body, now) }

}
