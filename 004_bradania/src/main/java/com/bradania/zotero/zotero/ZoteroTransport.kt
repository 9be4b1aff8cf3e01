package com.bradania.zotero.zotero

import com.bradania.zotero.observability.DiagnosticLog
import com.bradania.zotero.sync.DeviceNetwork
import java.io.IOException
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Headers
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Authenticated requests against the Zotero web API.
 *
 * Every call carries `Zotero-API-Version: 3`, `Authorization: Bearer <key>`
 * and a `User-Agent` identifying the app. Pagination follows `Total-Results`
 * and `Retry-After` is honoured with bounded back-off. The key is fetched per
 * request and never logged.
 */
class ZoteroTransport(
    baseUrl: String,
    /** Supplies the API key at request time. Never stored, never logged. */
    private val apiKey: () -> String,
    internal val userAgent: String = "Bradania-Android/0.1",
    /** Page size sent as `limit`; more pages follow `Total-Results`. */
    private val pageLimit: Int = 100,
    /** Upper bound on pages per listing — a stuck `start` cannot loop forever. */
    private val pageCap: Int = 10_000,
    private val sleeper: suspend (Double) -> Unit = { delay(it.seconds) },
    /**
     * Retry policy for transport faults and error statuses. The 429 counter
     * in [execute] is separate and keeps its up-to-four waits under every
     * policy.
     */
    private val retry: ZoteroRetryPolicy = ZoteroRetryPolicy.STANDARD,
    /**
     * Whether the device currently has no internet (DeviceNetwork.isOffline).
     * A transport failure while offline stops retrying at once, unless the
     * request had already left the device.
     */
    private val offline: () -> Boolean = { DeviceNetwork.isOffline() },
) {
    private val base: HttpUrl = baseUrl.trimEnd('/').toHttpUrl()

    // followRedirects(false): a followed redirect would hand us to another
    // host carrying Authorization and Zotero-API-Version in plain sight.
    // RedirectStrippingInterceptor follows redirects itself and strips both
    // headers unless the host is a *.zotero.org service.
    private val http: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(60, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS)
        .followRedirects(false)
        .followSslRedirects(false)
        .addInterceptor(RedirectStrippingInterceptor())
        .addNetworkInterceptor(
            object : Interceptor {
                override fun intercept(chain: Interceptor.Chain): Response {
                    // Reaching the network layer marks the call as departed.
                    chain.request().tag(Departure::class.java)?.left = true
                    return chain.proceed(chain.request())
                }
            },
        )
        .build()

    // Shares the connection pool and interceptors of http, including redirect stripping and
    // departure marking, with longer read and write timeouts for file transfer.
    internal val storageHttp: OkHttpClient = http.newBuilder()
        .writeTimeout(120, TimeUnit.SECONDS)
        .readTimeout(120, TimeUnit.SECONDS)
        .build()

    /** Paged listing plus the library version of its first response. */
    class Pages(val items: List<JSONObject>, val libraryVersion: Int?)

    /** One authenticated response: status, headers (Total-Results, Last-Modified-Version), body. */
    class Reply(val code: Int, val headers: Headers, val body: String, val relayed: Boolean = false) {
        val totalResults: Int? get() = headers["Total-Results"]?.trim()?.toIntOrNull()
        val libraryVersion: Int? get() = headers["Last-Modified-Version"]?.trim()?.toIntOrNull()
    }

    private class Departure {
        @Volatile
        var left: Boolean = false
    }

    // ---- HTTP plumbing ------------------------------------------------------

    suspend fun request(
        method: String,
        path: String,
        query: List<Pair<String, String>> = emptyList(),
        body: RequestBody? = null,
        headers: Map<String, String> = emptyMap(),
    ): Reply = withContext(Dispatchers.IO) {
        val response = execute(http, authenticated(method, url(path, query), body, headers))
        response.use { Reply(it.code, it.headers, it.body.string()) }
    }

    suspend fun getObject(path: String, query: List<Pair<String, String>> = emptyList()): JSONObject {
        val reply = request("GET", path, query)
        return decode(path) { JSONObject(reply.body) }
    }

    suspend fun getArray(path: String, query: List<Pair<String, String>> = emptyList()):
        Pair<List<JSONObject>, Reply> {
        val reply = request("GET", path, query)
        return decode(path) { JSONArray(reply.body).objects() } to reply
    }

    /**
     * Follow `Total-Results` through `start`/`limit` until the listing is exhausted.
     *
     * Any `start`/`limit` in [query] is dropped; the loop sets both itself.
     */
    suspend fun getAllPages(
        path: String,
        query: List<Pair<String, String>> = emptyList(),
        onProgress: ((Int) -> Unit)? = null,
    ): Pages {
        // With pageLimit 100 and Total-Results 250, requests go out with start 0, 100 and 200, and
        // the third page of 50 ends the loop.
        val base = query.filter { it.first != "start" && it.first != "limit" }
        val items = mutableListOf<JSONObject>()
        var start = 0
        var libraryVersion: Int? = null
        var pages = 0
        while (true) {
            val params = base + listOf("limit" to pageLimit.toString(), "start" to start.toString())
            val (page, reply) = getArray(path, params)
            // Only the first page's version is kept, so a library that changes mid-listing still
            // reports the version the listing started from.
            if (libraryVersion == null) libraryVersion = reply.libraryVersion
            items += page
            pages++
            start += page.size
            // Without a Total-Results header the collected count stands in, so the first page ends
            // the listing.
            val total = reply.totalResults ?: items.size
            onProgress?.invoke(items.size)
            // The loop's only door onward is an explicit Total-Results count
            // the collected items have not reached; a short page or an absent
            // counter cannot invent another one. An empty page always ends it
            // (start could never advance — a server answering every start
            // with the same page must not spin forever).
            if (page.isEmpty() || start >= total) break
            // Checked after the break test, so a listing that ends on exactly pageCap pages still
            // returns; only one needing more throws.
            if (pages >= pageCap) {
                throw ZoteroApiException(
                    0,
                    "GET $path: more than $pageCap pages, the listing does not end",
                )
            }
        }
        return Pages(items, libraryVersion)
    }

    /** GET a file body (attachment binaries), streamed to [consume]. */
    suspend fun <T> download(path: String, consume: (Response) -> T): T =
        withContext(Dispatchers.IO) {
            val request = authenticated("GET", url(path), null, mapOf("Accept" to "*/*"))
            val response = execute(http, request)
            // A cancelled caller must not leave the body half-read: the
            // watcher closes the response the moment the job dies, which
            // breaks the read below instead of letting it run to the end.
            val watcher = launch {
                try {
                    awaitCancellation()
                } finally {
                    response.close()
                }
            }
            try {
                response.use { consume(it) }
            } catch (e: IOException) {
                // Throws CancellationException when the watcher closed the stream; otherwise the
                // IOException is a real transport fault and is rethrown.
                ensureActive() // surface the cancellation, not the broken stream
                throw e
            } finally {
                // Stops the watcher once consume returns so it cannot outlive the call; the
                // response is already closed by use.
                watcher.cancel()
            }
        }

    /** One POST without the API key to an absolute URL. */
    suspend fun postUnauthenticated(url: String, body: RequestBody): Reply =
        withContext(Dispatchers.IO) {
            // No Authorization header is set, and the redirect interceptor has none to strip.
            val request = Request.Builder()
                .url(url) // absolute
                .post(body)
                .header("Zotero-API-Version", "3")
                .header("User-Agent", userAgent)
                .build()
            val response = execute(http, request)
            response.use { Reply(it.code, it.headers, it.body.string()) }
        }

    // ---- Retry loop: 429 waits plus the policy's back-off ---------------------

    /**
     * Runs a call through the retry for rate limits and transient faults.
     *
     * Up to [RATE_LIMIT_MAX_RETRIES] waits on the service's own HTTP 429,
     * counted apart from [retry]'s attempts. Transport failures and other
     * error statuses back off as [retry] decides; a transport failure while
     * offline retries only if the request had already left the device. Any
     * other non-2xx answer surfaces as the matching [ZoteroApiException].
     */
    internal suspend fun execute(client: OkHttpClient, request: Request): Response {
        var rateLimitAttempt = 0
        var fault = 0
        while (true) {
            // A fresh Departure per attempt, so a departure flagged on an earlier try never leaks
            // into the decision for this one.
            val departure = Departure()
            val response = try {
                val call = client.newCall(
                    request.newBuilder().tag(Departure::class.java, departure).build(),
                )
                await(call)
            } catch (e: IOException) {
                // Cancellation must end the loop, not be retried: checked
                // before the pause so a cancelled scope never sleeps one off.
                currentCoroutineContext().ensureActive()
                // fault + 1 is the number of the attempt being considered; the policy sees whether
                // the request left the device, so it can refuse to repeat a non-idempotent call
                // that may have reached the server.
                val pause = retry.pauseAfter(e, departure.left, request.method, fault + 1)
                // Offline only blocks a retry when the request never departed; one that did depart
                // is left to the policy alone.
                if (pause != null && (departure.left || !offline())) {
                    fault++
                    noteRetry(request, fault, e.javaClass.simpleName)
                    sleeper(pause)
                    continue
                }
                throw e
            }
            // A 429 past the fourth wait falls through to the general error path below, where the
            // policy may still retry it or it surfaces as ZoteroRateLimitedException.
            if (response.code == 429 && rateLimitAttempt < RATE_LIMIT_MAX_RETRIES) {
                rateLimitAttempt++
                val wait = rateLimitDelay(response.headers, rateLimitAttempt)
                response.close() // release before the pause
                sleeper(wait)
                continue
            }
            if (response.code !in 200..299) {
                val retryAfter = response.headers["Retry-After"]?.let(::retryAfterSeconds)
                // The policy decides whether this status earns another try.
                val pause = retry.pauseAfter(response.code, retryAfter, request.method, fault + 1)
                if (pause != null) {
                    response.close()
                    fault++
                    noteRetry(request, fault, "HTTP ${response.code}")
                    sleeper(pause)
                    continue
                }
                // Only the first 200 characters of the error body are kept for the log line and
                // the exception; a body that cannot be read becomes an empty snippet.
                val snippet = runCatching { response.body.string() }.getOrDefault("").take(200)
                response.close()
                DiagnosticLog.recordFailure(
                    "zotero",
                    "HTTP ${response.code} ${request.url.encodedPath}",
                    snippet.replace('\n', ' '),
                )
                // The response is already closed here; failure only reads headers that were
                // received with it.
                throw failure(response.code, response.headers, request.url.encodedPath, snippet)
            }
            return response
        }
    }

    /** One DiagnosticLog line per back-off. */
    private fun noteRetry(request: Request, fault: Int, reason: String) {
        DiagnosticLog.record(
            "zotero",
            "${request.method} ${request.url.encodedPath}: $reason, try ${fault + 1}",
        )
    }

    // Leading slashes are trimmed so the path is appended below base rather than replacing it.
    private fun url(path: String, query: List<Pair<String, String>> = emptyList()): HttpUrl =
        base.newBuilder()
            .addPathSegments(path.trimStart('/'))
            .apply { query.forEach { (name, value) -> addQueryParameter(name, value) } }
            .build()

    private fun authenticated(
        method: String,
        url: HttpUrl,
        body: RequestBody?,
        headers: Map<String, String>,
    ): Request {
        // Read per request, so a changed key takes effect on the next call without rebuilding the
        // transport.
        val key = apiKey()
        // A POST without a body still sends an empty one.
        val requestBody =
            body ?: if (method == "POST") ByteArray(0).toRequestBody(null) else null
        return Request.Builder()
            .url(url)
            .method(method, requestBody)
            .header("Zotero-API-Version", "3")
            .header("Authorization", "Bearer $key")
            .header("User-Agent", userAgent)
            .apply { headers.forEach { (name, value) -> header(name, value) } }
            .build()
    }

    private suspend fun await(call: Call): Response = suspendCancellableCoroutine { continuation ->
        call.enqueue(
            object : Callback {
                override fun onResponse(call: Call, response: Response) {
                    continuation.resume(response)
                }
                override fun onFailure(call: Call, e: IOException) {
                    continuation.resumeWithException(e)
                }
            },
        )
        // Cancelling the coroutine cancels the OkHttp call, which then fails with an IOException
        // that execute turns into the cancellation.
        continuation.invokeOnCancellation { call.cancel() }
    }

    private inline fun <T> decode(path: String, block: () -> T): T {
        try {
            return block()
        } catch (e: JSONException) {
            DiagnosticLog.recordFailure("zotero", "decode failed for $path", e.javaClass.simpleName)
            throw ZoteroDecodingException("$path: ${e.message}")
        }
    }

    // Elements that are not JSON objects are silently skipped rather than failing the decode.
    private fun JSONArray.objects(): List<JSONObject> =
        (0 until length()).mapNotNull { optJSONObject(it) }

    companion object {
        /** How often the service may be waited on once it answers 429. */
        const val RATE_LIMIT_MAX_RETRIES = 4

        private val REDIRECT_CODES = setOf(301, 302, 303, 307, 308)
        private const val MAX_REDIRECTS = 5

        // Hosts that receive the account key and the API-version header:
        // zotero.org and its subdomains.
        internal fun isZoteroHost(host: String): Boolean {
            val h = host.lowercase()
            // Requires an exact match or a dot before zotero.org, so a host like "notzotero.org"
            // does not qualify.
            return h == "zotero.org" || h.endsWith(".zotero.org")
        }

        /** RFC 6585 `Retry-After` in seconds: delta-seconds, HTTP-date, or the fallback. */
        internal fun rateLimitDelay(
            headers: Headers,
            attempt: Int,
            nowMillis: Long = System.currentTimeMillis(),
        ): Double {
            // attempt counts from 1: attempt 1 waits 2 s, attempt 3 waits 8 s, attempt 5 or more
            // would stay at 16 s.
            val fallback = min(2.0.pow(attempt), 16.0) // 2, 4, 8, 16 s
            // A Retry-After in the past yields a negative delay, and an unparseable one yields the
            // fallback; both end up at least 0.5 seconds.
            val value = headers["Retry-After"]?.let { retryAfterSeconds(it, nowMillis) } ?: fallback
            return max(value, 0.5) // never a hot loop against the service
        }

        /** Delta-seconds, an HTTP-date, or null for garbage (caller falls back). */
        internal fun retryAfterSeconds(header: String, nowMillis: Long = System.currentTimeMillis()): Double? {
            val trimmed = header.trim()
            // A numeric header such as "120" means 120 seconds; otherwise an RFC 1123 date such as
            // one 30 s ahead of nowMillis gives 30.0.
            trimmed.toDoubleOrNull()?.let { return it }
            return runCatching {
                ZonedDateTime.parse(trimmed, DateTimeFormatter.RFC_1123_DATE_TIME)
                    .toInstant().toEpochMilli()
            }.getOrNull()?.let { (it - nowMillis) / 1000.0 }
        }

        /** Status + headers -> the ZoteroException matching the failure class. */
        internal fun failure(code: Int, headers: Headers, path: String, snippet: String): ZoteroApiException {
            // With an empty snippet the trailing ": " is trimmed, leaving "HTTP 404 /path".
            val message = "HTTP $code $path: $snippet".trimEnd(':', ' ')
            return when (code) {
                401 -> ZoteroAuthException(401, message)
                403 -> ZoteroForbiddenException(message)
                404 -> ZoteroNotFoundException(message)
                412 -> ZoteroConflictException(
                    message,
                    headers["Last-Modified-Version"]?.trim()?.toIntOrNull(),
                )
                429 -> ZoteroRateLimitedException(message, headers["Retry-After"]?.let(::retryAfterSeconds))
                503 -> ZoteroServiceUnavailableException(message, headers["Retry-After"]?.let(::retryAfterSeconds))
                413 -> ZoteroQuotaException(message)
                else -> ZoteroApiException(code, message)
            }
        }
    }

    /**
     * Follows redirects by hand so the auth boundary holds: on any hop to a
     * host outside zotero.org the account key and the API-version header are
     * stripped. 301–303 turn a request other than GET/HEAD into a body-less
     * GET; 307/308 repeat the request the way it came. At most
     * [MAX_REDIRECTS] hops are followed.
     */
    private class RedirectStrippingInterceptor : Interceptor {
        override fun intercept(chain: Interceptor.Chain): Response {
            var request = chain.request()
            var response = chain.proceed(request)
            var hops = 0
            // Once MAX_REDIRECTS hops have been taken, the last redirect response is returned as
            // is, so the caller sees a 3xx rather than an exception.
            while (response.code in REDIRECT_CODES && hops < MAX_REDIRECTS) {
                val location = response.header("Location") ?: break
                // resolve() returns null for a Location it cannot parse; the loop then stops and
                // the 3xx goes back to the caller unchanged.
                val target = response.request.url.resolve(location) ?: break
                response.close()
                request = redirected(request, target, response.code)
                response = chain.proceed(request)
                hops++
            }
            return response
        }

        private fun redirected(request: Request, target: HttpUrl, code: Int): Request {
            val builder = request.newBuilder().url(target)
            if (code in 301..303 && request.method != "GET" && request.method != "HEAD") {
                // Method and body dropped, Content-Type and Content-Length with them.
                builder.method("GET", null)
                    .removeHeader("Content-Type")
                    .removeHeader("Content-Length")
            }
            // Checked against each hop's own target, so a hop from a foreign host back to
            // zotero.org carries neither header again; once removed, later hops never restore
            // them.
            if (!isZoteroHost(target.host)) {
                builder.removeHeader("Authorization")
                    .removeHeader("Zotero-API-Version")
            }
            return builder.build()
        }
    }
}
