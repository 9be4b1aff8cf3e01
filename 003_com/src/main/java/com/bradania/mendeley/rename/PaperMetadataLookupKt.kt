package com.bradania.mendeley.rename

import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Performs an HTTP GET for a lookup. The live default runs the blocking
 * [OkHttpClient] call on the IO dispatcher.
 */
typealias PaperLookupFetch = suspend (PaperLookupRequest) -> PaperLookupResponse

/**
 * Built once on first use and shared by every lookup call.
 */
private val lookupClient: OkHttpClient by lazy {
    OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .build()
}

val okHttpPaperLookupFetch: PaperLookupFetch = { request ->
    withContext(Dispatchers.IO) {
        val builder = Request.Builder().url(request.url)
        for ((name, value) in request.headers) builder.header(name, value)
        // execute blocks, hence the IO dispatcher; use closes the response even if reading the
        // body throws.
        lookupClient.newCall(builder.build()).execute().use { response ->
            PaperLookupResponse(response.code, response.body.bytes())
        }
    }
}

/**
 * URLEncoder uses form encoding, so a space becomes "+" rather than "%20".
 */
private fun encodeQuery(value: String): String =
    URLEncoder.encode(value, "UTF-8")

/** Builds `?a=b&c=d` from the pairs, URL-encoding each value; empty when there are no pairs. */
internal fun query(items: List<Pair<String, String>>): String =
    if (items.isEmpty()) "" else items.joinToString("&", prefix = "?") { (k, v) -> "$k=${encodeQuery(v)}" }

/**
 * Percent-encodes a URL path: ASCII letters, digits, the RFC 3986 unreserved
 * marks and the common sub-delims stay literal, everything else is %XX-encoded.
 */
internal fun percentEncodePath(value: String): String {
    // "/" stays literal so path segments survive; "?" and "#" are escaped.
    val unreserved = "-._~/:@!\$&'()*+,;="
    val sb = StringBuilder()
    // Works on UTF-8 bytes, so "é" becomes "%C3%A9", one escape per byte.
    for (b in value.toByteArray(Charsets.UTF_8)) {
        // Masks the signed byte to 0..255 so that bytes above 0x7F do not turn negative.
        val c = b.toInt() and 0xFF
        val ch = c.toChar()
        if (ch in 'A'..'Z' || ch in 'a'..'z' || ch in '0'..'9' || ch in unreserved) {
            sb.append(ch)
        } else {
            // Uppercase hex, e.g. a space becomes "%20".
            sb.append('%').append(String.format("%02X", c))
        }
    }
    return sb.toString()
}
