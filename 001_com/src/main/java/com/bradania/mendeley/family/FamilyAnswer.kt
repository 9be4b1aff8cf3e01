package com.bradania.mendeley.family

import com.bradania.mendeley.billing.EntitlementServer
import org.json.JSONObject

/**
 * The family server's answer: `{eligible, proof?, sourceEdition?, reason?}`.
 */
data class FamilyAnswer(
    val eligible: Boolean,
    val proof: String? = null,
    val sourceEdition: String? = null,
    val reason: String? = null,
) {
    companion object {
        /**
         * @throws EntitlementServer.Failure.Malformed when the body is not a JSON object or
         * lacks the required `eligible` field. Empty optional fields decode to null.
         */
        fun decode(text: String): FamilyAnswer {
            // JSONObject throws on a body that is not an object; runCatching turns that into null
            // so every parse failure surfaces as the same Malformed failure.
            val obj = runCatching { JSONObject(text) }.getOrNull()
                ?: throw EntitlementServer.Failure.Malformed
            if (!obj.has("eligible")) throw EntitlementServer.Failure.Malformed
            return FamilyAnswer(
                eligible = obj.optBoolean("eligible", false),
                proof = obj.optString("proof").ifEmpty { null },
                sourceEdition = obj.optString("sourceEdition").ifEmpty { null },
                reason = obj.optString("reason").ifEmpty { null },
            )
        }
    }
}
