package com.bradania.mendeley.family

import android.util.Log
import com.bradania.mendeley.billing.EntitlementServer
import com.bradania.mendeley.mendeley.MendeleyConfig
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
 * The family-seats client — `POST /api/family/check` for a family check,
 * `POST /api/family/code` to issue a device code.
 *
 * Requests carry the bearer plus the family proofs; failures are reported as
 * [com.bradania.mendeley.billing.EntitlementServer.Failure] values.
 */
class FamilyServer(
    private val baseUrl: String = (System.getProperty("bradania.billing.base") ?: "https://vendor-site.example").trimEnd('/') + "/api/family",
    private val http: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .build(),
    private val enabled: Boolean = true,
) {
    /**
     * The **server** family check, carrying the bearer plus whatever [proofs]
     * this device holds. The proofs' body fields go out in a POST body and the
     * second account's bearer in its header.
     */
    suspend fun check(bearer: String, proofs: FamilyProofs): FamilyAnswer {
        val body = proofs.putInto(JSONObject())
        val builder = Request.Builder().url("$baseUrl/check")
            .post(body.toString().toRequestBody(JSON))
        // The second account's header is added before send sets the shared headers, so both travel
        // on one request.
        return FamilyAnswer.decode(send(proofs.headerInto(builder), bearer))
    }

    /**
     * Issues a device code for the account the bearer names, with its expiry
     * and edition when the server supplies them.
     */
    suspend fun issueCode(bearer: String): IssuedCode {
        val call = Request.Builder().url("$baseUrl/code").post("{}".toRequestBody(JSON))
        // A body that is not a JSON object is reported as Malformed, the same as a missing or
        // unnormalizable code.
        val root = send(call, bearer).let { text -> runCatching { JSONObject(text) }.getOrNull() }
            ?: throw EntitlementServer.Failure.Malformed

        // The code is normalized locally; one that does not normalize is malformed.
        val code = FamilyCode.normalize(root.optString("code")) ?: throw EntitlementServer.Failure.Malformed
        return IssuedCode(
            code = code,
            expiresAtMillis = root.optString("expiresAt").ifEmpty { null }?.let {
                // An expiry that is not an ISO-8601 instant, such as "2h", yields null rather than
                // failing the whole issue.
                runCatching { Instant.parse(it).toEpochMilli() }.getOrNull()
            },
            edition = root.optString("edition").ifEmpty { null },
        )
    }

    data class IssuedCode(val code: String, val expiresAtMillis: Long?, val edition: String?)

    /**
     * Every call runs on the IO dispatcher; when disabled it fails as Unavailable before any
     * request is built.
     */
    private suspend fun send(builder: Request.Builder, bearer: String): String = withContext(Dispatchers.IO) {
        if (!enabled) throw EntitlementServer.Failure.Unavailable
        val request = builder
            .header("Authorization", "Bearer $bearer")
            .header("Accept", "application/json")
            .header("X-Bradania-Client", MendeleyConfig.CLIENT_HEADER)
            .header("User-Agent", MendeleyConfig.BRADANIA_USER_AGENT)
            .build()

        /**
         * Only transport errors map to Unavailable here; HTTP error statuses are sorted below
         * after the body is read.
         */
        val response = try {
            http.newCall(request).execute()
        } catch (_: IOException) {
            throw EntitlementServer.Failure.Unavailable
        }

        response.use {
            // The body is read before the status is examined so a 4xx can report the server's own
            // error code and reason.
            val text = it.body.string()
            when (it.code) {
                200 -> text
                // 401 is matched before the 4xx range, so an expired bearer surfaces as
                // Unauthorized rather than Rejected.
                401 -> throw EntitlementServer.Failure.Unauthorized
                // A 4xx carries its own code and reason in the body; the status
                // is only the fallback for a body without a code.
                in 400..499 -> throw EntitlementServer.Failure.Rejected(
                    code = errorField(text, "code") ?: "http_${it.code}",
                    status = it.code,
                    reason = errorField(text, "reason"),
                )
                else -> throw EntitlementServer.Failure.Unavailable
            }
        }
    }

    /** One named field of the endpoint's `{ "error": { ... } }` body. */
    private fun errorField(body: String, field: String): String? = runCatching {
        // Missing error objects, non-JSON bodies and empty fields all yield null, so callers fall
        // back to the status.
        JSONObject(body).optJSONObject("error")?.optString(field)?.ifEmpty { null }
    }.getOrNull()

    companion object {
        private val JSON = "application/json; charset=utf-8".toMediaType()

        /** The issued code to hand on; a malformed answer is logged as such and yields none. */
        fun issueResult(code: IssuedCode?, malformed: Boolean = false): IssuedCode? {
            if (malformed) Log.w("FamilyServer", "issued code malformed")
            return code
        }
    }
}
