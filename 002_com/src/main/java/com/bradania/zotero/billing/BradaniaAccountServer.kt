package com.bradania.zotero.billing

import com.bradania.zotero.edition.BradaniaEdition
import com.bradania.zotero.zotero.ZoteroConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import java.io.IOException
import java.util.concurrent.TimeUnit

/**
 * Client for the Bradania account API: email-code sign-in, sign-out and
 * account deletion.
 *
 * On success [redeem] returns a session with a token and an account id;
 * [signOut] and [deleteAccount] send that token as a bearer token.
 */
class BradaniaAccountServer(
  private val baseUrl: String = "${(System.getProperty("bradania.billing.base") ?: "https://accounts.example").trimEnd('/')}/api/account",
  private val http: OkHttpClient = OkHttpClient.Builder()
    .connectTimeout(15, TimeUnit.SECONDS)
    .readTimeout(30, TimeUnit.SECONDS)
    .build(),
  /**
   * Whether the connection may be made at all. When false, every call fails
   * with [Failure.Unavailable] without touching the network.
   */
  private val enabled: Boolean = true,
) {
  /** Asks the server to mail a sign-in code to [email]. */
  suspend fun requestCode(email: String, locale: String) {
    val body = JSONObject().put("email", email).put("locale", locale)
    send(
      Request.Builder()
        .url("$baseUrl/code")
        .post(body.toString().toRequestBody(JSON)),
    )
  }

  /** Exchange the code for a token. */
  suspend fun redeem(email: String, code: String): Session {
    val body = JSONObject().put("email", email).put("code", code)
    val text = send(
      Request.Builder()
        .url("$baseUrl/session")
        .post(body.toString().toRequestBody(JSON)),
    )
    // A 2xx answer that is not JSON, or that lacks a non-empty token or userId, is reported as
    // Malformed rather than returning a partial session.
    val root = runCatching { JSONObject(text) }.getOrNull() ?: throw Failure.Malformed
    val token = root.optString("token").takeIf { it.isNotEmpty() } ?: throw Failure.Malformed
    val userId = root.optString("userId").takeIf { it.isNotEmpty() } ?: throw Failure.Malformed
    return Session(token = token, userId = userId)
  }

  /**
   * Deletes only the current session, while deleteAccount deletes at the base path itself.
   */
  suspend fun signOut(token: String) {
    send(Request.Builder().url("$baseUrl/session").delete(), token = token)
  }

  /** Erase the whole account. */
  suspend fun deleteAccount(token: String) {
    send(Request.Builder().url(baseUrl).delete(), token = token)
  }

  class Session(val token: String, val userId: String)

  private suspend fun send(builder: Request.Builder, token: String? = null): String =
    withContext(Dispatchers.IO) {
      /**
       * Checked inside the IO context, so a disabled client fails before any request is built or
       * sent.
       */
      if (!enabled) throw Failure.Unavailable
      token?.let { builder.header("Authorization", "Bearer $it") }
      builder
        .header("Accept", "application/json")
        // Which backend this client expects to talk to.
        .header("X-Bradania-Backend", BradaniaEdition.current.serverName)
        .header("X-Bradania-Client", ZoteroConfig.CLIENT_HEADER)
        .header("User-Agent", ZoteroConfig.BRADANIA_USER_AGENT)

      val response = try {
        http.newCall(builder.build()).execute()
      } catch (error: IOException) {
        // Only I/O errors are turned into Unavailable; other exceptions from the call pass through
        // unchanged.
        throw Failure.Unavailable
      }
      response.use {
        // The body is read before the status is checked, because the error branches need its error
        // code.
        val text = it.body.string()
        when (it.code) {
          in 200..299 -> return@withContext text
          400 -> throw Failure.Invalid
          // A 401 is a wrong sign-in code only when the body's error code is "code_invalid"; any
          // other 401, including one with an unreadable body, counts as a rejected session token.
          401 -> throw if (errorCode(text) == "code_invalid") Failure.CodeInvalid else Failure.SessionInvalid
          // A missing, non-numeric, zero or negative Retry-After gives null rather than a delay;
          // "120" gives 120 seconds.
          429 -> throw Failure.RateLimited(it.header("Retry-After")?.trim()?.toLongOrNull()?.takeIf { s -> s > 0 })
          // Only these two error codes become MailUnavailable; any other 503 falls through to
          // Unavailable, the same as other 5xx answers.
          503 -> throw if (errorCode(text) in setOf("mail_unavailable", "account_unavailable")) Failure.MailUnavailable else Failure.Unavailable
          in 500..599 -> throw Failure.Unavailable
          else -> throw Failure.Malformed
        }
      }
    }

  /**
   * Returns null when the body is not JSON, has no "error" object, or has an empty code, so
   * callers fall back to the generic failure.
   */
  private fun errorCode(text: String): String? =
    runCatching {
      JSONObject(text).optJSONObject("error")?.optString("code")?.takeIf { s -> s.isNotEmpty() }
    }.getOrNull()

  /** Failures of the account API. */
  sealed class Failure : Exception() {
    /** HTTP 400: the server rejected the request. */
    object Invalid : Failure()
    object CodeInvalid : Failure()
    object SessionInvalid : Failure()
    /**
     * HTTP 429. [retryAfterSeconds] comes from the Retry-After header when it
     * is a positive number.
     */
    class RateLimited(val retryAfterSeconds: Long?) : Failure()
    /** HTTP 503 with the error code "mail_unavailable" or "account_unavailable". */
    object MailUnavailable : Failure()
    /** No answer, disabled, or a server error. */
    object Unavailable : Failure()
    object Malformed : Failure()
  }

  companion object {
    private val JSON = "application/json; charset=utf-8".toMediaType()
  }
}
