package com.bradania.mendeley.billing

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
 * Client for the desktop entitlement endpoints (`/api/entitlement`). Every response body is
 * decoded into an [EntitlementServer.Snapshot] plus the optional license and share fields.
 */
class DesktopEntitlementClient(
    private val baseUrl: String = (System.getProperty("bradania.billing.base") ?: "https://entitlement.example").trimEnd('/') + "/api/entitlement",
    private val http: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build(),
) {
    /** Decoded success body: the snapshot plus the optional license token. */
    class Answer(
        val snapshot: EntitlementServer.Snapshot,
        /** License token from the body, or null when absent or empty. */
        val license: String?,
        /** Non-null only when the server returned a sane `used`/`limit` pair. */
        val share: Share? = null
    )

    /** Share usage reported by the server in the `share` object. */
    class Share(val used: Int, val limit: Int)

    /** 401 carrying the error code `share_target_token_invalid`: the share target token was rejected. */
    class ShareTargetUnauthorized : Exception()

    /** Checkout result: the URL to open and the transaction it belongs to. */
    class Checkout(val url: String, val transactionId: String)

    /** GET /api/entitlement — read the current desktop entitlement. */
    suspend fun query(accessToken: String): Answer =
        answer(send(Request.Builder().url(baseUrl).get(), accessToken))

    /**
     * POST /api/entitlement/claim {platform:desktop, kind:trial[, startedAt]} — claim the
     * desktop trial, optionally reporting when it was started.
     */
    suspend fun claimTrial(accessToken: String, startedAtMillis: Long? = null): Answer {
        val body = JSONObject().put("platform", "desktop").put("kind", "trial")
        if (startedAtMillis != null) {
            // Instant.toString gives ISO-8601 in UTC, so 0 is sent as "1970-01-01T00:00:00Z".
            body.put("startedAt", Instant.ofEpochMilli(startedAtMillis).toString())
        }
        val request = Request.Builder()
            .url("$baseUrl/claim")
            .post(body.toString().toRequestBody(JSON))
        return answer(send(request, accessToken))
    }

    /**
     * POST /api/entitlement/checkout {product:pro} — ask for a checkout URL and its
     * transaction id.
     */
    suspend fun checkout(accessToken: String): Checkout {
        val body = JSONObject().put("product", "pro")
        val request = Request.Builder()
            .url("$baseUrl/checkout")
            .post(body.toString().toRequestBody(JSON))
        val text = send(request, accessToken)
        val json = runCatching { JSONObject(text) }.getOrNull()
            ?: throw EntitlementServer.Failure.Malformed
        val url = json.optString("checkoutUrl")
        // A success body without a checkoutUrl counts as malformed; a missing transactionId is let
        // through as an empty string.
        if (url.isEmpty()) throw EntitlementServer.Failure.Malformed
        return Checkout(url = url, transactionId = json.optString("transactionId"))
    }

    /**
     * POST /api/entitlement/checkout {product:upgrade} — the upgrade checkout, carrying the
     * family proofs (body fields and the second account's header) when there are any.
     */
    suspend fun upgradeCheckout(accessToken: String, family: com.bradania.mendeley.family.FamilyProofs?): Checkout {
        val body = JSONObject().put("product", "upgrade")
        family?.putInto(body)
        val request = Request.Builder()
            .url("$baseUrl/checkout")
            .post(body.toString().toRequestBody(JSON))
        family?.headerInto(request)
        val json = runCatching { JSONObject(send(request, accessToken)) }.getOrNull()
            ?: throw EntitlementServer.Failure.Malformed
        val url = json.optString("checkoutUrl")
        if (url.isEmpty()) throw EntitlementServer.Failure.Malformed
        return Checkout(url = url, transactionId = json.optString("transactionId"))
    }

    /**
     * POST /api/entitlement/share — authorised by [sourceToken]; [targetToken] is sent in the
     * `X-Bradania-Share-Target` header. A 401 with `share_target_token_invalid` surfaces as
     * [ShareTargetUnauthorized], any other 401 as [EntitlementServer.Failure.Unauthorized].
     */
    suspend fun share(sourceToken: String, targetToken: String): Answer {
        // The body is an empty JSON object; the source token goes in Authorization via send, the
        // target only in the share header.
        val request = Request.Builder()
            .url("$baseUrl/share")
            .post("{}".toRequestBody(JSON))
            .header("X-Bradania-Share-Target", "Bearer $targetToken")
        return answer(send(request, sourceToken))
    }

    private fun answer(body: String): Answer {
        val snapshot = EntitlementServer.decode(body)
        // The body is parsed a second time here so that license and share can be read; a body that
        // is not a JSON object leaves both null.
        val json = runCatching { JSONObject(body) }.getOrNull()
        // An empty license string is treated the same as a missing one.
        val license = json?.optString("license")?.takeIf { it.isNotEmpty() }
        // The share pair is kept only when both values are sane.
        val share = json?.optJSONObject("share")
            ?.let { Share(used = it.optInt("used", 0), limit = it.optInt("limit", 0)) }
            ?.takeIf { it.limit > 0 && it.used >= 0 }
        return Answer(snapshot, license, share)
    }

    private suspend fun send(builder: Request.Builder, accessToken: String): String =
        withContext(Dispatchers.IO) {
            // header replaces any same-named value already set on the builder, so these four
            // always win.
            val request = builder
                .header("Authorization", "Bearer $accessToken")
                .header("Accept", "application/json")
                .header("X-Bradania-Client", clientHeader)
                .header("User-Agent", userAgent)
                .build()
            // Only transport IOExceptions map to Unavailable; a 5xx or any status outside 200 and
            // 400..499 also ends as Unavailable below.
            val response = try {
                http.newCall(request).execute()
            } catch (e: IOException) {
                throw EntitlementServer.Failure.Unavailable
            }
            // The body is read before the status check so error responses can be parsed for their
            // code; use closes the response on every branch, including throws.
            response.use { resp ->
                val text = resp.body.string()
                when (resp.code) {
                    200 -> text
                    // Only a 401 whose error code is exactly share_target_token_invalid becomes
                    // ShareTargetUnauthorized; a 401 with no parsable body falls back to
                    // Unauthorized.
                    401 -> throw if (errorCode(text) == "share_target_token_invalid") {
                        ShareTargetUnauthorized()
                    } else {
                        EntitlementServer.Failure.Unauthorized
                    }
                    in 400..499 -> throw EntitlementServer.Failure.Rejected(
                        errorCode(text) ?: ("http_" + resp.code),
                        resp.code,
                    )
                    else -> throw EntitlementServer.Failure.Unavailable
                }
            }
        }

    /**
     * Returns null for bodies that are not JSON, lack an error object or carry an empty code, so
     * callers fall back to "http_" plus the status, e.g. "http_409".
     */
    internal fun errorCode(body: String): String? = runCatching {
        JSONObject(body).optJSONObject("error")?.optString("code")?.takeIf { it.isNotEmpty() }
    }.getOrNull()

    companion object {
        // Getters recompute on each read, so every request sends the current value.
        val clientHeader: String get() = "linux/2.1.2 (1)"
        val userAgent: String get() = "Bradania-Desktop/2.1.2"
        private val JSON = "application/json; charset=utf-8".toMediaType()
    }
}
