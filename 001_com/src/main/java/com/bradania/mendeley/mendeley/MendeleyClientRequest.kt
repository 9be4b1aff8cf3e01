package com.bradania.mendeley.mendeley

import com.bradania.mendeley.sync.DeviceNetwork
import java.io.IOException
import java.net.SocketTimeoutException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/**
 * The single HTTP funnel: attaches the bearer (the valid access token, or a caller-supplied
 * one), waits out up to four 429s, refreshes the token once on a 401, and retries a
 * transient failure or status whenever the retry policy gives a pause for it. Anything
 * else non-2xx surfaces as a [MendeleyApiException] carrying the status and the start
 * of the response body.
 */
internal suspend fun MendeleyClient.performRequest(
    url: String,
    method: String,
    accept: String,
    bodyBytes: ByteArray?,
    contentType: String?,
    extraHeaders: Map<String, String>,
    bearerOverride: String?,
): Response {
    // attempt counts only 429 waits (capped at four); retries counts transient failures and is
    // passed to the retry policy as the next attempt number.
    var attempt = 0
    var retries = 0
    // A request whose dial timed out resends on the patient client.
    var client = http
    // POST always sends a body, an empty one when none is given; other methods without bytes send
    // none.
    val body = bodyBytes?.toRequestBody(contentType?.toMediaType())
        ?: if (method == "POST") ByteArray(0).toRequestBody(null) else null
    // The 401 shield retries once against a *refreshed* token.
    var unauthorizedRetried = false
    while (true) {
        // Re-read on every pass so a token refreshed after a 401 is picked up.
        val bearer = bearerOverride ?: validAccessToken()
        // A fresh Departure per attempt, so departure.left reflects only this try.
        val departure = MendeleyClient.Departure()
        val request = okhttp3.Request.Builder()
            .url(url)
            .method(method, body)
            .header("Authorization", "Bearer $bearer")
            .header("Accept", accept)
            .header("User-Agent", MendeleyConfig.USER_AGENT)
            .apply { extraHeaders.forEach { (name, value) -> header(name, value) } }
            .tag(MendeleyClient.Departure::class.java, departure)
            .build()
        val response = try {
            client.newCall(request).execute()
        } catch (error: IOException) {
            // A cancel stays a cancel — only a genuine failure to reach the server retries.
            coroutineContext.ensureActive()
            // departure.left tells the policy whether the server may already have seen the
            // request.
            val wait = retry.pauseAfter(error, departure.left, method, retries + 1)
            // Retry only when the request left the device or the device is online.
            if (wait != null && (departure.left || !DeviceNetwork.isOffline)) {
                // Once switched, every later attempt stays on patientHttp.
                if (error is SocketTimeoutException) client = patientHttp
                retries++
                delay((wait * 1_000).toLong())
                continue
            }
            throw error
        }
        // After four waits a further 429 falls through to the transient-status policy below.
        if (response.code == 429 && attempt < 4) {
            attempt++
            val wait = MendeleyClient.rateLimitDelay(
                response.headers,
                attempt,
            )
            // Each discarded response is closed before looping so its connection is released.
            response.close()
            delay((wait * 1_000).toLong())
            continue
        }
        if (response.code == 401 && bearerOverride == null && !unauthorizedRetried) {
            unauthorizedRetried = true
            response.close()
            // Passing the rejected bearer lets validAccessToken refresh rather than return the
            // same token.
            validAccessToken(bearer)
            continue
        }
        if (response.isSuccessful) return response
        // A transient status waits like an unreachable call when the policy allows it.
        val transientWait = retry.pauseAfter(
            response.code,
            MendeleyClient.retryAfterSeconds(response.headers["Retry-After"]),
            method,
            retries + 1,
        )
        if (transientWait == null) {
            // The body is read before close; only the first 200 characters go into the exception.
            val snippet = response.body!!.string().take(200)
            response.close()
            throw MendeleyApiException(response.code, snippet)
        }
        response.close()
        retries++
        delay((transientWait * 1_000).toLong())
    }
}
