package com.bradania.zotero.billing

import com.bradania.zotero.edition.BradaniaEdition
import com.bradania.zotero.zotero.ZoteroConfig
import java.io.IOException
import java.time.Instant
import java.time.format.DateTimeParseException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Client for the Bradania entitlement service. Every call returns what the
 * server decided; failures are reported as [Failure].
 */
class EntitlementServer(
    private val baseUrl: String = DEFAULT_BASE_URL,
    private val http: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .build(),
    private val enabled: Boolean = ENABLED,
) {
    /**
     * One media type is shared by every JSON request body sent by this client.
     */
    private val JSON = "application/json; charset=utf-8".toMediaType()

    companion object {
        /**
         * Default for [enabled]. When `false`, every request fails with
         * [Failure.Unavailable] without touching the network.
         */
        const val ENABLED = true

        /** Entitlement endpoint used when no base URL is passed in. */
        val DEFAULT_BASE_URL = "${(System.getProperty("bradania.billing.base") ?: "https://billing.example").trimEnd('/')}/api/entitlement"

        /** `X-Bradania-Client` header value. */
        val clientHeader: String get() = ZoteroConfig.CLIENT_HEADER

        /** Default cache TTL when the server sends none. */
        private const val DAY_SECONDS = 86_400L

        /** Decode an entitlement response body into a [Snapshot]. Tolerates absent
         *  optional sub-objects (pro/trial/cache/studentPurchase all optional); requires
         *  `userId` plus a parseable `serverTime`. */
        fun decode(body: String): Snapshot {
            val root = runCatching { JSONObject(body) }.getOrNull() ?: throw Failure.Malformed
            // An empty or missing `userId` is treated the same as unparseable JSON.
            val userId = root.optString("userId").ifEmpty { throw Failure.Malformed }
            // `serverTime` is required. An absent, empty or non-ISO-8601 value fails the whole
            // decode instead of defaulting.
            val serverTime = parseDate(root.optString("serverTime")) ?: throw Failure.Malformed
            val pro = root.optJSONObject("pro")
            val trial = root.optJSONObject("trial")
            val cache = root.optJSONObject("cache")
            // Cache defaults apply when `cache` or a field is absent: TTL 86,400 s (one day),
            // offline grace 30 × 86,400 = 2,592,000 s.
            return Snapshot(
                userId = userId,
                serverTimeMillis = serverTime,
                proOwned = pro?.optBoolean("owned", false) ?: false,
                proSource = pro?.optString("source")?.takeIf { it.isNotEmpty() },
                trialStartedAtMillis = trial?.let { parseDate(it.optString("startedAt")) },
                cacheTtlSeconds = cache?.optLong("ttlSeconds", DAY_SECONDS) ?: DAY_SECONDS,
                offlineGraceSeconds = cache?.optLong("offlineGraceSeconds", 30L * DAY_SECONDS)
                    ?: 30L * DAY_SECONDS,
                studentPurchase = StudentPurchase.decode(root.optJSONObject("studentPurchase")),
            )
        }

        private fun parseDate(s: String?): Long? {
            // Null and empty inputs map to null, so absent dates stay optional rather than
            // throwing.
            if (s.isNullOrEmpty()) return null
            return try {
                // Any DateTimeParseException yields null; callers decide whether a missing date is
                // fatal.
                Instant.parse(s).toEpochMilli()
            } catch (_: DateTimeParseException) {
                null
            }
        }
    }

    /** Fetch the account's current entitlement [Snapshot] from the server. */
    suspend fun query(apiKey: String, userId: String): Snapshot =
        send(Request.Builder().url(baseUrl).get(), apiKey, userId)

    /** Claim Pro on the server with a Google Play purchase token. */
    suspend fun claimPro(
        packageName: String,
        productId: String,
        purchaseToken: String,
        apiKey: String,
        userId: String,
    ): Snapshot {
        // The claim names the platform, the kind and the full Play purchase identity for the
        // server to verify.
        val body = JSONObject().put("platform", "google").put("kind", "pro")
            .put("packageName", packageName)
            .put("productId", productId)
            .put("purchaseToken", purchaseToken)
        return send(
            Request.Builder().url("$baseUrl/claim").post(body.toString().toRequestBody(JSON)),
            apiKey, userId,
        )
    }

    /**
     * Claim the trial on the server, optionally seeded with a locally
     * recorded start time ([startedAtMillis]).
     */
    suspend fun claimTrial(
        apiKey: String,
        userId: String,
        startedAtMillis: Long? = null,
    ): Snapshot {
        // `startedAt` is omitted when null, so the server picks the trial start itself.
        val body = JSONObject().put("platform", "google").put("kind", "trial")
        if (startedAtMillis != null) {
            // `Instant.toString` emits ISO-8601 in UTC, the same form `parseDate` reads back from
            // responses.
            body.put("startedAt", Instant.ofEpochMilli(startedAtMillis).toString())
        }
        return send(
            Request.Builder().url("$baseUrl/claim").post(body.toString().toRequestBody(JSON)),
            apiKey, userId,
        )
    }

    /** Request a checkout URL for Pro from the server. */
    suspend fun checkoutUrl(apiKey: String, userId: String): String {
        // The checkout body names the product; the server returns the URL under `checkoutUrl`.
        val body = JSONObject().put("product", "pro")
        val text = sendText(
            Request.Builder()
                .url("$baseUrl/checkout")
                .post(body.toString().toRequestBody(JSON)),
            apiKey,
            userId,
        )
        // A 200 whose body is not JSON or lacks `checkoutUrl` is reported as Malformed, like an
        // entitlement decode.
        val root = runCatching { JSONObject(text) }.getOrNull() ?: throw Failure.Malformed
        return root.optString("checkoutUrl").ifEmpty { throw Failure.Malformed }
    }

    /** Request a checkout URL for the Student Pro → Pro upgrade from the server. */
    suspend fun upgradeCheckoutUrl(apiKey: String, userId: String): String {
        // The upgrade request sends the same body as a plain Pro checkout; only the URL differs.
        val body = JSONObject().put("product", "pro")
        val text = sendText(
            Request.Builder()
                .url(upgradeCheckoutUrl)
                .post(body.toString().toRequestBody(JSON)),
            apiKey,
            userId,
        )
        val root = runCatching { JSONObject(text) }.getOrNull() ?: throw Failure.Malformed
        return root.optString("checkoutUrl").ifEmpty { throw Failure.Malformed }
    }

    /** Upgrade endpoint: the base URL with a trailing `/entitlement` replaced by
     *  `/upgrade-checkout`. */
    private val upgradeCheckoutUrl: String
        get() = baseUrl.trimEnd('/').removeSuffix("/entitlement") + "/upgrade-checkout"

    /** `POST <base>/share` — share [userId]'s entitlement with the target account,
     *  identified by its own bearer token and user id. */
    suspend fun share(
        apiKey: String,
        userId: String,
        targetApiKey: String,
        targetUserId: String,
    ): Snapshot =
        send(
            Request.Builder()
                .url("$baseUrl/share")
                .post("{}".toRequestBody(JSON))
                .header("X-Bradania-Share-Target", "Bearer $targetApiKey")
                .header("X-Bradania-Share-Target-User", targetUserId),
            apiKey,
            userId,
        )

    /** Execute, then decode a success body as an entitlement [Snapshot]. */
    private suspend fun send(builder: Request.Builder, apiKey: String, userId: String): Snapshot =
        decode(sendText(builder, apiKey, userId))

    /** Execute a request and classify the outcome. Returns the raw success body;
     *  [send] decodes it, others parse their own bodies. */
    private suspend fun sendText(builder: Request.Builder, apiKey: String, userId: String): String =
        withContext(Dispatchers.IO) {
            // This check runs before the request is built or sent, so disabling makes no network
            // call at all.
            if (!enabled) throw Failure.Unavailable
            val request = builder
                .header("Authorization", "Bearer $apiKey")
                .header("Accept", "application/json")
                .header("X-Bradania-Client", clientHeader)
                .header("X-Bradania-Backend", BradaniaEdition.current.serverName)
                .header("X-Bradania-User", userId)
                .header("User-Agent", ZoteroConfig.BRADANIA_USER_AGENT)
                .build()
            // Only IOException becomes Unavailable; any other exception thrown by the call
            // propagates unchanged.
            val response = try {
                http.newCall(request).execute()
            } catch (e: IOException) {
                throw Failure.Unavailable
            }
            response.use {
                // The body is read before the status is checked so error responses can still be
                // parsed for `error.code`, and `use` closes the response on every branch,
                // including the throwing ones.
                val bodyText = it.body.string()
                // Only 200 counts as success. Any other status outside 400..499, such as 5xx, is
                // reported as Unavailable rather than as a rejection.
                when (it.code) {
                    200 -> bodyText
                    // A 401 is split by error code. Only `share_target_token_invalid` means the
                    // target account's token in a share request was refused; every other 401 means
                    // the caller's own key was.
                    401 -> throw if (errorCode(bodyText) == "share_target_token_invalid") {
                        Failure.ShareTargetUnauthorized
                    } else {
                        Failure.Unauthorized
                    }
                    in 400..499 -> throw Failure.Rejected(errorCode(bodyText) ?: "http_${it.code}", it.code, errorReason(bodyText))
                    else -> throw Failure.Unavailable
                }
            }
        }

    /**
     * Returns null for a non-JSON body, a missing `error` object, or an empty code, so callers can
     * fall back.
     */
    private fun errorCode(text: String): String? = runCatching {
        JSONObject(text).optJSONObject("error")?.optString("code")?.takeIf { it.isNotEmpty() }
    }.getOrNull()

    /** Optional `error.reason` sub-code of an error body. */
    private fun errorReason(text: String): String? = runCatching {
        JSONObject(text).optJSONObject("error")?.optString("reason")?.takeIf { it.isNotEmpty() }
    }.getOrNull()

    sealed class Failure : Exception() {
        object Malformed : Failure()     // body is not JSON or lacks required fields
        /** Network failure, non-4xx error status, or [enabled] = false. */
        object Unavailable : Failure()
        object Unauthorized : Failure()  // 401
        object ShareTargetUnauthorized : Failure()
        /** Server rejected the request (4xx). Carries its code, HTTP status and
         *  optional sub-reason. */
        data class Rejected(val code: String, val status: Int, val reason: String? = null) : Failure()
    }

    /** Entitlement state as reported by the server. */
    data class Snapshot(
        val userId: String,
        val serverTimeMillis: Long,
        val proOwned: Boolean,
        val proSource: String?,
        val trialStartedAtMillis: Long?,
        val cacheTtlSeconds: Long,
        val offlineGraceSeconds: Long,
        val studentPurchase: StudentPurchase? = null,
    )

    /** The Student Pro purchase record, as reported by the server. */
    data class StudentPurchase(
        val productId: String,
        val purchasedAtMillis: Long?,
        val store: String?,
        val revoked: Boolean,
    ) {
        companion object {
            fun decode(o: JSONObject?): StudentPurchase? {
                if (o == null) return null
                // A record without `productId` is dropped entirely, so a present but empty
                // `studentPurchase` object decodes to null.
                val productId = o.optString("productId").takeIf { it.isNotEmpty() } ?: return null
                // An unparseable or missing `purchasedAt` becomes null without failing the record.
                val purchasedAt = parseDate(o.optString("purchasedAt"))
                val store = o.optString("store").takeIf { it.isNotEmpty() }
                val revoked = o.optBoolean("revoked", false)
                return StudentPurchase(
                    productId = productId,
                    purchasedAtMillis = purchasedAt,
                    store = store,
                    revoked = revoked,
                )
            }
        }
    }
}
