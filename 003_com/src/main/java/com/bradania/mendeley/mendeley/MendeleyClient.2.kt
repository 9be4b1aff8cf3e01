package com.bradania.mendeley.mendeley

import androidx.core.net.toUri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

/**
 * apiBase is joined with paths as given, so it should not end in a slash.
 */
class MendeleyClient(
    private val apiBase: String,
    internal val http: OkHttpClient,
    private val documentAccept: String,
    private val profileAccept: String,
) {

    /**
     * Walks every page of a list by following its next links, handing each
     * page's JSON array to [onPage].
     */
    private suspend fun eachPage(
        firstUrl: String,
        accept: String,
        /** When set, the walk fails once the page links are found not to end. */
        pageCap: Int? = null,
        onPage: (JSONArray) -> Unit,
    ) {
        var next: String? = firstUrl
        /* The URLs requested so far. */
        val requested = mutableSetOf<String>()
        while (next != null) {
            // The check runs before each request, so a next link that never ends the walk fails
            // here instead of looping forever; a null pageCap never stops the walk.
            if (pageCap != null && pageLinksDoNotEnd(requested, next, pageCap)) throw MendeleyApiException(
                -1, "GET ${firstUrl.substringBefore('?')}: the page links do not end",
            )
            val response = get(next, accept = accept)
            response.use { nextResponse ->
                onPage(JSONArray(nextResponse.body.string()))
                // A null next link ends the loop; the response is closed by use even when onPage
                // throws.
                next = nextLink(nextResponse)
            }
        }
    }

    /** The signed-in user's own profile. */
    suspend fun profileMe(): JSONObject {
        val response = get("$apiBase/profiles/me", accept = profileAccept)
        return response.use { JSONObject(it.body.string()) }
    }

    /** The profile belonging to the given access token, fetched directly. */
    private suspend fun profileMe(accessToken: String): JSONObject = withContext(Dispatchers.IO) {
        val request = Request.Builder()
            .url("$apiBase/profiles/me")
            .header("Authorization", "Bearer $accessToken")
            .header("Accept", profileAccept)
            .header("User-Agent", "Bradania-Android/0.1")
            .build()
        // This call attaches the given token itself instead of going through get.
        http.newCall(request).execute().use { response ->
            val text = response.body.string()
            // The error message keeps at most the first 200 characters of the body.
            if (!response.isSuccessful) throw MendeleyApiException(response.code, text.take(200))
            JSONObject(text)
        }
    }

    suspend fun documents(groupId: String? = null): List<RemoteDocument> =
        documentList("$apiBase/documents", groupId, arrayOf())

    /** Documents changed since the given timestamp. */
    suspend fun documentsModifiedSince(
        sinceIso: String,
        groupId: String? = null,
    ): List<RemoteDocument> = documentList(
        "$apiBase/documents", groupId,
        arrayOf("modified_since" to sinceIso),
    )

    /** Ids of documents deleted since the given timestamp. */
    suspend fun documentIdsDeletedSince(sinceIso: String, groupId: String? = null): Set<String> {
        val ids = mutableSetOf<String>()
        // Pages hold up to 100 entries; group_id is added only for a group library.
        val url = "$apiBase/documents".toUri().buildUpon()
            .appendQueryParameter("limit", "100")
            .appendQueryParameter("deleted_since", sinceIso)
            .apply { if (groupId != null) appendQueryParameter("group_id", groupId) }
            .build().toString()
        eachPage(url, documentAccept) { page ->
            for (index in 0 until page.length()) {
                // Entries with a missing or empty id are skipped, and the set drops duplicates
                // that repeat across pages.
                ids += page.getJSONObject(index).optString("id").takeIf(String::isNotEmpty)
                    ?: continue
            }
        }
        return ids
    }

    /** Documents in Mendeley's trash. */
    suspend fun trashedDocuments(groupId: String? = null): List<RemoteDocument> =
        documentList("$apiBase/trash", groupId, arrayOf())

    /**
     * Whether the document no longer exists in this account: a 404 from both
     * the library and the trash means it is gone.
     */
    suspend fun documentGone(documentId: String): Boolean {
        // The library is tried before the trash; any status but 404 is rethrown, so a failed
        // request never counts as gone.
        for (collection in listOf("documents", "trash")) try {
            request("GET", "$apiBase/$collection/$documentId", documentAccept, null, null).close()
            // A successful GET in either collection means the document still exists; the body is
            // closed unread.
            return false
        } catch (e: MendeleyApiException) {
            if (e.code != 404) throw e
        }
        // Reached only when both collections answered 404.
        return true
    }

    /** Take a document back out of Mendeley's trash. */
    suspend fun restoreFromTrash(documentId: String) {
        request("POST", "$apiBase/trash/$documentId/restore", documentAccept, null, null).close()
    }

    /** Move a document to Mendeley's trash. */
    suspend fun moveToTrash(documentId: String) {
        request("POST", "$apiBase/documents/$documentId/trash", documentAccept, null, null).close()
    }
}
