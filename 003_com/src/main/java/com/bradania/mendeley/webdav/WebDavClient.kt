package com.bradania.mendeley.webdav

import com.bradania.mendeley.observability.DiagnosticLog
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Headers
import okhttp3.HttpUrl
import okhttp3.Interceptor
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.ResponseBody
import okio.Buffer
import okio.BufferedSink

/**
 * The module that talks to a WebDAV server.
 *
 *  - every request goes through [request], which checks the target URL
 *    against the configured origin ([WebDavAuth.sameOrigin]);
 *  - OkHttp's own redirect following is **off**; [Exchange] follows
 *    redirects itself, unless a request declines them;
 *  - a log line carries the method, the kind of resource and the status,
 *    never a URL, a header dump or a body.
 */
class WebDavClient(
    /** The origin this client is confined to. */
    val server: ServerUrl,
    credentials: WebDavCredentials,
    private val userAgent: String = DEFAULT_USER_AGENT,
    base: OkHttpClient = SHARED,
    cnonce: () -> String = { WebDavAuth.randomCnonce() },
) {
    private val auth = WebDavAuth(credentials, server.base, cnonce = cnonce)

    /**
     * Control traffic: OPTIONS, PROPFIND, small GETs, small PUTs, DELETE,
     * MKCOL. No redirect following by OkHttp; [Exchange] handles them.
     */
    private val http: OkHttpClient = base.newBuilder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS)
        .followRedirects(false)
        .followSslRedirects(false)
        .addInterceptor(Exchange())
        .build()

    /** File uploads and downloads: same setup, longer deadlines. */
    private val transfers: OkHttpClient = http.newBuilder()
        .readTimeout(120, TimeUnit.SECONDS)
        .writeTimeout(120, TimeUnit.SECONDS)
        .build()

    /** Status, headers and body of an answer. */
    class Reply(val code: Int, val headers: Headers, val body: String) {
        // Leaves out headers and body so that logging a Reply cannot leak them.
        override fun toString(): String = "Reply($code)"
    }

    /** A PROPFIND answer; [multistatus] is null for a 404. */
    class Propfind(val code: Int, val multistatus: Multistatus?) {
        override fun toString(): String = "Propfind($code)"
    }

    // ---- probes --------------------------------------------------------

    suspend fun options(url: HttpUrl): Reply =
        exchange(http, request("OPTIONS", url)) { response, code ->
            if (code !in OPTIONS_OK) throw failure(response, code)
            Reply(code, response.headers, "")
        }

    /**
     * A PROPFIND. 207 and 404 are both answers, not failures.
     */
    suspend fun propfind(
        url: HttpUrl,
        depth: Int,
        props: List<String> = Multistatus.ZOTERO_PROPS,
    ): Propfind {
        // Infinite depth is never sent, so a listing covers at most one level.
        require(depth == 0 || depth == 1) { "Depth 0 or 1" }
        val xml = Multistatus.propfindBody(props)
        val body = xml.toByteArray(Charsets.UTF_8).toRequestBody(XML_UTF8.toMediaType())
        return exchange(http, request("PROPFIND", url, body, mapOf("Depth" to depth.toString()))) { response, code ->
            when (code) {
                207 -> {
                    val text = read(response.body, LISTING_LIMIT)
                    val multistatus = try {
                        // The response's own request URL is used, because after redirects it can
                        // differ from url.
                        Multistatus.parse(text, response.request.url.encodedPath)
                    } catch (e: WebDavError.BadResponse) {
                        DiagnosticLog.recordFailure(
                            "webdav",
                            "HTTP 207 PROPFIND ${what(url)}",
                            "${server.kind.wire} · not a multistatus",
                        )
                        throw e
                    }
                    Propfind(207, multistatus)
                }
                404 -> Propfind(code, null)
                else -> throw failure(response, code)
            }
        }
    }

    /** A capped read of a small resource. */
    suspend fun getText(
        url: HttpUrl,
        accept: Set<Int> = setOf(200),
        /** Whether a redirect may be followed at all. */
        redirects: Boolean = true,
    ): Reply = exchange(http, request("GET", url, redirects = redirects)) { response, code ->
        if (code !in accept) throw failure(response, code)
        Reply(code, response.headers, read(response.body, SMALL_LIMIT))
    }

    /**
     * A streamed download to [destination]. Returns the status: 200 (file
     * written), 300 (an unfollowed redirect) or 404. Anything else throws.
     *
     * A cap overrun throws [WebDavError.TooLarge].
     */
    suspend fun getFile(
        url: HttpUrl,
        destination: File,
        maxBytes: Long,
        /** See [getText]. */
        redirects: Boolean = true,
        onProgress: ((Long, Long) -> Unit)? = null,
    ): Int = exchange(transfers, request("GET", url, redirects = redirects)) { response, code ->
        when (code) {
            200 -> {
                write(response.body, destination, maxBytes, onProgress)
                200
            }
            300, 404 -> code
            else -> throw failure(response, code)
        }
    }

    /** PUT of [file], streamed from disk, with [contentType]. */
    suspend fun putFile(
        url: HttpUrl,
        file: File,
        contentType: String,
        /** See [getText]. */
        redirects: Boolean = true,
        onProgress: ((Long, Long) -> Unit)? = null,
    ) {
        // Until authentication has settled, probe the parent folder first so
        // the file body is not sent to an unanswered challenge.
        if (!auth.settled) settle(url.resolve("./")!!)
        val body = fileBody(file, contentType, onProgress)
        exchange(transfers, request("PUT", url, body, redirects = redirects)) { response, code ->
            if (code !in PUT_OK) throw failure(response, code)
        }
    }

    /** PUT of an in-memory body. */
    suspend fun putBytes(url: HttpUrl, bytes: ByteArray, contentType: String?, redirects: Boolean = true) {
        exchange(http, request("PUT", url, bytes.toRequestBody(contentType?.toMediaType()), redirects = redirects)) { response, code ->
            if (code !in PUT_OK) throw failure(response, code)
        }
    }

    /**
     * DELETE. 200, 204 and 404 all converge; the status is returned.
     */
    suspend fun delete(url: HttpUrl, redirects: Boolean = true): Int =
        exchange(http, request("DELETE", url, redirects = redirects)) { response, code ->
            if (code !in DELETE_OK) throw failure(response, code)
            code
        }

    /** MKCOL. 200, 201, 204 and 405 (already there) converge. */
    suspend fun mkcol(url: HttpUrl): Int = exchange(http, request("MKCOL", url)) { response, code ->
        if (code !in MKCOL_OK) throw failure(response, code)
        code
    }

    // Prints only the server. Credentials are not part of the text.
    override fun toString(): String = "WebDavClient($server)"

    // ---- implementation ------------------------------------------------

    /**
     * One Depth-0 PROPFIND at [folder], to settle authentication before a
     * write. Its answer is discarded, except that 401, 429, and 503 with a
     * `Retry-After` header fail.
     */
    private suspend fun settle(folder: HttpUrl) {
        val body = Multistatus.propfindBody()
            .toByteArray(Charsets.UTF_8).toRequestBody(XML_UTF8.toMediaType())
        exchange(http, request("PROPFIND", folder, body, mapOf("Depth" to "0"))) { response, code ->
            when (code) {
                // Only these statuses abort the write. Any other answer lets the PUT go ahead.
                401, 429 -> throw failure(response, code)
                // A 503 without Retry-After is ignored here, and the PUT itself is left to report
                // it.
                503 -> if (response.header("Retry-After") != null) throw failure(response, code)
                else -> Unit
            }
        }
    }

    private fun request(
        method: String,
        url: HttpUrl,
        body: RequestBody? = null,
        headers: Map<String, String> = emptyMap(),
        redirects: Boolean = true,
    ): Request {
        // Throws IllegalArgumentException before any network activity for a URL outside the
        // configured origin.
        require(auth.sameOrigin(url)) { "a request off the configured server" }
        val builder = Request.Builder()
            .url(url)
            .method(method, body)
            .header("User-Agent", userAgent)
        for ((name, value) in headers) builder.header(name, value)
        // no-cache asks intermediaries to revalidate, so a GET does not return a stale copy.
        if (method == "GET") builder.header("Cache-Control", "no-cache")
        // The tag tells [Exchange] not to follow redirects for this request.
        if (!redirects) builder.tag(NoRedirects::class.java, NoRedirects)
        return builder.build()
    }

    /**
     * Runs one request on the IO dispatcher, hands the response and its
     * status to [block] and closes the response afterwards.
     *
     * A watcher coroutine closes the response if the caller is cancelled
     * while [block] is still reading it.
     */
    private suspend fun <T> exchange(
        client: OkHttpClient,
        request: Request,
        block: (Response, Int) -> T,
    ): T = withContext(Dispatchers.IO) {
        val call = client.newCall(request)
        val response = try {
            call.await()
        } catch (e: Refused) {
            // Refused is an IOException only so that it can pass through the interceptor chain.
            // Its WebDavError is rethrown as it is, not wrapped as a transport failure.
            throw e.error
        } catch (e: IOException) {
            throw transportFailure(request, e)
        }
        // Lives only while the block runs. Cancelling the parent scope cancels this child, and its
        // finally closes the response, which unblocks a read stuck on the network. It is cancelled
        // in the finally below, so it never outlives the exchange.
        val watcher = launch {
            try {
                awaitCancellation()
            } finally {
                response.close()
            }
        }
        try {
            response.use { block(it, codeOf(it)) }
        } catch (e: Local) {
            throw e.io
        } catch (e: IOException) {
            // A cancelled exchange surfaces as an IOException too — as the
            // cancellation it is, not as a transport failure to report.
            ensureActive()
            throw transportFailure(request, e)
        } finally {
            watcher.cancel()
        }
    }

    /**
     * Suspends on `Call.enqueue`. Cancelling the caller cancels the `Call`.
     */
    private suspend fun Call.await(): Response = suspendCancellableCoroutine { cont ->
        val call = this
        enqueue(object : Callback {
            override fun onResponse(call: Call, response: Response) {
                // If the caller is cancelled after OkHttp has delivered the response but before it
                // resumes, the handler closes that response so its connection is not left open.
                cont.resume(response) { response.close() }
            }

            override fun onFailure(call: Call, e: IOException) {
                cont.resumeWithException(e)
            }
        })
        // Registered after enqueue. A cancellation then cancels the running Call, which makes it
        // fail with an IOException, or lets a late response be closed by the handler above.
        cont.invokeOnCancellation { call.cancel() }
    }

    /**
     * Cleartext gate, authorisation and the 401 exchange, on every hop;
     * then redirects, which are followed here rather than by OkHttp.
     */
    private inner class Exchange : Interceptor {
        override fun intercept(chain: Interceptor.Chain): Response {
            // A request tagged at [request] declined redirects; everything else
            // follows up to MAX_REDIRECTS hops.
            val follow = chain.request().tag(NoRedirects::class.java) === null
            val original = chain.request()
            var current = original
            var redirects = 0
            while (true) {
                // Checked on every hop, so a redirect cannot lead to a cleartext URL.
                if (!ServerUrl.cleartextAllowed(current.url)) {
                    // Client-side refusal, before any byte leaves.
                    throw Refused(WebDavError.Tls(WebDavError.Tls.Kind.CLEARTEXT))
                }
                current = auth.authorize(current)
                var response = chain.proceed(current)
                var answered = 0
                // Each challenge is answered at most MAX_CHALLENGES (2) times. If auth.respond
                // gives no retry, the 401 is handed back unchanged.
                while (response.code == HttpURLConnection.HTTP_UNAUTHORIZED && answered < MAX_CHALLENGES) {
                    val retry = auth.respond(current, response) ?: break
                    // The 401 is closed before the retry, so only one response per hop stays open.
                    response.close()
                    current = retry
                    response = chain.proceed(current)
                    answered++
                }
                // Any answer other than 401 from the configured origin marks
                // authentication as settled.
                if (response.code != HttpURLConnection.HTTP_UNAUTHORIZED && auth.sameOrigin(current.url)) {
                    auth.markSettled()
                }
                // Returns the response as it is when redirects were declined, when it is not a
                // redirect, or after 5 hops. In that case the caller sees it as code 300.
                if (!follow || response.code !in REDIRECTS || redirects >= MAX_REDIRECTS) return response
                val location = response.header("Location") ?: return response
                val base = response.request.url
                // Location is resolved against the URL that answered, so a relative Location works
                // after earlier hops.
                val target = base.resolve(location)
                if (target === null) return response // unresolvable Location: hand back the 3xx
                response.close()
                current = current.newBuilder()
                    .url(target)
                    .apply { if (response.code == HttpURLConnection.HTTP_SEE_OTHER && current.method != "HEAD") method("GET", null) }
                    .build()
                redirects++
            }
        }
    }

    private class Refused(val error: WebDavError) : IOException(error.wire)

    /** Marks a request that must never follow a redirect — see [request]. */
    private object NoRedirects

    /** I/O against our own file, kept apart from transport failures. */
    private class Local(val io: IOException) : Exception()

    // ---- shared seams --------------------------------------------------
    /** A failure only ever names *what* the URL points at, never the URL. */
    private fun failure(response: Response, code: Int): WebDavError {
        val url = response.request.url
        // A 401 from off the configured origin is reported as a bad response.
        val error = when {
            // A 401 from another origin is never treated as an authentication failure for this
            // server.
            code == 401 && !auth.sameOrigin(url) -> WebDavError.BadResponse(code)
            // For a PUT, 404 and 409 mean the parent collection is missing.
            response.request.method == "PUT" && (code == 404 || code == 409) ->
                WebDavError.DirMissing(false)
            else -> WebDavError.forStatus(code, response.headers)
        }
        DiagnosticLog.recordFailure(
            "webdav",
            "HTTP $code ${response.request.method} ${what(url)}",
            "${server.kind.wire} · ${error.wire}",
        )
        return error
    }

    private fun transportFailure(request: Request, e: IOException): WebDavError {
        val error = WebDavError.forTransport(e)
        DiagnosticLog.recordFailure(
            "webdav",
            "${request.method} ${what(request.url)} failed",
            "${server.kind.wire} · ${error.message}",
        )
        return error
    }

    companion object {
        /** Default `User-Agent` header. */
        const val DEFAULT_USER_AGENT = "Bradania"

        private const val XML_UTF8 = "text/xml; charset=utf-8"

        /** Buffer size for streamed file I/O. */
        private const val CHUNK = 64 * 1024

        /** Cap on a [getText] body. */
        private const val SMALL_LIMIT = 1L * 1024 * 1024

        /** Cap on a PROPFIND multistatus body. */
        private const val LISTING_LIMIT = 16L * 1024 * 1024

        /** How many 401 challenges one request may answer before giving up. */
        private const val MAX_CHALLENGES = 2

        /** Redirect hops followed per request. */
        private const val MAX_REDIRECTS = 5

        private val REDIRECTS = setOf(301, 302, 303, 307, 308)
        private val OPTIONS_OK = setOf(200, 204, 404)
        private val PUT_OK = setOf(200, 201, 204)
        private val DELETE_OK = setOf(200, 204, 404)
        private val MKCOL_OK = setOf(200, 201, 204, 405)

        /**
         * Derived clients built from this one share its connection pool and dispatcher.
         */
        private val SHARED = OkHttpClient()

        /** Any redirect status is reported as 300. */
        private fun codeOf(response: Response): Int =
            if (response.code in REDIRECTS) 300 else response.code

        /**
         * What kind of resource the URL names, for log lines: a folder, a zip,
         * a prop or a generic file.
         */
        private fun what(url: HttpUrl): String = when (val last = url.pathSegments.lastOrNull().orEmpty()) {
            "" -> "folder"
            else -> when {
                last.endsWith(".zip") -> "zip"
                last.endsWith(".prop") -> "prop"
                else -> "file"
            }
        }

        /** Capped UTF-8 read; more than [limit] bytes throws [WebDavError.TooLarge]. */
        private fun read(body: ResponseBody, limit: Long): String {
            val source = body.source()
            val buffer = Buffer()
            // Reads in 8 KiB steps only while the buffer is at or under the limit, so an overrun
            // is seen as soon as one byte more than the limit arrives. For a 1 MiB limit, at most
            // about 1 MiB plus 8 KiB is ever held before the read throws.
            while (buffer.size <= limit && source.read(buffer, 8 * 1024) != -1L) Unit
            if (buffer.size > limit) throw WebDavError.TooLarge()
            return buffer.readUtf8()
        }

        private fun fileBody(file: File, contentType: String, onProgress: ((Long, Long) -> Unit)?): RequestBody =
            FileBody(contentType, file, onProgress)

        /**
         * Streams a GET body to [destination] through a same-directory partial file,
         * then atomically replaces the final name.
         */
        private fun write(body: ResponseBody, destination: File, maxBytes: Long, onProgress: ((Long, Long) -> Unit)?) {
            val expected = body.contentLength()
            // contentLength() is -1 when the length is unknown. That passes this check, and the
            // streaming check below still applies.
            if (expected > maxBytes) throw WebDavError.TooLarge()
            val parent = destination.absoluteFile.parentFile
            parent?.mkdirs()
            val name = destination.name
            // A hidden sibling in the same directory lets ATOMIC_MOVE stay on one filesystem. The
            // random suffix keeps concurrent downloads of the same name apart.
            val partial = java.io.File(parent, ".${name}.${UUID.randomUUID().toString().take(8)}.part")
            try {
                // Local I/O on the partial file and the rename is wrapped in [Local].
                val output = try {
                    partial.outputStream()
                } catch (cause: IOException) {
                    throw Local(cause)
                }
                output.use { sink ->
                    val source = body.byteStream()
                    val buffer = ByteArray(CHUNK)
                    var copied = 0L
                    while (true) {
                        val read = source.read(buffer)
                        if (read < 0) break
                        copied += read
                        // The cap is checked before the chunk is written, so the partial file
                        // never holds more than maxBytes.
                        if (copied > maxBytes) throw WebDavError.TooLarge()
                        try {
                            sink.write(buffer, 0, read)
                        } catch (cause: IOException) {
                            throw Local(cause)
                        }
                        // expected may be -1 when the server sends no length.
                        onProgress?.invoke(copied, expected)
                    }
                }
                try {
                    Files.move(
                        partial.toPath(),
                        destination.toPath(),
                        StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE,
                    )
                } catch (cause: IOException) {
                    throw Local(cause)
                }
            } finally {
                // After a successful move the partial no longer exists, so this only removes
                // leftovers from a failed or oversized download.
                partial.delete()
            }
        }

        /**
         * Streams a local file as a request body. Each write reads the file
         * afresh, so the body can be sent again on a challenge retry or redirect.
         */
        private class FileBody(
            private val contentType: String,
            private val file: File,
            private val onProgress: ((Long, Long) -> Unit)?,
        ) : RequestBody() {
            override fun contentType(): MediaType? = contentType.toMediaType()

            /**
             * The length is read when the request is built. A file that changes size afterwards
             * makes the body disagree with it.
             */
            override fun contentLength(): Long = file.length()

            override fun writeTo(sink: BufferedSink) {
                var copied = 0L
                // Read again on each write, so a retry reports progress against the current size.
                val total = file.length()
                file.inputStream().use { input ->
                    val chunk = ByteArray(CHUNK)
                    while (true) {
                        val read = input.read(chunk)
                        if (read < 0) break
                        copied += read
                        sink.write(chunk, 0, read)
                        onProgress?.invoke(copied, total)
                    }
                }
            }
        }
    }
}
