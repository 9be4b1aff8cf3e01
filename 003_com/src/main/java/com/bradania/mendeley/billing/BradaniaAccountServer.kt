/*
 * Talks to a JSON account API over HTTP with an email-and-code sign-in flow: requestCode posts an
 * email and locale to the code endpoint, redeem exchanges the email and code for a Session, and
 * signOut and deleteAccount send DELETE requests carrying that session's token. Every call goes
 * through send, which runs the blocking OkHttp call on the IO dispatcher, adds the shared headers
 * and turns each non-2xx status into a Failure. The class keeps no session state, so callers must
 * hold the token returned by redeem and pass it to the later calls.
 */
package com.bradania.mendeley.billing

import com.bradania.mendeley.mendeley.MendeleyConfig
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Client for the Bradania account service.
 *
 * Error responses carry a structured JSON error object; unexpected statuses are
 * reported as [Failure.Malformed]. All failures are thrown rather than returned, so
 * callers never have to distinguish a domain error from a transport one.
 */
class BradaniaAccountServer(
    private val baseUrl: String = (System.getProperty("bradania.billing.base") ?: "https://service.example").trimEnd('/') + "/api/account",
    private val http: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build(),
) {

    class Session(val token: String, val userId: String)

    sealed class Failure : Exception() {
        object Invalid : Failure()
        object CodeInvalid : Failure()
        object SessionInvalid : Failure()
        /**
         * Null when the Retry-After header is missing, not a whole number, or not positive.
         */
        class RateLimited(val retryAfterSeconds: Long?) : Failure()
        object MailUnavailable : Failure()
        object Unavailable : Failure()
        object Malformed : Failure()
    }

    suspend fun requestCode(email: String, locale: String) {
        val body = JSONObject()
            .put("email", email)
            .put("locale", locale)
            .toString()
            .toRequestBody(JSON)
        // Only the status matters here, so the response body is discarded.
        send(Request.Builder().url("$baseUrl/code").post(body))
    }

    suspend fun redeem(email: String, code: String): Session {
        val body = JSONObject()
            .put("email", email)
            .put("code", code)
            .toString()
            .toRequestBody(JSON)
        val text = send(Request.Builder().url("$baseUrl/session").post(body))
        // A 2xx reply whose body is not JSON, or which lacks a non-empty token or userId, still
        // fails as Malformed.
        val json = runCatching { JSONObject(text) }.getOrNull() ?: throw Failure.Malformed
        val token = json.optString("token").takeIf { it.isNotEmpty() } ?: throw Failure.Malformed
        val userId = json.optString("userId").takeIf { it.isNotEmpty() } ?: throw Failure.Malformed
        return Session(token, userId)
    }

    suspend fun signOut(token: String) {
        send(Request.Builder().url("$baseUrl/session").delete(), token)
    }

    suspend fun deleteAccount(token: String) {
        // Targets the base URL itself, whereas signOut deletes only the /session resource.
        send(Request.Builder().url(baseUrl).delete(), token)
    }

    private suspend fun send(builder: Request.Builder, token: String? = null): String =
        withContext(Dispatchers.IO) {
            // The Authorization header is set on the caller's builder before the shared headers
            // are added.
            token?.let { builder.header("Authorization", "Bearer $it") }
            val request = builder
                .header("Accept", "application/json")
                .header("X-Bradania-Client", MendeleyConfig.CLIENT_HEADER)
                .header("User-Agent", USER_AGENT)
                .build()
            val response = try {
                http.newCall(request).execute()
            } catch (e: IOException) {
                // Connection and read failures, including the 15 s connect and 30 s read timeouts,
                // all become Unavailable.
                throw Failure.Unavailable
            }
            response.use { r ->
                val text = r.body.string()
                // The body is read before the status is checked so that the 401 and 503 branches
                // can look at its error code.
                when (r.code) {
                    in 200..299 -> text
                    400 -> throw Failure.Invalid
                    // A 401 with body {"error":{"code":"code_invalid"}} means a wrong code; any
                    // other 401 body is treated as an expired session.
                    401 -> throw if (errorCode(text) == "code_invalid") {
                        Failure.CodeInvalid
                    } else {
                        Failure.SessionInvalid
                    }
                    // For example, "Retry-After: 120" gives 120, while "0" or a date value gives
                    // null.
                    429 -> throw Failure.RateLimited(
                        r.header("Retry-After")?.trim()?.toLongOrNull()?.takeIf { it > 0 },
                    )
                    // This branch must stay above the 500..599 range, or that range would catch
                    // 503 first.
                    503 -> throw if (errorCode(text) in MAIL_CODES) {
                        Failure.MailUnavailable
                    } else {
                        Failure.Unavailable
                    }
                    in 500..599 -> throw Failure.Unavailable
                    else -> throw Failure.Malformed
                }
            }
        }

    /** `{"error":{"code":"..."}}` — null when the body carries no such non-empty code or is not JSON. */
    private fun errorCode(text: String): String? = runCatching {
        JSONObject(text).optJSONObject("error")?.optString("code")?.takeIf { it.isNotEmpty() }
    }.getOrNull()

    companion object {
        private val JSON = "application/json; charset=utf-8".toMediaType()

        // Only these codes on a 503 reply count as MailUnavailable.
        private val MAIL_CODES = setOf("mail_unavailable", "account_unavailable")

        val USER_AGENT = "Bradania-Desktop/2.1.2"
    }
}
