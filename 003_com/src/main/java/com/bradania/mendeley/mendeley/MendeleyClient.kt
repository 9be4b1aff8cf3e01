package com.bradania.mendeley.mendeley

import android.content.Context
import androidx.core.net.toUri
import com.bradania.mendeley.util.AtomicFiles
import java.io.File
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.pow
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.Headers
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject

// This file is an excerpt: it shows one part of the MendeleyClient class. This part holds the
// suspending calls that add and remove documents from folders, list a folder's document IDs,
// and read and write a document's tags, read state and notes.
//
// Members this code uses that are declared elsewhere in the class:
//   private suspend fun get(url: String, accept: String): Response
//   private suspend fun request(method: String, url: String, accept: String, contentType: String?, body: ByteArray?, headers: Map<String, String>? = ...): Response
//   private suspend fun eachPage(url: String, accept: String, limit: Int? = ..., function: (JSONArray) -> Unit)
//   suspend fun createFolder(name: String, groupId: String? = null): RemoteFolder
//   private suspend fun setNotes(documentId: String, html: String, ifUnmodifiedSince: String)
//   class DocumentTags
//   companion object {
//       fun parseDocumentTags(json: JSONObject): DocumentTags
//       fun parseDocumentNotes(json: JSONObject): MendeleyNotesField.Current
//       fun tagsPatch(tags: List<String>): ByteArray
//   }

/**
 * The Mendeley REST API: folder membership, tags, read state and notes of documents, as HTTP
 * calls against [apiBase]. Document requests send [documentAccept] as their `Accept` header.
 */
