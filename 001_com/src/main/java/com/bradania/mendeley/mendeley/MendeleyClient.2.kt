package com.bradania.mendeley.mendeley

import androidx.core.net.toUri
import java.net.HttpURLConnection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject

/**
 * Talks to the Mendeley REST API as the signed-in user, passing the bearer token stored
 * for the active account.
 *
 * @param apiBase REST base URL, e.g. `https://api.mendeley.com`.
 */
class MendeleyClient(
    private val apiBase: String = "https://api.mendeley.com",
    private val documentAccept: String = "application/vnd.mendeley-document.1+json",
    private val profileAccept: String = "application/vnd.mendeley-profile.1+json",
) {
    /** Returns a valid access token for the active account, refreshing it first if needed. */
    suspend fun bearerToken(forceRefresh: Boolean = false): String {
        val id = accountId ?: throw MendeleyAuthException(HttpURLConnection.HTTP_UNAUTHORIZED, "signed out", true)
        // A forced refresh passes the currently stored token as rejected, so validAccessToken
        // refreshes even when that token has not yet expired.
        val rejected = if (forceRefresh) AccountStore.tokens(id)?.accessToken else null
        return validAccessToken(rejected)
    }

    /**
     * Returns the stored access token, or refreshes it when it has expired or equals [rejected].
     * Refreshes for one account are serialized so concurrent callers reuse a single refresh.
     */
    internal suspend fun validAccessToken(rejected: String? = null): String {
        val id = accountId ?: throw MendeleyAuthException(HttpURLConnection.HTTP_UNAUTHORIZED, "signed out", true)
        val seen = AccountStore.tokens(id)
            ?: throw MendeleyAuthException(HttpURLConnection.HTTP_UNAUTHORIZED, "signed out", true)
        if (rejected == null && !seen.isExpired) return seen.accessToken
        // Only one refresh per account runs at a time; a caller that finds an expired or rejected
        // token waits here and then re-reads the store, so two callers never spend the same
        // refresh token twice.
        return Companion.refreshLock(id).withLock {
            val current = AccountStore.tokens(id)
                ?: throw MendeleyAuthException(HttpURLConnection.HTTP_UNAUTHORIZED, "signed out", true)
            // The token this caller judged bad: the one the server rejected, or else the expired
            // one it read before taking the lock. Anything else in the store was written by a
            // refresh that finished meanwhile.
            val stale = rejected ?: seen.accessToken
            // Another caller may already have refreshed while this one waited for the lock.
            if (current.accessToken != stale && !current.isExpired) return@withLock current.accessToken
            val body = FormBody.Builder()
                .add("grant_type", "refresh_token")
                .add("refresh_token", current.refreshToken)
                .add("redirect_uri", "http://localhost:8765/oauth/callback")
                .build()
            val refreshed = tokenRequest(body, id)
            // Stored before returning so callers queued on the lock see the new token and return
            // it without refreshing again.
            AccountStore.setTokens(id, refreshed)
            refreshed.accessToken
        }
    }

    private suspend fun get(url: String, accept: String): Response =
        request("GET", url, accept, null, null)

    /** Sends one request on the IO dispatcher; without [bearer] the active account's token is used. */
    private suspend fun request(
        method: String,
        url: String,
        accept: String,
        contentType: String?,
        body: ByteArray?,
        extraHeaders: Map<String, String> = emptyMap(),
        bearer: String? = null,
    ): Response = withContext(Dispatchers.IO) {
        val requestBody = body?.toRequestBody(contentType?.toMediaTypeOrNull())
        val builder = Request.Builder()
            .url(url)
            .method(method, requestBody)
            .header("Authorization", "Bearer ${bearer ?: bearerToken()}")
            .header("Accept", accept)
        // Extra headers are applied last, so one named Authorization or Accept replaces the value
        // set above.
        extraHeaders.forEach { (name, value) -> builder.header(name, value) }
        http.newCall(builder.build()).execute()
    }

    /** The first next-page link found in the response's `Link` headers, or null on the last page. */
    private fun nextLink(response: Response): String? =
        response.headers("Link").firstNotNullOfOrNull { Companion.nextLink(it) }

    /** Walks every page starting at [firstUrl], handing each page's JSON array to [onPage]. */
    private suspend fun eachPage(
        firstUrl: String,
        accept: String,
        pageCap: Int? = null,
        onPage: (JSONArray) -> Unit,
    ) {
        var url: String? = firstUrl
        val requested = LinkedHashSet<String>()
        while (true) {
            val next = url ?: return
            // With a cap, repeated or runaway next links stop the walk with an error instead of
            // looping forever; without a cap the walk trusts the server to end.
            if (pageCap != null && Companion.pageLinksDoNotEnd(requested, next, pageCap)) {
                throw MendeleyApiException(-1, "GET ${firstUrl.substringBefore('?')}: the page links do not end")
            }
            get(next, accept).use {
                // Each page body must be a JSON array; a page that is an object or not JSON throws
                // from JSONArray and aborts the whole walk.
                onPage(JSONArray(it.body.string()))
                // A null next link ends the loop at the top of the next pass.
                url = nextLink(it)
            }
        }
    }

    /** Returns the signed-in user's profile. */
    suspend fun profileMe(): JSONObject =
        get("$apiBase/profiles/me", profileAccept).use {
            JSONObject(it.body.string())
        }

    /** Fetches the signed-in profile with an explicitly given token. */
    private suspend fun profileMe(accessToken: String): JSONObject = withContext(Dispatchers.IO) {
        // The explicit bearer skips bearerToken, so this call neither reads nor refreshes the
        // stored account token.
        request("GET", "$apiBase/profiles/me", profileAccept, null, null, bearer = accessToken).use {
            JSONObject(it.body.string())
        }
    }

    /** Lists the signed-in user's documents. */
    suspend fun documents(groupId: String? = null): List<RemoteDocument> =
        documentList("$apiBase/documents", groupId, emptyArray())

    /** Documents modified since [sinceIso]. */
    suspend fun documentsModifiedSince(sinceIso: String, groupId: String? = null): List<RemoteDocument> =
        documentList("$apiBase/documents", groupId, arrayOf("modified_since" to sinceIso))

    /** Ids of documents deleted since [sinceIso], read page by page with 100 entries per page. */
    suspend fun documentIdsDeletedSince(sinceIso: String, groupId: String? = null): Set<String> {
        // A set, so an id appearing on two pages is kept once, in first-seen order.
        val collected = LinkedHashSet<String>()
        val url = "$apiBase/documents".toUri().buildUpon()
            .appendQueryParameter("limit", "100")
            .appendQueryParameter("deleted_since", sinceIso)
            .apply { groupId?.let { appendQueryParameter("group_id", it) } }
            .build().toString()
        eachPage(url, documentAccept) { page ->
            for (i in 0 until page.length()) {
                collected.add(page.getJSONObject(i).getString("id"))
            }
        }
        return collected
    }

    /** Lists the documents in the trash. */
    suspend fun trashedDocuments(groupId: String? = null): List<RemoteDocument> =
        documentList("$apiBase/trash", groupId, emptyArray())

}
