/*
 * Reads and changes a user's Pro and trial entitlement over HTTP. Each public call builds an
 * OkHttp request and hands it to sendText. sendText adds the bearer and client headers, runs the
 * call blocking on the IO dispatcher, and turns IO errors and non-2xx statuses into Failure
 * subtypes. send then parses the returned text into a Snapshot through decode. checkoutUrl skips
 * decode and reads a single string field from the raw text.
 */
package com.bradania.mendeley.billing

import com.bradania.mendeley.mendeley.MendeleyConfig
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
 * Client for the entitlement server API. GET reads the snapshot;
 * POST /claim claims Google Pro or starts the free trial. Failures
 * surface as [Failure].
 */
class EntitlementServer(
    private val baseUrl: String = DEFAULT_BASE_URL,
    private val http: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .build(),
) {
    /**
     * Content type for every POST body built in this class.
     */
    private val JSON = "application/json; charset=utf-8".toMediaType()

    /**
     * Built only by decode; times are epoch milliseconds, and the two cache fields fall back to
     * defaults when the server omits them.
     */
    data class Snapshot(
        val userId: String,
        val serverTimeMillis: Long,
        val proOwned: Boolean,
        val proSource: String?,
        val trialStartedAtMillis: Long?,
        val cacheTtlSeconds: Long,
        val offlineGraceSeconds: Long,
    )

    /**
     * Subclasses Exception so sendText, decode and checkoutUrl can throw it, and callers can
     * branch on the subtype.
     */
    sealed class Failure : Exception() {
        // Thrown for any 401, and for a 403 whose error code is not invalid_mendeley_token.
        object Unauthorized : Failure()
        // Thrown only for a 403 whose error code is invalid_mendeley_token.
        object ShareTargetUnauthorized : Failure()

        /**
         * The server refused the request. [code] is its stable `error.code`;
         * [status] is the HTTP status.
         */
        data class Rejected(val code: String, val status: Int, val reason: String? = null) : Failure()
        // Thrown when the call throws IOException, which includes connect and read timeouts.
        object Unavailable : Failure()
        // Thrown when a success body is not JSON or lacks a required field.
        object Malformed : Failure()
    }

    /**
     * Plain GET on baseUrl itself; the response goes through the same status mapping and decode as
     * the claims.
     */
    suspend fun query(accessToken: String): Snapshot =
        send(Request.Builder().url(baseUrl).get(), accessToken)

    /** Claims a Google Play Pro purchase. */
    suspend fun claimPro(
        packageName: String,
        productId: String,
        purchaseToken: String,
        accessToken: String,
    ): Snapshot {
        // The server's claim endpoint tells a Pro claim from a trial claim by the kind field.
        val body = JSONObject()
            .put("platform", "google")
            .put("kind", "pro")
            .put("packageName", packageName)
            .put("productId", productId)
            .put("purchaseToken", purchaseToken)
        return send(
            Request.Builder()
                .url("$baseUrl/claim")
                .post(body.toString().toRequestBody(JSON)),
            accessToken,
        )
    }

    /**
     * Claims the trial. [startedAtMillis], when given, is sent as the
     * trial's start time.
     */
    suspend fun claimTrial(
        accessToken: String,
        startedAtMillis: Long? = null,
    ): Snapshot {
        val body = JSONObject()
            .put("platform", "google")
            .put("kind", "trial")
        // When null, startedAt is left out of the body. Otherwise Instant.toString gives ISO-8601
        // UTC, so 0 is sent as 1970-01-01T00:00:00Z.
        if (startedAtMillis != null) {
            body.put("startedAt", Instant.ofEpochMilli(startedAtMillis).toString())
        }
        return send(
            Request.Builder()
                .url("$baseUrl/claim")
                .post(body.toString().toRequestBody(JSON)),
            accessToken,
        )
    }

    /** Starts checkout. Returns the checkout URL to open. */
    suspend fun checkoutUrl(accessToken: String): String {
        val request = Request.Builder()
            .url("$baseUrl/checkout")
            .post("""{"product":"pro"}""".toRequestBody(JSON))
        val body = sendText(request, accessToken)
        // The body is not a Snapshot, so decode is not used. A non-JSON body, or a missing or
        // empty checkoutUrl, both become Malformed.
        val json = runCatching { JSONObject(body) }.getOrNull()
            ?: throw Failure.Malformed
        return json.optString("checkoutUrl").ifEmpty { throw Failure.Malformed }
    }

    /**
     * Shares Pro from the current account to the account represented by
     * [targetToken], which is sent as a bearer in the share-target header.
     */
    suspend fun share(accessToken: String, targetToken: String): Snapshot {
        // The target token travels in its own header, so a 403 on this call can blame the target
        // rather than the session.
        val request = Request.Builder()
            .url("$baseUrl/share")
            .post("{}".toRequestBody(JSON))
            .header("X-Bradania-Share-Target", "Bearer $targetToken")
        return send(request, accessToken)
    }

    private suspend fun send(builder: Request.Builder, accessToken: String): Snapshot =
        decode(sendText(builder, accessToken))

    private suspend fun sendText(
        builder: Request.Builder,
        accessToken: String,
    ): String = withContext(Dispatchers.IO) {
        // header() replaces any header of the same name already on the builder.
        val request = builder
            .header("Authorization", "Bearer $accessToken")
            .header("X-Bradania-Client", clientHeader)
            .build()
        // use closes the response once the status and body text have been read.
        val (status, text) = try {
            http.newCall(request).execute().use { response ->
                response.code to response.body.string()
            }
        } catch (e: IOException) {
            throw Failure.Unavailable
        }
        // A 2xx status falls through. A 404 with {"error":{"code":"not_found"}} becomes
        // Rejected("not_found", 404), and a non-JSON 500 becomes Rejected("unknown", 500).
        when (status) {
            401 -> throw Failure.Unauthorized
            // A rejected share target is distinct: the current session stays
            // valid, only the selected target must be reauthenticated.
            403 -> throw if (errorCode(text) == "invalid_mendeley_token") {
                Failure.ShareTargetUnauthorized
            } else {
                Failure.Unauthorized
            }
            // Any other non-2xx carries the server's stable error.code.
            else -> if (status !in 200..299) {
                throw Failure.Rejected(code = errorCode(text) ?: "unknown", status = status)
            }
        }
        // Only 2xx responses reach this point.
        text
    }

    /** The server's stable `error.code`, or null if absent/malformed. */
    private fun errorCode(body: String): String? = runCatching {
        // A body that is not JSON, has no error object, or has an empty code yields null.
        JSONObject(body).optJSONObject("error")?.optString("code")?.ifEmpty { null }
    }.getOrNull()

    companion object {
        /** Default endpoint; overridable through the constructor. */
        val DEFAULT_BASE_URL =
            (System.getProperty("bradania.billing.base") ?: "https://entitlements.example").trimEnd('/') + "/api/entitlement"
        // Getter reads MendeleyConfig on each access.
        val clientHeader: String
            get() = MendeleyConfig.CLIENT_HEADER

        private const val DAY_SECONDS = 86_400L

        // Public in the companion, so a body can be decoded without an instance.
        fun decode(body: String): Snapshot {
            val json = runCatching { JSONObject(body) }.getOrNull()
                ?: throw Failure.Malformed
            // userId and serverTime are the only required fields; a missing or empty value throws
            // Malformed.
            val userId = json.optString("userId").ifEmpty { throw Failure.Malformed }
            val serverTime = parseDate(json.optString("serverTime"))
                ?: throw Failure.Malformed
            // optJSONObject returns null when the key is absent or not an object, so each section
            // may be missing.
            val pro = json.optJSONObject("pro")
            val trial = json.optJSONObject("trial")
            val cache = json.optJSONObject("cache")
            // With no pro object, proOwned is false. With no cache object, the TTL is 86,400
            // seconds and the grace period is 2,592,000 seconds (30 days).
            return Snapshot(
                userId = userId,
                serverTimeMillis = serverTime,
                proOwned = pro?.optBoolean("owned", false) ?: false,
                proSource = pro?.optString("source")?.ifEmpty { null },
                trialStartedAtMillis =
                    trial?.let { parseDate(it.optString("startedAt")) },
                cacheTtlSeconds = cache?.optLong("ttlSeconds", DAY_SECONDS) ?: DAY_SECONDS,
                offlineGraceSeconds =
                    cache?.optLong("offlineGraceSeconds", 30 * DAY_SECONDS)
                        ?: (30 * DAY_SECONDS),
            )
        }

        // Instant.parse accepts only ISO-8601 instants. An empty or unparseable value gives null:
        // for serverTime that becomes Malformed, while a trial start is simply left null.
        private fun parseDate(s: String?): Long? {
            if (s.isNullOrEmpty()) return null
            return try { Instant.parse(s).toEpochMilli() } catch (e: DateTimeParseException) { null }
        }
    }

    /** The Student Pro purchase record, as reported by the server. */
    data class StudentPurchase(
        val productId: String,
        val purchasedAtMillis: Long?,
        val store: String?,
        val revoked: Boolean,
    )
}
