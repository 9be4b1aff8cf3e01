package com.bradania.mendeley.mendeley

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.Request

// ── Token requests ──────────────────────────────────────────────────────────

/**
 * One token exchange against the middleware URL. No client secret is sent.
 * A 429 here is retried up to four times, waiting as the response headers say.
 */
internal suspend fun MendeleyClient.tokenRequest(
    body: FormBody,
    refreshFallbackFor: String?,
): MendeleyTokens = withContext(Dispatchers.IO) {
    val request = Request.Builder()
        .url(MendeleyConfig.TOKEN_URL)
        .header("X-Bradania-Client", MendeleyConfig.CLIENT_HEADER)
        .header("User-Agent", MendeleyConfig.USER_AGENT)
        .post(body)
        .build()

    var rateLimited = 0
    // Only 429 is retried here; transport failures and other statuses go straight to the caller or
    // decodeTokens.
    var response = http.newCall(request).execute()
    while (response.code == 429 && rateLimited < 4) {
        rateLimited += 1
        // rateLimited is passed one-based, so the first wait is computed with 1 and the last with
        // 4.
        val wait = MendeleyClient.rateLimitDelay(response.headers, rateLimited)
        response.close()
        kotlinx.coroutines.delay((wait * 1000).toLong())
        response = http.newCall(request).execute()
    }
    // use closes the final response even when decodeTokens throws.
    response.use { decodeTokens(it, refreshFallbackFor) }
}
