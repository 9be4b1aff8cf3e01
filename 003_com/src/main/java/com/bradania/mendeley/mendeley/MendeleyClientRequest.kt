package com.bradania.mendeley.mendeley

import com.bradania.mendeley.sync.DeviceNetwork
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/**
 * Shared request wrapper. Takes a valid access token before every attempt.
 * Retries 429 (up to four times, delay from the response headers) and a
 * single 401 after asking [validAccessToken] to replace the rejected token.
 * Returns a success response whose body the caller closes; a non-success
 * final response is converted to [MendeleyApiException] and closed here.
 */
internal suspend fun MendeleyClient.request(
    method: String,
    url: String,
    accept: String,
    contentType: String?,
    body: ByteArray?,
    extraHeaders: Map<String, String> = emptyMap(),
): okhttp3.Response = withContext(Dispatchers.IO) {
    val requestBody: RequestBody? = when {
        body != null -> body.toRequestBody(contentType?.toMediaType())
        // OkHttp requires a body for POST, so a missing payload becomes an empty one with no media
        // type.
        method == "POST" -> ByteArray(0).toRequestBody(null)
        else -> null
    }
    var rateLimited = 0
    var refreshed = 0
    // Transport and transient-status retries, counted separately from the
    // 429/401 branches.
    var transportRetried = 0
    while (true) {
        val token = validAccessToken()
        // Fresh per-attempt tag: a rate-limit / refresh iteration must not
        // inherit a departure flag from the attempt that already completed.
        val departure = MendeleyClient.Departure()
        val request = Request.Builder()
            .url(url)
            .method(method, requestBody)
            .header("Authorization", "Bearer $token")
            .header("Accept", accept)
            .header("User-Agent", MendeleyConfig.USER_AGENT)
            .apply { extraHeaders.forEach { (k, v) -> header(k, v) } }
            .tag(MendeleyClient.Departure::class.java, departure)
            .build()

        val response = try {
            http.newCall(request).execute()
        } catch (e: IOException) {
            // A cancel must surface as cancellation, not be treated as a
            // retryable transport failure.
            coroutineContext.ensureActive()
            // The attempt number passed is one-based: the first transport retry asks with 1.
            val retryWaitSeconds = retry.pauseAfter(e, departure.left, method, transportRetried + 1)
            // Rethrow when the policy declines, or when nothing left the device and the network is
            // down: retrying offline cannot succeed.
            if (retryWaitSeconds == null || (!departure.left && DeviceNetwork.isOffline())) throw e
            transportRetried += 1
            // This sleep runs on the coroutine that owns the call, so
            // cancelling the job stops work here too.
            kotlinx.coroutines.delay((retryWaitSeconds * 1000).toLong())
            continue
        }
        // At most four rate-limit retries; the fifth 429 falls through to the transient-status
        // check below.
        if (response.code == 429 && rateLimited < 4) {
            rateLimited += 1
            val wait = MendeleyClient.rateLimitDelay(response.headers, rateLimited)
            response.close()
            kotlinx.coroutines.delay((wait * 1000).toLong())
            continue
        }
        // Only one 401 is retried per request; a second rejection falls through and surfaces as an
        // error.
        if (response.code == 401 && refreshed == 0) {
            refreshed = 1
            response.close()
            // Provider rejected the token although our record says valid —
            // repaired one way or another, never a refresh loop.
            validAccessToken(token)
            continue
        }
        if (!response.isSuccessful) {
            // Transient-status retry; the retry policy decides from the
            // status code and Retry-After.
            val retryAfter = MendeleyClient.retryAfterSeconds(response.headers["Retry-After"])
            // Transient-status retries share transportRetried with IOException retries, so both
            // draw on one budget.
            val wait = retry.pauseAfter(response.code, retryAfter, method, transportRetried + 1)
            if (wait != null) {
                response.close()
                transportRetried += 1
                kotlinx.coroutines.delay((wait * 1000).toLong())
                continue
            }
            // Only the first 200 characters of the error body go into the exception message.
            val snippet = response.body.string().take(200)
            response.close()
            throw MendeleyApiException(response.code, snippet)
        }
        return@withContext response
    }
    // The loop only exits by returning or throwing.
    @Suppress("UNREACHABLE_CODE")
    throw IllegalStateException()
}
