/*
 * Client for an HTTP entitlement service used by the desktop app. Each public call builds a
 * request and hands it to send. Send adds the account and client headers, runs the call on the IO
 * dispatcher, and returns the body text only on status 200; every other outcome becomes an
 * exception. Query, claimTrial and share pass that text to answer, which decodes the snapshot plus
 * an optional license and share status. The two checkout calls parse the checkout URL themselves.
 */
package com.bradania.zotero.billing

import com.bradania.zotero.edition.BradaniaEdition
import com.bradania.zotero.zotero.ZoteroConfig
import java.io.IOException
import java.time.Instant
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Desktop client for the account entitlement server.
 *
 * Every call authenticates with the Zotero account identity (API key +
 * numeric `userID`) and sends the current edition's server name in
 * `X-Bradania-Backend`.
 */
class DesktopEntitlementClient(
    private val baseUrl: String = (System.getProperty("bradania.billing.base") ?: "https://service.example").trimEnd('/') + "/api/entitlement",
    private val http: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build(),
    /** When false, every call fails as `Unavailable` without a request. */
    private val enabled: Boolean = true,
) {

    /** Entitlement snapshot + optional offline license + optional Pro
     *  Family sharing status. */
    class Answer(val snapshot: EntitlementServer.Snapshot, val license: String?, val share: Share? = null)
    /**
     * Seat usage for Pro Family sharing. Answer only builds one when limit is above zero and used
     * is not negative.
     */
    class Share(val used: Int, val limit: Int)
    /**
     * The transaction id can be empty, because optString returns an empty string when the key is
     * absent.
     */
    class Checkout(val url: String, val transactionId: String)

    /** The Zotero account identity every call authenticates with. */
    data class AccountKey(val apiKey: String, val userId: String)

    /**
     * A plain GET on the base URL itself; the reply is decoded by answer.
     */
    suspend fun query(account: AccountKey): Answer = answer(send(
        Request.Builder().url(baseUrl).get(), account,
    ))

    suspend fun claimTrial(
        account: AccountKey,
        startedAtMillis: Long? = null,
    ): Answer {
        /**
         * The platform and kind values are fixed for every trial claim from this client.
         */
        val body = JSONObject().put("platform", "desktop").put("kind", "trial")
        // Optional local trial start, sent as an ISO-8601 instant.
        if (startedAtMillis != null) {
            // Instant.toString gives UTC ISO-8601, so 0 millis is sent as 1970-01-01T00:00:00Z.
            body.put("startedAt", Instant.ofEpochMilli(startedAtMillis).toString())
        }
        return answer(send(
            Request.Builder().url("$baseUrl/claim")
                .post(body.toString().toRequestBody(JSON)),
            account,
        ))
    }

    suspend fun checkout(account: AccountKey): Checkout {
        val body = JSONObject().put("product", "pro")
        val text = send(
            Request.Builder().url("$baseUrl/checkout")
                .post(body.toString().toRequestBody(JSON)),
            account,
        )
        // A body that is not a JSON object throws Malformed here, before any field is read.
        val json = runCatching { JSONObject(text) }.getOrNull()
            ?: throw EntitlementServer.Failure.Malformed
        // A missing or empty checkoutUrl also throws Malformed, but a missing transactionId is
        // accepted.
        val url = json.optString("checkoutUrl").takeIf { it.isNotEmpty() }
            ?: throw EntitlementServer.Failure.Malformed
        return Checkout(url, json.optString("transactionId"))
    }

    /** Checkout for switching an existing subscription to Pro; the route
     *  sits beside `/entitlement` rather than under it. */
    suspend fun upgradeCheckout(account: AccountKey): Checkout {
        val body = JSONObject().put("product", "pro")
        val url = baseUrl.trimEnd('/').removeSuffix("/entitlement") + "/upgrade-checkout"
        val text = send(Request.Builder().url(url).post(body.toString().toRequestBody(JSON)), account)
        val json = runCatching { JSONObject(text) }.getOrNull() ?: throw EntitlementServer.Failure.Malformed
        val checkoutUrl = json.optString("checkoutUrl").takeIf { it.isNotEmpty() }
            ?: throw EntitlementServer.Failure.Malformed
        return Checkout(checkoutUrl, json.optString("transactionId"))
    }

    /**
     * Register the target as a Pro Family seat, authenticated as the
     * [source] identity with the [target] credentials in extra headers.
     * Throws [ShareTargetUnauthorized] on `share_target_token_invalid`
     * (401); [EntitlementServer.Failure] otherwise.
     */
    suspend fun share(source: AccountKey, target: AccountKey): Answer = answer(
        send(
            Request.Builder().url("$baseUrl/share")
                .post("{}".toRequestBody(JSON))
                .header("X-Bradania-Share-Target", "Bearer ${target.apiKey}")
                .header("X-Bradania-Share-Target-User", target.userId),
            source,
        ),
    )

    /** 401 with error code `share_target_token_invalid`. */
    class ShareTargetUnauthorized : Exception()

    /**
     * The snapshot comes from EntitlementServer.decode, and the text is then parsed again here. If
     * it is not a JSON object, license and share are both null. A share object without limit
     * defaults to limit 0 and is dropped.
     */
    private fun answer(text: String): Answer {
        val snapshot = EntitlementServer.decode(text)
        val json = runCatching { JSONObject(text) }.getOrNull()
        val share = json?.optJSONObject("share")?.let {
            Share(it.optInt("used", 0), it.optInt("limit", 0))
        }?.takeIf { it.limit > 0 && it.used >= 0 }
        return Answer(snapshot, json?.optString("license")?.takeIf { it.isNotEmpty() }, share)
    }

    /**
     * The enabled check sits inside withContext, so a disabled client throws Unavailable before
     * any request is built. Header() replaces values with the same name, which keeps the target
     * headers added by share while Authorization carries the source key.
     */
    private suspend fun send(builder: Request.Builder, account: AccountKey): String =
        withContext(Dispatchers.IO) {
            if (!enabled) throw EntitlementServer.Failure.Unavailable
            val apiKey = account.apiKey
            val request = builder
                .header("Authorization", "Bearer $apiKey")
                .header("X-Bradania-Backend", BradaniaEdition.current.serverName)
                .header("X-Bradania-User", account.userId)
                .header("Accept", "application/json")
                .header("X-Bradania-Client", clientHeader)
                .header("User-Agent", userAgent)
                .build()
            // Only IOException is mapped to Unavailable; other exceptions from the call propagate
            // unchanged.
            val response = try {
                http.newCall(request).execute()
            } catch (_: IOException) {
                throw EntitlementServer.Failure.Unavailable
            }
            // Use closes the response on every path. The body is read before the status is
            // checked, so error bodies can be parsed.
            response.use {
                val text = it.body.string()
                // Any status other than 200, 401 or another 4xx, such as 204 or 503, ends as
                // Unavailable.
                when (it.code) {
                    200 -> text
                    // A 401 whose body is {"error":{"code":"share_target_token_invalid"}} throws
                    // ShareTargetUnauthorized; any other 401 throws Unauthorized.
                    401 -> throw if (errorCode(text) == "share_target_token_invalid") {
                        ShareTargetUnauthorized()
                    } else {
                        EntitlementServer.Failure.Unauthorized
                    }
                    in 400..499 -> throw EntitlementServer.Failure.Rejected(
                        errorCode(text) ?: "http_${it.code}",
                        it.code,
                        errorReason(text),
                    )
                    else -> throw EntitlementServer.Failure.Unavailable
                }
            }
        }

    /**
     * Returns null when the body is not JSON, has no error object, or the code is empty.
     */
    private fun errorCode(text: String): String? =
        runCatching { JSONObject(text).optJSONObject("error")?.optString("code") }
            .getOrNull()?.takeIf { it.isNotEmpty() }

    /**
     * Follows the same rules as errorCode, but reads the reason field.
     */
    private fun errorReason(text: String): String? =
        runCatching { JSONObject(text).optJSONObject("error")?.optString("reason") }
            .getOrNull()?.takeIf { it.isNotEmpty() }

    companion object {
        /**
         * The media type for every POST body, including the empty object sent by share.
         */
        private val JSON = "application/json; charset=utf-8".toMediaType()

        /**
         * These getters read ZoteroConfig on every access rather than caching the value.
         */
        val clientHeader: String get() = ZoteroConfig.CLIENT_HEADER
        val userAgent: String get() = ZoteroConfig.BRADANIA_USER_AGENT
    }
}
