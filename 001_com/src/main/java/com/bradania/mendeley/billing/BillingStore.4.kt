package com.bradania.mendeley.billing

import android.util.Log
import com.bradania.mendeley.mendeley.AccountStore
import com.bradania.mendeley.observability.Analytics

object BillingStore {

    internal var client: DesktopEntitlementClient = DesktopEntitlementClient()

    // Rate-limits the email account ↔ library account carry.
    private val carries = com.bradania.mendeley.billing.EmailAccountCarry.Ledger()

    private val carrying = kotlinx.coroutines.sync.Mutex()

    // ── network ──────────────────────────────────────────────────────────────

    /**
     * Queries the entitlement server for every given account, adopts each answer,
     * then carries between the email and library accounts. Returns how many
     * accounts answered.
     */
    private suspend fun syncAccounts(
        accounts: List<String> = signedInAccounts(),
        force: Boolean = false,
    ): Int {
        // Prunes against all signed-in accounts, not just the ones queried, so a partial sync
        // still drops entries for signed-out accounts.
        EntitlementServerCache.shared.prune(signedInAccounts())
        var answered = 0
        for (id in accounts) {
            try {
                val answer = withToken(id) { token -> client.query(token) }
                adoptAnswer(id, answer)
                answered++
            } catch (e: Throwable) {
                Log.w("BradaniaBilling", "sync[${id.take(8)}] ${e::class.simpleName}")
                // One failing account does not stop the loop; it is not counted in the returned
                // total.
                turnedAway(id, e)
            }
        }
        // Carry between the email and library accounts, then adopt the resolved entitlements.
        carryBetweenEmailAndLibrary(force = force)
        adopt(resolve())
        return answered
    }

    // ── email account ↔ library account purchase carrying ─────────────────────

    /**
     * Carry a shared purchase and any trial claims between the signed-in email
     * account and the active library account.
     */
    private suspend fun carryBetweenEmailAndLibrary(
        force: Boolean,
        now: Long = System.currentTimeMillis(),
    ) {
        // Only when the active library account has tokens and differs from the email account.
        val email = com.bradania.mendeley.billing.BradaniaAccount.session ?: return
        val libraryId = AccountStore.activeId ?: return
        if (AccountStore.tokens(libraryId) == null || libraryId == email.userId) return

        val current = EntitlementServerCache.shared
        val mine = current.entry(email.userId) ?: return
        var theirs = current.entry(libraryId) ?: return
        // Checked before taking the lock, so a rate-limited call never contends for the mutex;
        // force is passed through for the ledger to weigh.
        if (!carries.mayCarry(force, now)) return
        // tryLock rather than lock: a second sync arriving mid-carry skips the carry instead of
        // queueing, and every early return before this point leaves the mutex untouched, so only
        // the finally below may unlock it.
        if (!carrying.tryLock()) return

        try {
            val origin = "${email.userId}+$libraryId"
            if (com.bradania.mendeley.billing.EmailAccountCarry.sharesPurchase(mine, theirs)) {
                val carried = carry(
                    Analytics.EmailCarried.PURCHASE, origin, libraryId, email, now,
                ) { carryPurchase(email, libraryId) }
                // Stop if the email session is no longer here.
                if (com.bradania.mendeley.billing.EmailSignIn.isSessionHere(email.token)) {
                    // Re-read only after a successful purchase carry, so the trial claims below
                    // are computed from the library account's updated entry; on a missing entry
                    // the old one is kept.
                    if (carried) theirs = current.entry(libraryId) ?: theirs
                } else return
            }
            // Carry each trial claim to its account.
            for (claim in com.bradania.mendeley.billing.EmailAccountCarry.trialClaims(
                email.userId, mine, libraryId, theirs,
            )) {
                carry(
                    Analytics.EmailCarried.TRIAL, origin, claim.accountId,
                    email.takeIf { claim.accountId == it.userId }, now,
                ) { carryTrial(claim) }
            }
        } finally {
            carrying.unlock()
        }
    }
}