class MendeleyClient(
  context: Context,
  private val pinnedAccountId: String?,
  apiBase: String,
  private val retryPolicy: MendeleyRetryPolicy = MendeleyRetryPolicy.NONE,
) {
    /**
     * The secondary constructor uses the public API base and retries with STANDARD. The primary
     * constructor defaults to NONE.
     */
    constructor(context: Context, pinnedAccountId: String? = null) : this(
        context, pinnedAccountId, "https://api.mendeley.com", MendeleyRetryPolicy.STANDARD,
    )

    private val appContext: Context = context.applicationContext

    /**
     * The trailing slash is trimmed so that paths like "$apiBase/oauth/token" never contain a
     * double slash.
     */
    private val apiBase: String = apiBase.trimEnd('/')

    init {
        // Make sure the store is ready before this client uses it.
        AccountStore.init(appContext)
    }

    private val http: OkHttpClient = OkHttpClient.Builder()
        .addNetworkInterceptor(object : Interceptor {
            override fun intercept(chain: Interceptor.Chain): Response =
                chain.proceed(chain.request())
        })
        .build()

    // Used for the first leg of a file download, which has to stop at the redirect.
    private val noRedirectHttp: OkHttpClient = http.newBuilder().followRedirects(false).build()

    private val documentAccept = "application/vnd.mendeley-document.1+json"

    private val fileAccept = "application/vnd.mendeley-file.1+json"

    private val folderAccept = "application/vnd.mendeley-folder.1+json"

    private val groupAccept = "application/vnd.mendeley-group.1+json"

    private val profileAccept = "application/vnd.mendeley-profiles.1+json"

    private val annotationAccept = "application/vnd.mendeley-annotation.1+json"

    /** The account this client targets: the pinned one if set, else the active account (may be null). */
    val accountId: String? get() = pinnedAccountId ?: AccountStore.getActiveId()

    val isSignedIn: Boolean get() = accountId?.let { AccountStore.tokens(it) } != null

    /**
     * "anonymous" is the fallback when there is no account, so this never returns null.
     */
    val profileId: String get() = accountId ?: "anonymous"

    /** Refresh and persist this account's display name + email from [profileMe]. */
    suspend fun refreshProfile() {
        // This does nothing while signed out.
        val id = accountId ?: return
        val profile = profileMe()
        AccountStore.updateProfile(
            id,
            displayName(profile),
            profile.optString("email").ifEmpty { null },
        )
    }

    /** Exchange an authorization code for tokens, fetch the profile, and persist as an account. */
    suspend fun exchangeCode(code: String) {
        val form = FormBody.Builder()
            .add("grant_type", "authorization_code")
            .add("code", code)
            .add("redirect_uri", "http://localhost:8765/oauth/callback")
            .build()
        val tokens = tokenRequest(form)
        val info = profileMe(tokens.accessToken)
        // An account cannot be stored without a profile id, so an empty id fails the whole
        // exchange.
        val id = info.optString("id").ifEmpty { error("profile without id") }
        AccountStore.upsert(
            id = id,
            displayName = displayName(info),
            email = info.optString("email").ifEmpty { null },
            tokens = tokens,
        )
    }

    /**
     * This prefers display_name. Otherwise it joins the non-blank first and last names, so "Ada"
     * and "" give "Ada", and with neither present the result is empty.
     */
    private fun displayName(json: JSONObject): String =
        json.optString("display_name").ifBlank {
            listOf(json.optString("first_name"), json.optString("last_name"))
                .filter { it.isNotBlank() }
                .joinToString(" ")
        }

    private suspend fun tokenRequest(form: FormBody, refreshFallbackFor: String? = null): MendeleyTokens =
        withContext(Dispatchers.IO) {
            http.newCall(
                Request.Builder().url("$apiBase/oauth/token").post(form).build(),
            ).execute().use {
                decodeTokens(it, refreshFallbackFor)
            }
        }

    /** Decode a token response into [MendeleyTokens]. */
    private fun decodeTokens(response: Response, refreshFallbackFor: String?): MendeleyTokens {
            // The body is read before the status check so that error messages can carry its first
            // 200 characters.
            val body = response.body.string()
            if (!response.isSuccessful) {
                // Codes that tokenRetryable accepts become MendeleyApiException, which a retry
                // policy may act on. Every other failure is a MendeleyAuthException.
                if (tokenRetryable(response.code)) throw MendeleyApiException(
                    response.code,
                    body.take(200),
                )
                throw MendeleyAuthException(response.code, body.take(200))
            }
            val json = JSONObject(body)
            // Mendeley may omit refresh_token when refreshing; keep the existing one for the account.
            val refreshToken = json.optString("refresh_token").ifEmpty {
                // When the response has no refresh_token, the stored one for this account is kept.
                // With no account or nothing stored it becomes an empty string.
                refreshFallbackFor?.let { AccountStore.tokens(it) }?.refreshToken ?: ""
            }
            return MendeleyTokens(
                accessToken = json.getString("access_token"),
                refreshToken = refreshToken,
                expiresAtMillis = System.currentTimeMillis() + json.optLong("expires_in", 3600L) * 1000,
            )
    }

    /**
     * A valid access token for this account, refreshing if needed. Pass [forceRefresh] to
     * reject the cached token after an HTTP 401 rather than trusting the expiry timestamp.
     */
    suspend fun bearerToken(forceRefresh: Boolean = false): String {
        // Forcing a refresh marks the currently stored access token as rejected. A different token
        // already put there by another caller is then reused instead of being refreshed again.
        val id = accountId ?: throw MendeleyAuthException(401, "signed out", fatal = true)
        val rejected = if (forceRefresh) AccountStore.tokens(id)?.accessToken else null
        return validAccessToken(rejected)
    }

    /**
     * Returns a valid access token for this account, refreshing it if it has expired. Refreshes
     * are serialized per account so concurrent callers do not fire overlapping refresh_token
     * grants and so a refreshed token is reused by the others. [rejectedToken] forces a refresh
     * regardless of the timestamp.
     */
    private suspend fun validAccessToken(rejectedToken: String? = null): String {
        val id = accountId ?: throw MendeleyAuthException(401, "signed out", fatal = true)
        val tokens = AccountStore.tokens(id) ?: throw MendeleyAuthException(401, "signed out", fatal = true)
        val needsRefresh = rejectedToken != null || tokens.isExpired
        if (!needsRefresh) return tokens.accessToken

        // One Mutex per account id, so refreshes for different accounts never wait on each other.
        val lock = refreshLock(id)
        lock.withLock {
            // Another coroutine may have already rotated the token while we waited — reuse it.
            val current = AccountStore.tokens(id)
                ?: throw MendeleyAuthException(401, "signed out", fatal = true)
            // The token read before the lock is the baseline. When no token was rejected, an
            // expired one is what triggers the refresh.
            val stale = rejectedToken ?: tokens.accessToken
            // Skip the refresh only when the stored token differs from the one that prompted it
            // and is still unexpired; otherwise a 401 on a token that merely looks unexpired would
            // be retried with that same token.
            if (current.accessToken != stale && !current.isExpired) return current.accessToken

            val form = FormBody.Builder()
                .add("grant_type", "refresh_token")
                .add("refresh_token", current.refreshToken)
                .add("redirect_uri", "http://localhost:8765/oauth/callback")
                .build()
            val fresh = tokenRequest(form, refreshFallbackFor = id)
            AccountStore.setTokens(id, fresh)
            return fresh.accessToken
        }
    }

    private suspend fun get(url: String, accept: String): Response =
        request("GET", url, accept, null, null)

    private suspend fun request(
        method: String,
        url: String,
        accept: String,
        contentType: String?,
        body: ByteArray?,
        extraHeaders: Map<String, String> = emptyMap(),
    ): Response =
        withContext(Dispatchers.IO) {
            fun build(token: String): Request {
                val builder = Request.Builder()
                    .url(url)
                    .header("Authorization", "Bearer $token")
                    .header("Accept", accept)
                // Extra headers go through header(), so they replace Authorization or Accept if
                // they use the same name.
                extraHeaders.forEach { (k, v) -> builder.header(k, v) }
                when (method) {
                    "PUT" -> builder.put((body ?: ByteArray(0)).toRequestBody((contentType ?: "").toMediaTypeOrNull()))
                    "POST" -> builder.post((body ?: ByteArray(0)).toRequestBody((contentType ?: "").toMediaTypeOrNull()))
                    "PATCH" -> builder.patch((body ?: ByteArray(0)).toRequestBody((contentType ?: "").toMediaTypeOrNull()))
                    "DELETE" -> builder.delete()
                    else -> builder.get()
                }
                return builder.build()
            }

            val raw = http.newCall(build(validAccessToken())).execute()
            // Exactly one retry happens after a 401. A second 401 fails like any other error
            // status.
            if (raw.code == 401) {
                // The first response is closed before the retry so that its connection is
                // released.
                raw.close()
                // Rotate the token, then redo the request once.
                return@withContext requireSuccess(http.newCall(build(bearerToken(forceRefresh = true))).execute())
            }
            requireSuccess(raw)
        }

    /** Returns [response] when successful; otherwise closes it and throws [MendeleyApiException]. */
    private fun requireSuccess(response: Response): Response {
        if (response.isSuccessful) return response
        val text = response.use { it.body.string() }
        throw MendeleyApiException(response.code, text.take(200))
    }

    /** Next-page URL from the RFC 8288 Link header, if any. */
    private fun nextLink(response: Response): String? =
        response.headers("Link").firstNotNullOfOrNull { header ->
            Companion.nextLink(header)
        }

    companion object {
        private const val rateLimitMaxRetries = 4

        const val folderListPageCap = 1000

        /**
         * This map is shared by every client instance, so clients pinned to the same account
         * serialize their refreshes together.
         */
        private val refreshLocks = ConcurrentHashMap<String, Mutex>()

        internal fun parseDocumentTags(doc: JSONObject): DocumentTags {
            val tags = doc.optJSONArray("tags")
            val names = tags?.let { array ->
                List(array.length()) { index -> if (array.isNull(index)) null else array.optString(index) }
                    .filter { !it.isNullOrBlank() }
                    .filterNotNull()
            }.orEmpty()
            return DocumentTags(
                documentId = doc.getString("id"),
                tags = names,
                groupId = if (doc.isNull("group_id")) null else doc.optString("group_id").ifEmpty { null },
            )
        }

        internal fun parseDocumentNotes(doc: JSONObject): MendeleyNotesField.Current {
            // A JSON null notes field gives null rather than an empty string, keeping absent notes
            // distinct from empty ones.
            val notes = doc.optString("notes").takeIf { !doc.isNull("notes") }
            val lastModifiedStr = doc.optString("last_modified").takeIf { !doc.isNull("last_modified") && it.isNotEmpty() }
            return MendeleyNotesField.Current(notes, lastModifiedStr)
        }

        internal fun tagsPatch(tags: List<String>): ByteArray {
            return JSONObject()
                .put("tags", JSONArray(tags))
                .toString()
                .toByteArray(Charsets.UTF_8)
        }

        fun asciiPdfFilename(name: String): String {
            // Only printable ASCII other than the double quote is kept; if nothing printable
            // remains, "import" is used as the name.
            val safe = name.filter { it in ' '..'~' && it != '"' }.ifBlank { "import" }
            return if (safe.endsWith(".pdf", ignoreCase = true)) safe else "$safe.pdf"
        }

        internal fun nextLink(header: String): String? {
            for (part in header.split(",")) {
                val tokens = part.split(";").map { it.trim() }
                val target = tokens.first()
                // Both the quoted and unquoted forms of the next relation are accepted.
                if (tokens.any { it.contains("rel=\"next\"") || it.contains("rel=next") }) {
                    // Angle brackets around the link target are stripped to leave the bare URL.
                    return target.trim('<', '>')
                }
            }
            return null
        }

        // True when the URL was already requested or more pages than the cap have been requested.
        internal fun pageLinksDoNotEnd(
            requested: MutableSet<String>,
            url: String,
            cap: Int,
        ): Boolean {
            // The add happens first, so the current URL is counted toward the cap even when it is
            // new.
            return !requested.add(url) || requested.size > cap
        }

        /**
         * getOrPut on a ConcurrentHashMap may build a spare Mutex under contention, but every
         * caller receives the same stored instance.
         */
        private fun refreshLock(accountId: String): Mutex =
            refreshLocks.getOrPut(accountId) { Mutex() }

        internal fun tokenRetryable(code: Int): Boolean = code == 429 || code >= 500

        // Retry-After is either delta-seconds or an HTTP date.
        internal fun retryAfterSeconds(header: String?, nowMillis: Long = System.currentTimeMillis()): Double? {
            val value = header?.trim()?.takeIf { it.isNotEmpty() } ?: return null
            // Delta-seconds is tried first, so a plain number never reaches the date parser.
            value.toDoubleOrNull()?.let { return it }
            val retryAt = runCatching {
                ZonedDateTime.parse(value, DateTimeFormatter.RFC_1123_DATE_TIME)
            }.getOrNull() ?: return null
            // Unlike rateLimitDelay, this is not clamped and is negative when the date has passed.
            return (retryAt.toInstant().toEpochMilli() - nowMillis) / 1_000.0
        }

        internal fun rateLimitDelay(
            headers: Headers,
            attempt: Int,
            nowMillis: Long = System.currentTimeMillis(),
        ): Double {
            // Exponential backoff when the server gives no usable hint: attempt 0 gives 1s, 3
            // gives 8s, and from attempt 5 on it stays capped at 30s.
            val fallback = minOf(30.0, 2.0.pow(attempt.toDouble()))
            val retryAfter = headers["Retry-After"]
            if (retryAfter != null) {
                // Numeric Retry-After is clamped to 1..60 seconds, so "0" still waits 1s and "600"
                // waits 60s.
                retryAfter.trim().toDoubleOrNull()?.let { seconds ->
                    return minOf(60.0, maxOf(1.0, seconds))
                }
                runCatching {
                    ZonedDateTime.parse(retryAfter, DateTimeFormatter.RFC_1123_DATE_TIME)
                }.getOrNull()?.let { retryAt ->
                    val seconds = (retryAt.toInstant().toEpochMilli() - nowMillis) / 1_000.0
                    // A date in the past gives a negative value, which is raised to the 1s floor.
                    return minOf(60.0, maxOf(1.0, seconds))
                }
            }
            val resetHeader = headers["X-Rate-Limit-Reset"] ?: headers["X-RateLimit-Reset"]
            val reset = resetHeader?.trim()?.toDoubleOrNull()
            if (reset != null) {
                // The reset header is read as epoch seconds; a reset 12s ahead of now waits 12s.
                val seconds = reset - nowMillis / 1_000.0
                // A reset already passed falls through to the exponential fallback instead of
                // returning zero or a negative wait.
                if (seconds > 0) return minOf(60.0, seconds)
            }
            return fallback
        }
    }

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

    /**
     * Only id and title are required text; null year, source, dates or identifiers are allowed.
     */
    data class RemoteDocument(
        val id: String,
        val title: String,
        val year: Int?,
        val authors: String,
        val authorNames: List<String> = emptyList(),
        val source: String?,
        val read: Boolean,
        val starred: Boolean,
        val created: String?,
        val lastModified: String?,
        val tags: List<String>,
        val authored: Boolean,
        val doi: String?,
        val arxiv: String?,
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

    /**
     * parentId is nullable, so a folder may carry no parent link.
     */
    data class RemoteFolder(
        val id: String,
        val name: String,
        val parentId: String?,
    )

    data class RemoteGroup(val id: String, val name: String, val role: String?)

    private fun parseDocument(doc: JSONObject): RemoteDocument {
        val authorList = doc.optJSONArray("authors")
        val authorObjects = if (authorList != null) (0 until authorList.length()).map { authorList.getJSONObject(it) } else emptyList()
        val authors = authorObjects.joinToString(", ") {
            // Each author falls back from full_name to name to "first last"; when both name parts
            // are missing the entry is a single space, which still gets joined into the list.
            it.optString("full_name").ifEmpty { it.optString("name") }
                .ifEmpty { listOf(it.optString("first_name"), it.optString("last_name")).joinToString(" ") }
        }
        /**
         * Unlike authors, this keeps only the first and last name parts, drops blank parts and
         * drops authors with no usable name, so it can be shorter than the author array.
         */
        val authorNames = authorObjects.map { a ->
            listOf(a.optString("first_name"), a.optString("last_name"))
                .filter { it.isNotBlank() }.joinToString(" ")
        }.filter { it.isNotBlank() }
        return RemoteDocument(
            id = doc.getString("id"),
            title = doc.optString("title", "(no title)"),
            year = if (doc.has("year")) doc.getInt("year") else null,
            authors = authors,
            authorNames = authorNames,
            source = doc.optString("source").ifEmpty { null },
            read = doc.optBoolean("read", false),
            starred = doc.optBoolean("starred", false),
            created = doc.optString("created").ifEmpty { null },
            lastModified = doc.optString("last_modified").ifEmpty { null },
            tags = listOf("tags", "keywords")
                .flatMap { key ->
                    val a = doc.optJSONArray(key)
                    // Tags and keywords are merged into one list, blanks are removed and
                    // duplicates dropped, keeping the first occurrence so tags come before
                    // keywords.
                    if (a != null) (0 until a.length()).map { a.getString(it) } else emptyList()
                }
                .filter { it.isNotBlank() }
                .distinct(),
            authored = doc.optBoolean("authored", false),
            doi = doc.optJSONObject("identifiers")?.optString("doi")?.lowercase()?.ifEmpty { null },
            arxiv = doc.optJSONObject("identifiers")?.optString("arxiv")?.lowercase()?.ifEmpty { null },
        )
    }

    /**
     * GET /groups — the groups of the user, all pages.
     */
    suspend fun groups(): List<RemoteGroup> {
        val out = mutableListOf<RemoteGroup>()
        // Groups use a page size of 100, while annotation queries use 20.
        eachPage("$apiBase/groups?limit=100", groupAccept) { page ->
            for (i in 0 until page.length()) {
                val g = page.getJSONObject(i)
                // A missing or empty group name falls back to "(group)" so callers always get a
                // displayable label; a missing id throws.
                out.add(RemoteGroup(g.getString("id"), g.optString("name").ifEmpty { "(group)" }, g.optString("role").ifEmpty { null }))
            }
        }
        return out
    }

    suspend fun folders(groupId: String? = null): List<RemoteFolder> {
        val out = mutableListOf<RemoteFolder>()
        val url = "$apiBase/folders".toUri().buildUpon()
            .appendQueryParameter("limit", "100")
            .apply { if (groupId != null) appendQueryParameter("group_id", groupId) }
            .build().toString()
        // Folders pass an explicit cap of 1000 to eachPage, while groups use its default.
        eachPage(url, folderAccept, pageCap = 1000) { page ->
            for (i in 0 until page.length()) {
                val f = page.getJSONObject(i)
                // Smart folders are skipped, so only regular folders are returned.
                if (f.optBoolean("smart_folder", false)) continue
                out.add(
                    RemoteFolder(
                        f.getString("id"),
                        f.optString("name"),
                        f.optString("parent_id").ifEmpty { null },
                    ),
                )
            }
        }
        return out
    }

    suspend fun createFolder(name: String, groupId: String?): RemoteFolder {
        // group_id is only sent when a group is given; with no group the folder is created without
        // one.
        val body = org.json.JSONObject().put("name", name)
            .apply { if (groupId != null) put("group_id", groupId) }
        request(
            method = "POST",
            url = "$apiBase/folders",
            accept = folderAccept,
            contentType = folderAccept,
            body = body.toString().toByteArray(Charsets.UTF_8),
        ).use { response ->
            val json = org.json.JSONObject(response.body.string())
            return RemoteFolder(
                json.getString("id"),
                json.optString("name").ifEmpty { name },
                json.optString("parent_id").ifEmpty { null },
            )
        }
    }

      /**
       * Add the existing document `documentId` to `folderId`. Idempotent: a document already in the
       * folder (409) is success.
       */
      suspend fun addDocumentToFolder(folderId: String, documentId: String) {
    val accept = documentAccept
    val bytes = JSONObject().put("id", documentId).toString().toByteArray()
    try {
      // The same media type goes out as Accept and Content-Type, so the JSON body is labelled with
      // the document type the API expects.
      request("POST", "$apiBase/folders/$folderId/documents", accept, accept, bytes).close()
    } catch (e: MendeleyApiException) {
      // Already a member: nothing to do.
      if (e.code != 409) throw e
    }
      }

      /** Remove a document from a folder. A document already absent (404) is success. */
      suspend fun removeDocumentFromFolder(folderId: String, documentId: String) {
    try {
      request("DELETE", "$apiBase/folders/$folderId/documents/$documentId", "*/*", null, null).close()
    } catch (e: MendeleyApiException) {
      // Nothing to remove.
      if (e.code != 404) throw e
    }
      }

      /** The ids of every document in a folder, read page by page, 100 at a time. */
      suspend fun folderDocumentIds(folderId: String): Set<String> {
    // A linked set keeps the order the pages arrive in and drops an id seen on more than one page.
    val ids = linkedSetOf<String>()
    // Only the first request carries limit=100; eachPage is given just this URL and reads the
    // later pages itself.
    val first = "$apiBase/folders/$folderId/documents".toUri().buildUpon()
      .appendQueryParameter("limit", "100").build().toString()
    // A page with no entries adds nothing, so an empty folder yields an empty set rather than an
    // error.
    eachPage(first, documentAccept) { page ->
      for (i in 0 until page.length()) ids += page.getJSONObject(i).getString("id")
    }
    return ids
      }

      /** The existing tags of a document, read with `view=all`. */
      suspend fun documentTags(documentId: String): DocumentTags {
    // view=all is needed because the tags are absent from the default document view.
    val url = "$apiBase/documents/$documentId".toUri()
      .buildUpon().appendQueryParameter("view", "all").build().toString()
    get(url, documentAccept).use { return parseDocumentTags(JSONObject(it.body.string())) }
      }

      /** Replace a document's tags with exactly `tags`. */
      suspend fun setDocumentTags(documentId: String, tags: List<String>) {
    // The patch holds the whole list, so an empty list clears every tag.
    request("PATCH", "$apiBase/documents/$documentId",
      documentAccept, documentAccept, tagsPatch(tags)).close()
      }

      /** Mark a document read or unread. */
      suspend fun setRead(documentId: String, value: Boolean) {
    // Only the read field is sent, so other fields of the document are left as they are.
    val bytes = JSONObject().put("read", value).toString().toByteArray()
    request("PATCH", "$apiBase/documents/$documentId",
      documentAccept, documentAccept, bytes).close()
      }

      /**
       * Write `block` into a document's notes through [MendeleyNotesField.send]: the current notes
       * are read with [documentNotes], and the write is guarded by their edit date.
       */
      suspend fun sendNotes(documentId: String, block: String): MendeleyNotesField.Outcome =
    MendeleyNotesField.send(block,
      getCurrent = { documentNotes(documentId) },
      put = { notes, lastModified ->
        setNotes(documentId, notes, MendeleyNotesField.httpDate(lastModified))
      })

      /** The current notes, body and edit date in one read (`view=all`). */
      suspend fun documentNotes(documentId: String): MendeleyNotesField.Current {
    // One view=all read gives both the notes body and the edit date, so sendNotes can guard its
    // write with that date.
    val url = "$apiBase/documents/$documentId".toUri()
      .buildUpon().appendQueryParameter("view", "all").build().toString()
    get(url, documentAccept).use { return parseDocumentNotes(JSONObject(it.body.string())) }
      }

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

    /** All annotation JSONs, paginated (GET /annotations).
     * [modifiedSinceIso] limits the result to annotations modified since then; [groupId] scopes it to one group. */
    suspend fun libraryAnnotations(
        modifiedSinceIso: String? = null,
        groupId: String? = null
    ): List<JSONObject> {
        // Results from every page are gathered in memory before returning; an empty server result
        // yields an empty list.
        val collected = mutableListOf<JSONObject>()
        val url = "$apiBase/annotations".toUri().buildUpon()
            .appendQueryParameter("limit", "20")
            .apply {
                // Optional server-side group scope.
                if (groupId != null) appendQueryParameter("group_id", groupId)
                // With both parameters null, the query covers every annotation visible to the
                // user.
                if (modifiedSinceIso != null) appendQueryParameter("modified_since", modifiedSinceIso)
            }
            .build().toString()
        eachPage(url, annotationAccept) { page ->
            for (i in 0 until page.length()) collected.add(page.getJSONObject(i))
        }
        return collected
    }

    /** Annotation IDs deleted on the server since [sinceIso]. Pass `groupId` to scope
     * the query to one group. */
    suspend fun annotationIdsDeletedSince(sinceIso: String, groupId: String? = null): Set<String> {
        // A set, so an ID repeated across pages is kept once.
        val collected = mutableSetOf<String>()
        val url = "$apiBase/annotations".toUri().buildUpon()
            .appendQueryParameter("limit", "20")
            .apply {
                if (groupId != null) appendQueryParameter("group_id", groupId)
                appendQueryParameter("deleted_since", sinceIso)
            }
            .build().toString()
        eachPage(url, annotationAccept) { page ->
            for (i in 0 until page.length()) collected.add(page.getJSONObject(i).getString("id"))
        }
        return collected
    }

    /** POST /annotations. Returns the response body JSON string. */
    suspend fun createAnnotation(body: ByteArray): String =
        request("POST", "$apiBase/annotations", annotationAccept, annotationAccept, body).use { it.body.string() }

    /** PATCH /annotations/{id}. Returns the response body JSON string. */
    suspend fun updateAnnotation(id: String, body: ByteArray): String =
        request(
            method = "PATCH",
            url = "$apiBase/annotations/$id",
            accept = annotationAccept,
            contentType = annotationAccept,
            body = body
        ).use { it.body.string() }

    /** DELETE /annotations/{id}. Idempotent — silently ignores 404 (already gone). */
    suspend fun deleteAnnotation(id: String) {
        try {
            // The response is closed unread; only the status matters, and errors arrive as
            // MendeleyApiException.
            request("DELETE", "$apiBase/annotations/$id", annotationAccept, null, null).use { /* drop */ }
        } catch (e: MendeleyApiException) {
            // 404 means the annotation is already gone; treat as success.
            if (e.code != 404) throw e
        }
    }

    /** Directory holding this profile's cached files. */
    val cachedFilesDir: File get() = AccountStore.filesDir(appContext, profileId)

    /**
     * The cache name is the file ID plus ".pdf", so cached files map one-to-one to file IDs within
     * this profile.
     */
    fun cachedFilePath(fileId: String): File = File(cachedFilesDir, "$fileId.pdf")

    /**
     * GET /files/{id} answers with a redirect to the file's CDN URL.
     *
     * Download flow:
     * 1. Request `/files/{id}` with the auth header and stop at the redirect (don't follow).
     * 2. Request the `Location` URL without the auth header.
     * 3. Write the bytes to a `.part` file next to [destination], then move it into place.
     */
    suspend fun downloadFile(fileId: String, destination: File): Boolean = withContext(Dispatchers.IO) {
        val firstReq = Request.Builder()
            .url("$apiBase/files/$fileId")
            .header("Authorization", "Bearer ${validAccessToken()}")
            .header("User-Agent", "Bradania-Android/0.1")
            .build()
        // The auth-bearing request must not follow redirects, so the bearer token is only sent to
        // the API host; any non-3xx answer, including 200, is an error here.
        val cdnUrl = noRedirectHttp.newCall(firstReq).execute().use { resp ->
            if (resp.code !in 300..399) throw MendeleyApiException(resp.code, "expected redirect")
            resp.header("Location") ?: throw MendeleyApiException(resp.code, "no Location")
        }

        // The CDN request carries no Authorization header, so the token never leaves the API host.
        val cdnReq = Request.Builder().url(cdnUrl).header("User-Agent", "Bradania-Android/0.1").build()
        http.newCall(cdnReq).execute().use { resp ->
            if (!resp.isSuccessful) throw MendeleyApiException(resp.code, "cdn download failed")
            destination.parentFile?.mkdirs()
            // Bytes land in a sibling ".part" file so a failed or partial download never leaves a
            // truncated file at destination.
            val tmp = File(destination.parentFile, "${destination.name}.part")
            tmp.outputStream().use { out -> resp.body.byteStream().copyTo(out) }
            // A zero-length body counts as a failed download and the existing destination is left
            // untouched.
            if (tmp.length() <= 0L) throw IllegalStateException("empty download")
            // Only a non-empty, fully written temp file is moved over destination.
            AtomicFiles.replace(tmp, destination)
        }
    }

    private fun foldersPage(collected: MutableList<RemoteFolder>, page: JSONArray) {
        for (i in 0 until page.length()) {
            val folder = page.getJSONObject(i)
            collected += RemoteFolder(
                folder.getString("id"),
                folder.optString("name").ifEmpty { "(untitled)" },
                folder.optString("parent_id").ifEmpty { null },
            )
        }
    }

    private fun folderDocumentIdsPage(collected: MutableSet<String>, page: JSONArray) {
        for (i in 0 until page.length()) {
            collected += page.getJSONObject(i).getString("id")
        }
    }

    private fun fetchAnnotationsJsonPage(all: JSONArray, page: JSONArray) {
        for (i in 0 until page.length()) {
            all.put(page.get(i))
        }
    }

    private fun libraryAnnotationsPage(collected: MutableList<JSONObject>, page: JSONArray) {
        for (i in 0 until page.length()) {
            page.optJSONObject(i)?.let { collected += it }
        }
    }

    private fun annotationIdsDeletedSincePage(collected: MutableSet<String>, page: JSONArray) {
        for (i in 0 until page.length()) {
            page.optJSONObject(i)?.optString("id")?.ifEmpty { null }?.let { collected += it }
        }
    }

    data class DocumentTags(
        val documentId: String,
        val tags: List<String>,
        val groupId: String?,
    )

    private class Departure {
        @Volatile
        var left: Boolean = false
    }

    data class RemoteFile(
        val id: String,
        val fileName: String?,
        val mimeType: String?,
        val filehash: String?,
    )
}
