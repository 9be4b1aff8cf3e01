package com.bradania.mendeley.mendeley

import androidx.compose.runtime.internal.StabilityInferred
import androidx.core.net.toUri
import org.json.JSONObject

// Mendeley REST API client over OkHttp.
@StabilityInferred(parameters = 0)
class MendeleyClient(
    private val apiBase: String,
    authURL: String,
    private val clientId: String,
    private val clientSecret: String,
    private val credentialStore: CredentialStore,
    private val air: AurelioIngestReporter,
    private val plugin: String,
) {

    private val documentAccept: String
    private val folderAccept: String
    private val groupAccept: String

    suspend fun deleteDocument(documentId: String) {
        // A 404 (already gone) counts as success.
        try {
            // The response body is not read, so it is closed at once to free the connection.
            request("DELETE", "$apiBase/documents/$documentId", accept = "*/*", contentType = null, body = null).close()
        } catch (e: MendeleyApiException) {
            if (e.code != 404) throw e
        }
    }

    // MARK: - Documents (list, paged)

    /**
     * Pages through the documents at [base], 100 per page with `view=all`,
     * scoped to [groupId] when it is given, plus any [extraQuery] parameters.
     */
    private suspend fun documentList(
        base: String,
        groupId: String?,
        extraQuery: Array<Pair<String, String>>,
    ): List<RemoteDocument> {
        val collected = mutableListOf<RemoteDocument>()
        val builder = base.toUri().buildUpon()
            .appendQueryParameter("limit", "100")
            .appendQueryParameter("view", "all")
        // Without groupId no group_id parameter is sent, so the listing is not scoped to any
        // group.
        if (groupId != null) builder.appendQueryParameter("group_id", groupId)
        for ((k, v) in extraQuery) builder.appendQueryParameter(k, v)
        val url = builder.build().toString()
        // Every page is parsed and appended in order, so the result holds all pages joined; an
        // empty listing yields an empty list.
        eachPage(url, documentAccept) { page -> collected.addAll(page.parse()) }
        return collected
    }

    suspend fun groups(): List<RemoteGroup> {
        val collected = mutableListOf<RemoteGroup>()
        val url = "$apiBase/groups".toUri().buildUpon()
            .appendQueryParameter("limit", "100")
            .build().toString()
        eachPage(url, groupAccept) { page -> collected.addAll(page.parse()) }
        return collected
    }

    // MARK: - Folders

    suspend fun folders(groupId: String? = null): List<RemoteFolder> {
        val collected = mutableListOf<RemoteFolder>()
        val builder = "$apiBase/folders".toUri().buildUpon()
            .appendQueryParameter("limit", "100")
        if (groupId != null) builder.appendQueryParameter("group_id", groupId)
        val url = builder.build().toString()
        // Folders are read with a page cap of 1000; the document and group listings use the
        // default cap of eachPage.
        eachPage(url, folderAccept, pageCap = 1000) { page -> collected.addAll(page.parse()) }
        return collected
    }

    suspend fun createFolder(name: String, groupId: String? = null): RemoteFolder {
        val accept = folderAccept
        val payload = JSONObject().put("name", name)
        if (groupId != null) payload.put("group_id", groupId)
        val body = payload.toString().toByteArray(Charsets.UTF_8)

        // The folder media type serves as both Accept and Content-Type, so the JSON body is sent
        // under that vendor type.
        return request("POST", "$apiBase/folders", accept = accept, contentType = accept, body = body)
            .use { resp ->
                val folder = JSONObject(resp.body!!.string())
                // The response name wins when present; an empty or absent name falls back to the
                // name sent, and an empty parent_id becomes null.
                RemoteFolder(
                    id = folder.getString("id"),
                    name = folder.optString("name").ifEmpty { name },
                    parentId = folder.optString("parent_id").ifEmpty { null },
                )
            }
    }

    suspend fun addDocumentToFolder(folderId: String, documentId: String) {
        // A 409 Conflict is treated as success.
        try {
            val accept = documentAccept
            // The body carries only the document id.
            val payload = JSONObject().put("id", documentId).toString()
                .toByteArray(Charsets.UTF_8)
            request(
                "POST",
                "$apiBase/folders/$folderId/documents",
                accept = accept,
                contentType = accept,
                body = payload,
            ).close()
        } catch (e: MendeleyApiException) {
            // Re-adding a document already in the folder returns 409, so repeated calls stay
            // idempotent; every other API error still propagates.
            if (e.code != 409) throw e
        }
    }

    suspend fun removeDocumentFromFolder(folderId: String, documentId: String) {
        // Like deleteDocument, an already-absent membership is success.
        try {
            request(
                "DELETE",
                "$apiBase/folders/$folderId/documents/$documentId",
                accept = "*/*",
                contentType = null,
                body = null,
            ).close()
        } catch (e: MendeleyApiException) {
            // A missing membership gives 404, which is swallowed so removal can be retried; other
            // codes are rethrown.
            if (e.code != 404) throw e
        }
    }

}
