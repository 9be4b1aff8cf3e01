package com.bradania.mendeley.mendeley

import android.content.Context
import androidx.compose.runtime.internal.StabilityInferred
import androidx.core.net.toUri
import com.bradania.mendeley.library.PaperWebPage
import com.bradania.mendeley.sync.DeviceNetwork
import com.bradania.mendeley.util.AtomicFiles
import com.bradania.mendeley.util.percentEncode
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.time.Instant
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.Dns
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

class MendeleyClient(
    context: Context,
    /** Optional pin to a specific account; when null the globally
     *  active account is used. */
    private val pinnedAccountId: String?,
    apiBase: String,
    /** Client-side HTTP resilience policy for this instance. Disabled by
     *  default. */
    internal val retry: MendeleyRetryPolicy = MendeleyRetryPolicy.NONE,
    /** Per-call timeout budget. */
    private val requestTimeoutMillis: Long = 60_000L,
    /** Longer timeout used by [patientHttp]. */
    private val patientTimeoutMillis: Long = 120_000L,
    /** Token endpoint. */
    private val tokenUrl: String = MendeleyConfig.TOKEN_URL,
    /** Resolves the API hosts; [Dns.SYSTEM] by default. */
    dns: Dns = Dns.SYSTEM,
) {
    constructor(context: Context, pinnedAccountId: String? = null) : this(
        context,
        pinnedAccountId,
        MendeleyConfig.API_BASE,
        MendeleyRetryPolicy.STANDARD,
    )

    private val appContext: Context = context.applicationContext

    private val apiBase: String = apiBase.trimEnd('/')

    init {
        // Runs before any property reads AccountStore, since accountId and isSignedIn rely on it.
        AccountStore.init(appContext)
    }

    internal val http = OkHttpClient.Builder()
        .connectTimeout(requestTimeoutMillis, java.util.concurrent.TimeUnit.MILLISECONDS)
        .readTimeout(requestTimeoutMillis, java.util.concurrent.TimeUnit.MILLISECONDS)
        .writeTimeout(requestTimeoutMillis, java.util.concurrent.TimeUnit.MILLISECONDS)
        .dns(dns)
        .addNetworkInterceptor(object : Interceptor {
            // Being a network interceptor, this runs only once a connection is in hand, so a
            // failure before that leaves the flag false.
            override fun intercept(chain: Interceptor.Chain): Response {
                // Records on the request's departure log that it went out.
                chain.request().tag(Departure::class.java)?.left = true
                return chain.proceed(chain.request())
            }
        })
        .build()

    /**
     * Variant of [http] with the longer [patientTimeoutMillis] budget.
     * Built lazily, only by instances that use it.
     */
    internal val patientHttp: OkHttpClient by lazy {
        patient(http, patientTimeoutMillis)
    }

    /**
     * Client that does NOT follow redirects. Shares the connection pool
     * of [http].
     */
    private val noRedirectHttp: OkHttpClient by lazy {
        // Built from http, so it keeps the same timeouts, DNS and departure interceptor.
        http.newBuilder().followRedirects(false).build()
    }

    internal val documentAccept = "application/vnd.mendeley-document.1+json"

    private val fileAccept = "application/vnd.mendeley-file.1+json"

    internal val folderAccept = "application/vnd.mendeley-folder.1+json"

    private val groupAccept = "application/vnd.mendeley-group.1+json"

    private val profileAccept = "application/vnd.mendeley-profiles.1+json"

    internal val annotationAccept = "application/vnd.mendeley-annotation.1+json"

    /**
     * The account this client acts on behalf of: the pinned one if set,
     * else the globally active account. Re-evaluated on every call.
     */
    val accountId: String?
        get() = pinnedAccountId ?: AccountStore.activeId

    /**
     * Signed in means stored tokens exist for the account; their expiry is not checked.
     */
    val isSignedIn: Boolean
        get() = accountId?.let { AccountStore.tokens(it) } != null

    /**
     * Falls back to a fixed label when no account is set, so this is never null.
     */
    val profileId: String get() = accountId ?: "anonymous"

    /**
     * Fetches and stores this account's display name and email.
     */
    suspend fun refreshProfile() {
        // With no account there is nothing to update, and no profile request is sent.
        val id = accountId ?: return
        val profile = profileMe()
        AccountStore.updateProfile(
            id = id,
            displayName = displayName(profile),
            email = profile.optString("email").takeIf { it.isNotEmpty() },
        )
    }

    /**
     * Exchanges an OAuth code for tokens, resolves the signing-in
     * identity, and stores (or refreshes) that account.
     */
    suspend fun exchangeCode(code: String) {
        val body = FormBody.Builder()
            .add("grant_type", "authorization_code")
            .add("code", code)
            .add("redirect_uri", "http://localhost:8765/oauth/callback")
            .build()
        val tokens = tokenRequest(body)
        // The code exchange has to resolve the identity to file the
        // account.
        val profile = profileMe(accessToken = tokens.accessToken)
        // An account cannot be stored without an id, so a profile lacking one aborts the sign-in
        // before anything is saved.
        val id = profile.optString("id").ifEmpty { error("profile without id") }
        AccountStore.upsert(
            id = id,
            displayName = displayName(profile),
            email = profile.optString("email").takeIf { it.isNotEmpty() },
            tokens = tokens,
        )
    }

    private fun displayName(json: JSONObject): String =
        json.optString("display_name").ifBlank {
            listOf(json.optString("first_name"), json.optString("last_name"))
                .filter { it.isNotBlank() }.joinToString(" ")
        }

    /**
     * Posts a token grant and decodes the reply. A 429 is waited out and
     * retried up to [rateLimitMaxRetries] times; a grant that failed with
     * an I/O error is retried on [patientHttp] when the retry policy
     * allows it and the device is online.
     */
    private suspend fun tokenRequest(body: FormBody, refreshFallbackFor: String? = null): MendeleyTokens =
      withContext(Dispatchers.IO) {
        val request = Request.Builder().url(tokenUrl)
            .header("X-Bradania-Client", MendeleyConfig.CLIENT_HEADER)
            .header("User-Agent", "Bradania-Android/0.1")
            .post(body)
            .build()
        // The first grant goes out on [http]; a retried grant moves to
        // [patientHttp].
        var client = http
        var rateLimitWaits = 0
        var failedTries = 0
        var response: Response
        // Each attempt carries its own departure log on the request.
        while (true) {
            // A fresh log per attempt keeps one attempt's departure from leaking into the next
            // attempt's retry decision.
            val departure = Departure()
            response = try {
                client.newCall(
                    request.newBuilder().tag(Departure::class.java, departure).build(),
                ).execute()
            } catch (e: java.io.IOException) {
                // A cancelled coroutine surfaces here as an I/O failure; rethrow the cancellation
                // instead of counting it as a failed grant or retrying.
                coroutineContext.ensureActive()
                // The retry policy decides, from whether the grant left
                // the device, if another grant is safe.
                failedTries++
                val pause = retry.pauseBeforeGrantAgain(e, departure.left, failedTries)
                // A retry only happens when the policy returns a pause and the device is online;
                // otherwise the original I/O error propagates. Later attempts use the longer
                // patient timeout.
                if (pause != null && !DeviceNetwork.isOffline) {
                    client = patientHttp
                    // The pause is in seconds; 1.5 becomes a 1500 ms delay.
                    kotlinx.coroutines.delay((pause * 1000).toLong())
                    continue
                }
                throw e
            }
            // Rate-limit waits are counted apart from I/O failures, so at most four 429 replies
            // are waited out; a fifth 429 is passed to decodeTokens and fails there.
            if (response.code == 429 && rateLimitWaits < rateLimitMaxRetries) {
                rateLimitWaits++
                val delay = rateLimitDelay(response.headers, rateLimitWaits)
                // The 429 body is closed before waiting so its connection is released during the
                // delay.
                response.close()
                kotlinx.coroutines.delay((delay * 1000).toLong())
                continue
            }
            break
        }
        response.use { decodeTokens(it, refreshFallbackFor) }
    }

    /**
     * The request's departure log. [tokenRequest] tags every leg it
     * sends; the network interceptor of [http] stamps it as the leg goes
     * out; the retry policy reads it when a leg fails. A call with no tag
     * never sets a flag.
     */
    internal class Departure {
        /**
         * Volatile because the interceptor writes it on OkHttp's thread and tokenRequest reads it
         * after the call fails.
         */
        @Volatile var left = false
    }

    /**
     * Reads the whole body before checking status, so error text is available; codes that
     * tokenRetryable accepts raise MendeleyApiException, every other failure raises
     * MendeleyAuthException, and both keep only the first 200 characters.
     */
    private fun decodeTokens(response: Response, refreshFallbackFor: String?): MendeleyTokens {
        val text = response.body.string()
        if (!response.isSuccessful) {
            if (tokenRetryable(response.code)) {
                throw MendeleyApiException(response.code, text.take(200))
            }
            // Any other failure is treated as a rejected grant.
            throw MendeleyAuthException(response.code, text.take(200))
        }
        val json = JSONObject(text)
        // A response can omit the refresh token; the stored one is kept
        // then.
        return MendeleyTokens(
            accessToken = json.getString("access_token"),
            refreshToken = json.optString("refresh_token").ifEmpty {
                // With no fallback account or no stored tokens the refresh token becomes an empty
                // string.
                refreshFallbackFor?.let { AccountStore.tokens(it)?.refreshToken } ?: ""
            },
            expiresAtMillis = System.currentTimeMillis() +
                json.optLong("expires_in", 3_600L) * 1_000,
        )
    }

    companion object {
        private const val CATALOG_QUERY_KEPT = "-._~!$'()*,;:@/?"

        private const val rateLimitMaxRetries = 4

        const val folderListPageCap = 1000

        // Process-wide, so the locks outlive any single client instance.
        private val refreshLocks = ConcurrentHashMap<String, Mutex>()

        internal fun parseDocument(doc: JSONObject): RemoteDocument {
            val authors = doc.optJSONArray("authors")
                ?.let { array -> (0 until array.length()).map { array.getJSONObject(it) } }
                .orEmpty()
            // A missing year or file_attached gives null, not 0 or false. An explicit JSON null
            // citation_key also gives null. Tags and keywords are merged with blanks dropped and
            // duplicates removed, keeping first-seen order. doi and arxiv are lowercased, and
            // empty ones become null.
            return RemoteDocument(
                id = doc.getString("id"),
                title = doc.optString("title", "(no title)"),
                year = if (doc.has("year")) doc.getInt("year") else null,
                authors = authors.joinToString(", ") { author ->
                    listOf(author.optString("first_name"), author.optString("last_name"))
                        .filter { it.isNotBlank() }.joinToString(" ")
                },
                authorNames = readAuthors(doc).map { it.displayName },
                source = doc.optString("source").takeIf { it.isNotEmpty() },
                read = doc.optBoolean("read", false),
                starred = doc.optBoolean("starred", false),
                created = doc.optString("created").takeIf { it.isNotEmpty() },
                lastModified = doc.optString("last_modified").takeIf { it.isNotEmpty() },
                tags = listOf("tags", "keywords")
                    .flatMap { key -> doc.optJSONArray(key)?.let { a -> (0 until a.length()).map { a.getString(it) } }.orEmpty() }
                    .filter { it.isNotBlank() }.distinct(),
                authored = doc.optBoolean("authored", false),
                doi = doc.optJSONObject("identifiers")?.optString("doi")
                    ?.lowercase()?.takeIf { it.isNotEmpty() },
                arxiv = doc.optJSONObject("identifiers")?.optString("arxiv")
                    ?.lowercase()?.takeIf { it.isNotEmpty() },
                fileAttached = if (doc.has("file_attached")) doc.optBoolean("file_attached") else null,
                citationKey = if (doc.isNull("citation_key")) null
                    else doc.optString("citation_key").trim().takeIf { it.isNotEmpty() },
                url = webAddress(doc),
            )
        }

        /** The first of the payload's websites that is a usable web URL. */
        internal fun webAddress(doc: JSONObject): String? {
            val websites = doc.optJSONArray("websites") ?: return null
            // Entries may be objects with a "url" field or plain strings. The first entry that
            // PaperWebPage.webUrl accepts is returned, and later entries are never read.
            return (0 until websites.length()).asSequence()
                .mapNotNull { index ->
                    websites.optJSONObject(index)?.optString("url")
                        ?: websites.optString(index)
                        ?.takeIf { it.isNotEmpty() }
                }
                .firstOrNull { PaperWebPage.webUrl(it) != null }
        }

        /** The catalog URL for a doi (preferred) or arXiv id, or null when neither is known. */
        internal fun catalogUrl(apiBase: String, doi: String?, arxiv: String?): String? {
            // A non-blank doi always wins over arxiv, and the value used is trimmed.
            val (name, value) = when {
                !doi.isNullOrBlank() -> "doi" to doi.trim()
                !arxiv.isNullOrBlank() -> "arxiv" to arxiv.trim()
                else -> return null
            }
            // Trimming the trailing slash keeps "base/" and "base" from giving "base//catalog".
            // Slashes, colons and similar stay unescaped in the value, so doi "10.1/x" gives
            // "base/catalog?doi=10.1/x&view=bib".
            return "${apiBase.trimEnd('/')}/catalog?$name=" +
                value.percentEncode("-._~!\$'()*,;:@/?") + "&view=bib"
        }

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
                documentId = doc.getString("id"),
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

        private fun refreshLock(accountId: String): Mutex =
            refreshLocks.getOrPut(accountId) { Mutex() }

        internal fun tokenRetryable(code: Int): Boolean =
            code == 429 || code >= 500

        internal fun retryAfterSeconds(header: String?, nowMillis: Long = System.currentTimeMillis()): Double? {
            val value = header?.trim() ?: return null
            if (value.isEmpty()) return null
            value.toDoubleOrNull()?.let { return it }
            val date = runCatching {
                ZonedDateTime.parse(value, DateTimeFormatter.RFC_1123_DATE_TIME)
            }.getOrNull() ?: return null
            // A date in the past yields a negative delay, which callers receive unclamped.
            return (date.toInstant().toEpochMilli() - nowMillis) / 1000.0
        }

        internal fun rateLimitDelay(headers: Headers, attempt: Int, nowMillis: Long = System.currentTimeMillis()): Double {
            // Attempt 0 gives 1s, attempt 3 gives 8s, and attempt 5 onward stays capped at 30s.
            val exponential = minOf(30.0, 2.0.pow(attempt.toDouble()))
            headers["Retry-After"]?.let { value ->
                value.trim().toDoubleOrNull()?.let { return min(60.0, max(1.0, it)) }
                runCatching { ZonedDateTime.parse(value, DateTimeFormatter.RFC_1123_DATE_TIME) }.getOrNull()
                    ?.let { return min(60.0, max(1.0, (it.toInstant().toEpochMilli() - nowMillis) / 1000.0)) }
            }
            (headers["X-Rate-Limit-Reset"] ?: headers["X-RateLimit-Reset"])?.let { value ->
                val epoch = value.trim().toDoubleOrNull() ?: return@let
                // The reset header is read as epoch seconds; a reset already past falls through to
                // the exponential delay.
                val seconds = epoch - nowMillis / 1000.0
                if (seconds > 0) return min(60.0, seconds)
            }
            return exponential
        }
    }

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

    /**
     * Sends one request on the IO dispatcher through [performRequest]; without [bearer] the active
     * account's token is used.
     */
    private suspend fun request(
        method: String,
        url: String,
        accept: String,
        contentType: String?,
        body: ByteArray?,
        extraHeaders: Map<String, String> = emptyMap(),
        bearer: String? = null,
    ): Response = withContext(Dispatchers.IO) {
        performRequest(url, method, accept, body, contentType, extraHeaders, bearer)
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
            contentType = "application/pdf", body = pdf, extraHeaders = headers,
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
        eachPage(url, documentAccept) { page -> collectDocuments(collected, page) }
        return collected
    }

    suspend fun groups(): List<RemoteGroup> {
        val collected = mutableListOf<RemoteGroup>()
        val url = "$apiBase/groups".toUri().buildUpon()
            .appendQueryParameter("limit", "100")
            .build().toString()
        eachPage(url, groupAccept) { page -> collectGroups(collected, page) }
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
        eachPage(url, folderAccept, pageCap = 1000) { page -> collectFolders(collected, page) }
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

    /** The library documents inside a folder. */
    suspend fun folderDocumentIds(folderId: String): Set<String> {
        val collected = mutableSetOf<String>()
        val url = "$apiBase/folders/$folderId/documents".toUri().buildUpon()
            .appendQueryParameter("limit", "100").build().toString()
        // eachPage is handed the 100-per-page URL and runs the block once per page, so ids from
        // every page end up in one set.
        eachPage(url, documentAccept) { page ->
            for (i in 0 until page.length()) {
                val id = page.getJSONObject(i).optString("id")
                // An entry without an "id" gives an empty string here and is skipped; because the
                // result is a set, an id that appears on two pages is counted only once.
                if (id.isNotEmpty()) collected += id
            }
        }
        return collected
    }

    /** The full tag set of one document, read with view=all. */
    suspend fun documentTags(documentId: String): DocumentTags {
        val url = "$apiBase/documents/$documentId".toUri().buildUpon()
            .appendQueryParameter("view", "all").build().toString()
        // use closes the response once the body has been read and parsed, including when
        // JSONObject throws on a malformed body.
        return get(url, documentAccept).use { parseDocumentTags(JSONObject(it.body.string())) }
    }

    /** Rewrite a document's tags; `tags` replaces the whole set. */
    suspend fun setDocumentTags(documentId: String, tags: List<String>) {
        request(
            "PATCH", "$apiBase/documents/$documentId",
            accept = documentAccept, contentType = documentAccept,
            body = tagsPatch(tags),
        ).close()
    }

    /** Set a document's read flag; the PATCH body carries only that field. */
    suspend fun setRead(documentId: String, value: Boolean) {
        // The body carries only "read", so the document's tags and notes are left as they are.
        request(
            "PATCH", "$apiBase/documents/$documentId",
            accept = documentAccept, contentType = documentAccept,
            body = JSONObject().put("read", value).toString().toByteArray(),
        ).close()
    }

    /** Send a notes block: the current notes are read and written back through rewriteNotes. */
    suspend fun sendNotes(
        documentId: String,
        block: String,
    ): MendeleyNotesField.Outcome = MendeleyNotesField.send(
        block = block,
        read = { documentNotes(documentId) },
        write = { notes, modifiedAt -> rewriteNotes(documentId, notes, modifiedAt) },
    )

    /** Write a composed notes field back, guarded by the given last-modified time. */
    suspend fun rewriteNotes(
        documentId: String,
        html: String,
        lastModified: String?,
    ) = setNotes(documentId, html, MendeleyNotesField.httpDate(lastModified))

    /** Read a document's notes with view=all. */
    suspend fun documentNotes(documentId: String): MendeleyNotesField.Current {
        val url = "$apiBase/documents/$documentId".toUri().buildUpon()
            .appendQueryParameter("view", "all").build().toString()
        return get(url, documentAccept).use { parseDocumentNotes(JSONObject(it.body.string())) }
    }

    /**
     * Write a document's notes field, sent with If-Unmodified-Since when a time is given.
     * The body carries only the notes, so the document's tags are left alone.
     */
    internal suspend fun setNotes(
        documentId: String,
        html: String,
        ifUnmodifiedSince: String?,
    ) {
        request(
            "PATCH", "$apiBase/documents/$documentId",
            accept = documentAccept, contentType = documentAccept,
            extraHeaders = ifUnmodifiedSince?.let { mapOf("If-Unmodified-Since" to it) }.orEmpty(),
            body = JSONObject().put("notes", html).toString().toByteArray(),
        ).close()
    }

    /**
     * Returns the raw document JSON from view=bib, without any parsing into fields.
     */
    suspend fun documentBibliography(documentId: String): JSONObject {
        val url = "$apiBase/documents/$documentId".toUri().buildUpon()
            .appendQueryParameter("view", "bib").build().toString()
        return get(url, documentAccept).use { JSONObject(it.body.string()) }
    }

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

    /** Annotation ids deleted since [sinceIso], optionally scoped to a group. */
    suspend fun annotationIdsDeletedSince(sinceIso: String, groupId: String? = null): Set<String> {
        val collected = mutableSetOf<String>()
        val urlBuilder = "$apiBase/annotations".toUri().buildUpon()
            .appendQueryParameter("limit", "20")
        if (groupId != null) {
            urlBuilder.appendQueryParameter("group_id", groupId)
        }
        // The filter is appended after the optional group_id, and paging follows the returned
        // links from this first URL.
        val url = urlBuilder.appendQueryParameter("deleted_since", sinceIso).build().toString()
        eachPage(url, annotationAccept) { page -> collectAnnotationIds(collected, page) }
        return collected
    }

    suspend fun createAnnotation(body: ByteArray): String {
        val resp = request(
            "POST",
            "$apiBase/annotations",
            accept = annotationAccept,
            contentType = annotationAccept,
            body = body,
        )
        // use closes the response even when reading the body throws; the raw JSON text is returned
        // for the caller to parse.
        resp.use { return it.body.string() }
    }

    suspend fun updateAnnotation(id: String, body: ByteArray): String {
        val resp = request(
            "PATCH",
            "$apiBase/annotations/$id",
            accept = annotationAccept,
            contentType = annotationAccept,
            body = body,
        )
        resp.use { return it.body.string() }
    }

    /** Delete an annotation. A 404 is treated as already deleted. */
    suspend fun deleteAnnotation(id: String) {
        try {
            val resp = request(
                "DELETE",
                "$apiBase/annotations/$id",
                accept = annotationAccept,
                contentType = null,
                body = null,
            )
            // The response body is not needed, but closing it releases the connection back to the
            // pool.
            resp.close()
        } catch (e: MendeleyApiException) {
            // A 404 means the annotation is already gone, so repeating a delete succeeds; every
            // other API error still propagates.
            if (e.code == 404) return
            throw e
        }
    }

    /**
     * Download a file's bytes into [destination], resolving the API's redirect and
     * fetching its target without the Authorization header.
     */
    suspend fun downloadFile(fileId: String, destination: File) = withContext(Dispatchers.IO) {
        // Resolve the redirect URL without following it.
        val url = "$apiBase/files/$fileId"
        val req = Request.Builder()
            .url(url)
            .header("Authorization", "Bearer ${validAccessToken()}")
            .header("User-Agent", "Bradania-Android/0.1")
            .build()
        // This client is built without following redirects, so the 3xx itself arrives here; any
        // other status, including a 200, is rejected because the file bytes are expected only at
        // the Location target.
        val location = noRedirectHttp.newCall(req).execute().use { resp ->
            if (resp.code !in 300..399) {
                throw MendeleyApiException(resp.code, "expected redirect")
            }
            resp.header("Location") ?: throw MendeleyApiException(resp.code, "no Location")
        }
        // Fetch the redirect target without the Authorization header, writing to a temp file.
        val s3Req = Request.Builder().url(location).header("User-Agent", "Bradania-Android/0.1").build()
        // The plain client is used for the target so the bearer token is never sent to the storage
        // host; a non-2xx there raises a storage error rather than an API error.
        http.newCall(s3Req).execute().use { s3 ->
            if (!s3.isSuccessful) throw MendeleyStorageException(s3.code)
            destination.parentFile?.mkdirs()
            // Download to a temp file and move it into place only once it is complete.
            val body = s3.body
            // The temp file sits beside the destination so the final commit can replace it in one
            // step and a reader never sees a partial PDF.
            val tmp = AtomicFiles.tempFor(destination)
            try {
                FileOutputStream(tmp).use { out -> body.byteStream().copyTo(out) }
                // A zero-byte body counts as a failed download, so an empty file is never
                // committed over an existing copy.
                check(tmp.length() > 0L) { "empty download" }
            } catch (e: Throwable) {
                tmp.delete()
                throw e
            }
            if (!AtomicFiles.commit(tmp, destination, false)) {
                throw IOException("download not put in place")
            }
        }
    }

    val cachedFilesDir: File get() = AccountStore.filesDir(appContext, profileId)

    /**
     * Cached files are keyed only by file id under the profile's directory, so two profiles never
     * share a cached PDF.
     */
    fun cachedFilePath(fileId: String): File = File(cachedFilesDir, "$fileId.pdf")

    private fun collectDocumentIds(collected: MutableSet<String>, page: JSONArray) {
        for (i in 0 until page.length()) {
            collected.add(page.getJSONObject(i).getString("id"))
        }
    }

    private fun collectAnnotationIds(collected: MutableSet<String>, page: JSONArray) {
        for (i in 0 until page.length()) {
            collected.add(page.getJSONObject(i).getString("id"))
        }
    }

    private fun collectDocuments(collected: MutableList<RemoteDocument>, page: JSONArray) {
        for (i in 0 until page.length()) {
            collected.add(parseDocument(page.getJSONObject(i)))
        }
    }

    private fun collectGroups(collected: MutableList<RemoteGroup>, page: JSONArray) {
        for (i in 0 until page.length()) {
            val g = page.getJSONObject(i)
            collected.add(
                RemoteGroup(
                    id = g.getString("id"),
                    name = g.optString("name").ifEmpty { "(group)" },
                ),
            )
        }
    }

    private fun collectFolders(collected: MutableList<RemoteFolder>, page: JSONArray) {
        for (i in 0 until page.length()) {
            val f = page.getJSONObject(i)
            collected.add(
                RemoteFolder(
                    id = f.getString("id"),
                    name = f.optString("name").ifEmpty { "(untitled)" },
                    parentId = f.optString("parent_id").ifEmpty { null },
                ),
            )
        }
    }

    private fun collectFolderDocumentIds(collected: MutableSet<String>, page: JSONArray) {
        for (i in 0 until page.length()) {
            collected.add(page.getJSONObject(i).getString("id"))
        }
    }

    private fun collectAnnotationsJson(all: JSONArray, page: JSONArray) {
        for (i in 0 until page.length()) {
            all.put(page.get(i))
        }
    }

    private fun collectLibraryAnnotations(collected: MutableList<JSONObject>, page: JSONArray) {
        for (i in 0 until page.length()) {
            // Entries that are not JSON objects are skipped rather than failing the whole page.
            page.optJSONObject(i)?.let { collected.add(it) }
        }
    }

    /** One author, built from separate first and last names or from a written name line. */
    data class Author(val firstName: String, val lastName: String) {
        /**
         * Blank parts are skipped, so no stray space appears when a name is missing.
         */
        val displayName: String
            get() = listOf(firstName, lastName).filter { it.isNotBlank() }.joinToString(" ")

        companion object {
            // The last whitespace-separated word is the last name and the rest is the first name.
            // "Plato" gives an empty first name, and a blank line gives two empty names.
            fun written(line: String): Author {
                val parts = line.trim().split(Regex("\\s+"))
                return Author(parts.dropLast(1).joinToString(" "), parts.last())
            }
        }
    }

    data class CreatedDocument(
        val document: RemoteDocument,
        val readAuthors: List<Author>,
    ) {
        /** Authors to send, or null when the edited list is empty or unchanged. */
        fun authorsToSend(lines: List<String>): List<Author>? {
            val edited = lines.map { it.trim() }.filter { it.isNotEmpty() }
            val asShown = document.authorNames.map { it.trim() }
            // Returning null on an empty edit keeps clearing every line from wiping the authors
            // remotely.
            if (edited.isEmpty() || edited == asShown) return null
            // Pairs each shown name with the author it was read from; zip truncates to the shorter
            // list, so names beyond readAuthors can only be rebuilt with Author.written.
            val readLines = asShown.zip(readAuthors).toMutableList()
            return edited.map { line ->
                val hit = readLines.indexOfFirst { it.first == line }
                // Removing the matched pair keeps duplicate names mapped one-to-one, so two
                // identical lines reuse two distinct read authors before any is rewritten.
                if (hit >= 0) readLines.removeAt(hit).second else Author.written(line)
            }
        }
    }

    data class DocumentTags(
        val documentId: String,
        val tags: List<String>,
        val groupId: String?,
    )

    data class RemoteGroup(val id: String, val name: String)

    /**
     * parentId is nullable, so a folder may be built without any parent.
     */
    data class RemoteFolder(val id: String, val name: String, val parentId: String?)

    data class RemoteFile(
        val id: String,
        val fileName: String?,
        val mimeType: String?,
        val filehash: String?,
    )

    /**
     * The last four fields carry defaults, so callers may build a document without author names,
     * attachment state, citation key or URL; fileAttached stays null rather than false when not
     * given.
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
        val fileAttached: Boolean? = null,
        val citationKey: String? = null,
        val url: String? = null,
    )
}
