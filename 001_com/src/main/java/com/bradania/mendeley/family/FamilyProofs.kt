package com.bradania.mendeley.family

import okhttp3.Request
import org.json.JSONObject

/**
 * The proof-of-family material to present alongside a check: a second
 * account's bearer, the family proof and/or the family code, each optional.
 *
 * The second account's bearer rides in `X-Bradania-Family-Account`; the proof
 * and the code go into the request body.
 */
data class FamilyProofs(
    /** Bearer for the second account, sent in [HEADER]. */
    val account: String? = null,
    /** The family proof, sent as `familyProof`. */
    val proof: String? = null,
    /** The family code, sent in display form as `familyCode`. */
    val code: String? = null,
) {
    /** True when there is nothing to present. */
    val isEmpty: Boolean get() = account == null && proof == null && code == null

    /** Merges the body fields into a POST check body. */
    fun putInto(body: JSONObject): JSONObject {
        // Absent fields are left out of the body entirely rather than written as null.
        proof?.let { body.put("familyProof", it) }
        // The code is rewritten into display form before sending, so the body never carries the
        // raw input.
        code?.let { body.put("familyCode", FamilyCode.display(it)) }
        return body
    }

    /** Carries the second account's bearer on the request header. */
    fun headerInto(builder: Request.Builder): Request.Builder {
        // header replaces any earlier value of HEADER, so calling this twice leaves one bearer.
        account?.let { builder.header(HEADER, "Bearer $it") }
        return builder
    }

    companion object {
        /** The header carrying the second account's bearer. */
        const val HEADER = "X-Bradania-Family-Account"

        /**
         * Assembles the proofs for a check made as [bearerUserId], with
         * [emailToken] as the signed-in account's bearer.
         *
         * The account bearer is attached only when that account is a known,
         * *different* subject from [bearerUserId]; otherwise it is dropped.
         */
        fun of(
            bearerUserId: String,
            emailUserId: String?,
            emailToken: String?,
            proof: String?,
            code: String?,
        ): FamilyProofs {
            // The account bearer is kept only when both its token and its subject are known and
            // the subject differs from bearerUserId; a same-subject bearer would present the
            // signed-in account as its own family member.
            val account = if (emailToken == null || emailUserId == null || emailUserId == bearerUserId) null else emailToken
            return FamilyProofs(account = account, proof = proof, code = code)
        }
    }
}
