/*
 * Runs the family-plan exchanges for BillingStore. check and enter get a token through
 * BillingStore.withToken and ask familyServer whether the plan applies. They pass the answer to
 * the upgrade gate before deciding what to keep in [codes]. issue only forwards to the caller's
 * request.
 */
package com.bradania.mendeley.billing

import android.util.Log
import com.bradania.mendeley.family.FamilyCode
import com.bradania.mendeley.family.FamilyCodeStore
import com.bradania.mendeley.family.FamilyPrice
import com.bradania.mendeley.family.FamilyProofs
import com.bradania.mendeley.family.FamilyServer
import java.util.concurrent.CancellationException

/**
 * The family steps of [BillingStore]: the server check, redeeming an entered code and issuing a
 * code. Each answer feeds the upgrade gate; an accepted code is kept in [codes].
 */
internal class FamilyCodeFlow(
    private val codes: FamilyCodeStore,
    private val upgrade: StudentUpgradeEligibility,
    private val tag: String,
) {
    /** Checks the family plan as [bearerId]; a failed check leaves the gate as it was. */
    suspend fun check(bearerId: String, code: String?, proofs: () -> FamilyProofs) {
        try {
            // proofs is evaluated inside the token block, so it is built only when that block
            // runs.
            val answer = BillingStore.withToken(bearerId) { token -> BillingStore.familyServer.check(token, proofs()) }
            // The gate hears the answer first. A non-eligible answer then drops the stored code,
            // but only when a code was passed in.
            upgrade.noteFamilyAnswer(answer)
            // A stored code the server no longer accepts is dropped.
            if (!answer.eligible && code != null) codes.forget()
        } catch (e: CancellationException) {
            // Cancellation is rethrown ahead of the general handler so the coroutine still stops.
            // Other failures are only logged, by exception class.
            throw e
        } catch (e: Exception) {
            Log.w(tag, "family check ${e::class.simpleName}")
        }
    }

    /** Redeems [raw] for the payer; an accepted code is stored. */
    suspend fun enter(
        raw: String,
        payerId: () -> String?,
        proofs: (bearerId: String, code: String) -> FamilyProofs,
    ): FamilyPrice.CodeOutcome {
        // Normalizing comes first, so a malformed code is INVALID without sign-in or a request.
        val code = FamilyCode.normalize(raw) ?: return FamilyPrice.CodeOutcome.INVALID
        val bearerId = payerId() ?: return FamilyPrice.CodeOutcome.NEEDS_SIGN_IN
        return try {
            val answer = BillingStore.withToken(bearerId) { token ->
                BillingStore.familyServer.check(token, proofs(bearerId, code))
            }
            upgrade.noteFamilyAnswer(answer)
            if (answer.eligible) {
                // Only an accepted code is stored; a rejected one leaves the stored code
                // untouched.
                codes.store(code)
                FamilyPrice.CodeOutcome.ACCEPTED
            } else {
                FamilyPrice.CodeOutcome.REJECTED
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: EntitlementServer.Failure.Unauthorized) {
            // Failures map in catch order: Unauthorized to NEEDS_SIGN_IN, Rejected to REJECTED,
            // and anything else to OFFLINE after logging.
            FamilyPrice.CodeOutcome.NEEDS_SIGN_IN
        } catch (e: EntitlementServer.Failure.Rejected) {
            FamilyPrice.CodeOutcome.REJECTED
        } catch (e: Exception) {
            Log.w(tag, "family code ${e::class.simpleName}")
            FamilyPrice.CodeOutcome.OFFLINE
        }
    }

    /** Issues a code as [issuer]; null without an issuer or when none came back. */
    suspend fun issue(
        issuer: String?,
        ask: suspend (String) -> FamilyServer.IssuedCode?,
    ): FamilyServer.IssuedCode? {
        // With no issuer, ask is never called.
        val id = issuer ?: return null
        return ask(id)
    }
}
