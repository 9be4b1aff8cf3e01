package com.bradania.zotero.zotero

import com.bradania.zotero.observability.DiagnosticLog
import java.net.URLDecoder
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Zotero OAuth 1.0a "one-time key" flow, with the token exchange done through a proxy.
 * Each request includes the X-Bradania-Client header.
 */
internal object ZoteroOAuth {
    data class RequestToken(val token: String, val secret: String)

    /** Step 1: get a temporary request token. */
    suspend fun requestToken(): RequestToken {
        val form = proxyPost(ZoteroConfig.OAUTH_REQUEST_URL, emptyMap())
        val t = form["oauth_token"]?.takeIf { it.isNotBlank() }
            ?: throw ZoteroDecodingException("Request token response missing oauth_token")
        /**
         * A blank secret is accepted here; only a missing one is rejected.
         */
        val s = form["oauth_token_secret"]
            ?: throw ZoteroDecodingException("Request token response missing oauth_token_secret")
        return RequestToken(t, s)
    }

    /** Step 3: exchange the verified oauth_verifier for the API key + userID. */
    suspend fun accessToken(request: RequestToken, verifier: String): ZoteroCredentials {
        val form = proxyPost(
            ZoteroConfig.OAUTH_ACCESS_URL,
            mapOf(
                "oauth_token" to request.token,
                "oauth_token_secret" to request.secret,
                "oauth_verifier" to verifier,
            ),
        )
        // The API key is taken from oauth_token, falling back to oauth_token_secret.
        val key = (form["oauth_token"]?.takeIf { it.isNotBlank() })
            ?: form["oauth_token_secret"]?.takeIf { it.isNotBlank() }
            ?: throw ZoteroDecodingException("Access token response missing oauth_token")
        // Trim and reject a blank userID; username falls back to the userID when absent or blank.
        val userID = (form["userID"])?.trim()?.takeIf { it.isNotBlank() }
            ?: throw ZoteroDecodingException("Access token response missing userID")
        // The username is not trimmed, unlike the userID.
        val username = form["username"]?.takeIf { it.isNotBlank() } ?: userID
        return ZoteroCredentials(apiKey = key, userID = userID, username = username)
    }

    /**
     * A single client is built on first use and shared by every call.
     */
    private val http by lazy {
        OkHttpClient.Builder()
            .connectTimeout(60, TimeUnit.SECONDS).readTimeout(60, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS).build()
    }

    /** POST form-encoded to the proxy and parse the form-encoded response. Retries only
     * a 429, never a 5xx. */
    private suspend fun proxyPost(url: String, fields: Map<String, String>): Map<String, String> {
        // The form is built even when fields are empty; it is then unused.
        val body = FormBody.Builder().apply { fields.forEach { (k, v) -> add(k, v) } }.build()
        val req = Request.Builder().url(url).apply {
            header("X-Bradania-Client", ZoteroConfig.CLIENT_HEADER)
            header("User-Agent", "Bradania-Android/0.1")
            // OkHttp requires a body for POST; an empty one sends no fields.
            post(if (fields.isEmpty()) ByteArray(0).toRequestBody() else body)
        }.build()
        return withContext(Dispatchers.IO) {
            // I/O on the IO dispatcher so it never blocks the UI thread.
            // 429 backoff, up to 4 retries, using the same delay math as ZoteroTransport.
            var attempt = 0
            var response = http.newCall(req).execute()
            // At most five calls in all: the first plus four retries; the fifth 429 falls through
            // as a failure.
            while (response.code == 429 && attempt < 4) {
                attempt++
                val wait = ZoteroTransport.rateLimitDelay(response.headers, attempt)
                // Each superseded response is closed before the next call so its connection is
                // released.
                response.close()
                // The delay is in seconds, possibly fractional; 1.5 becomes 1500 ms.
                delay((wait * 1_000).toLong())
                response = http.newCall(req).execute()
            }
            response.use { resp ->
                val text = resp.body.string()
                if (!resp.isSuccessful) {
                    // Log the endpoint, never the body.
                    DiagnosticLog.recordFailure("auth", "HTTP ${resp.code} ${req.url.encodedPath}")
                    throw ZoteroApiException(resp.code, "HTTP ${resp.code} ${req.url.encodedPath}: ${text.take(200)}")
                }
                parseFormEncoded(text)
            }
        }
    }

    /** Parse `a=1&b=two` into a map, URL-decoding keys and values. */
    internal fun parseFormEncoded(body: String): Map<String, String> {
        val out = LinkedHashMap<String, String>()
        for (pair in body.trim().split('&')) {
            val eq = pair.indexOf('=')
            // A pair with no '=' or an empty key is skipped, so "a" and "=x" add nothing; an empty
            // body gives an empty map.
            if (eq <= 0) continue
            val k = decode(pair.substring(0, eq))
            val v = decode(pair.substring(eq + 1))
            // A repeated key keeps its last value, in first-seen order.
            out[k] = v
        }
        return out
    }

    /**
     * A malformed escape such as "%zz" makes URLDecoder throw; the raw text is returned instead of
     * failing the parse.
     */
    private fun decode(s: String): String =
        runCatching { URLDecoder.decode(s, "UTF-8") }.getOrDefault(s)
}
