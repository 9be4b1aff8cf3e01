package com.bradania.mendeley.billing

import android.util.Log
import com.bradania.mendeley.family.FamilyCodeStore
import com.bradania.mendeley.family.FamilyProofs
import com.bradania.mendeley.observability.Analytics
import java.util.concurrent.CancellationException
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

object BillingStore {
    private const val PADDLE = "paddle"

    enum class Busy { STARTING_TRIAL, OPENING_CHECKOUT, AWAITING_PURCHASE, RESTORING, SHARING }

    enum class Problem {
        NEEDS_SIGN_IN, OFFLINE, TRIAL_FAILED, CHECKOUT_UNAVAILABLE,
        ALREADY_OWNED, BROWSER, NOT_CONFIRMED
    }

    // ——— Desktop licenses ———
    private lateinit var licenses: LicenseVault

    // ——— Deferred purchases ———
    internal lateinit var deferred: DeferredPurchaseLedger

    // ——— Carried purchases ———
    // Refusals are remembered per carry kind, pair and account, so a refused carry is not asked again.
    private val carries: EmailAccountCarry.Ledger = EmailAccountCarry.Ledger()

    // ——— Student upgrade ———
    private val upgrade: StudentUpgradeEligibility = StudentUpgradeEligibility()

    // ——— Family claim codes ———
    private val familyCodes: FamilyCodeStore = FamilyCodeStore()

    private suspend fun carry(
        what: Analytics.EmailCarried,
        pair: String,
        accountId: String,
        asked: BradaniaAccount.Session?,
        now: Long,
        request: suspend () -> DesktopEntitlementClient.Answer,
    ): Boolean {
        // A carry refused earlier for the same kind, pair and account returns false without
        // calling request.
        if (carries.wasRefused(what, pair, accountId)) return false
        return try {
            adoptAnswer(accountId, request())
            carries.carried()
            Analytics.emailAccountCarried(what)
            true
        } catch (e: CancellationException) {
            // Cancellation is rethrown before the general Exception catch so a cancelled carry is
            // never logged as failed, refused or used to end the session.
            throw e
        } catch (e: EntitlementServer.Failure.Rejected) {
            // The server refused this carry: remember it so it is not asked again.
            Log.w("BradaniaBilling", "carry ${what.wire} rejected ${e.status} ${e.code}")
            carries.refused(what, pair, accountId)
            false
        } catch (e: Exception) {
            // No answer; this is not a refusal.
            Log.w("BradaniaBilling", "carry ${what.wire} ${e::class.simpleName}")
            carries.failed(now)
            // Only a session that is still the current one may be ended here.
            if (asked != null && EmailSignIn.isSessionHere(asked.token)) {
                turnedAway(asked.userId, e)
            }
            false
        }
    }

    /** Clears the carry ledger; for tests. */
    internal fun forgetCarriesForTests() {
        carries.forget()
    }

    /**
     * Ends the e-mail session when the server rejected [accountId]'s credential and that
     * account still holds the sign-in. Clears the sign-in and everything held for the account.
     *
     * Returns whether the session was ended.
     */
    private fun turnedAway(accountId: String, failure: Throwable): Boolean {
        // Only an Unauthorized failure for the account that still holds the sign-in ends the
        // session; other failures or another account return false.
        if (failure is EntitlementServer.Failure.Unauthorized && accountId == BradaniaAccount.userId) {
            Log.d("BradaniaBilling", "the e-mail session is over")
            BradaniaAccount.clear()
            forget(accountId)
            return true
        }
        return false
    }

    /**
     * Stores a server answer for [accountId]: the entitlement snapshot, a completed Paddle
     * purchase, the share, the server time and the desktop license.
     */
    internal fun adoptAnswer(accountId: String, answer: DesktopEntitlementClient.Answer) {
        val before = EntitlementServerCache.shared.entry(accountId)
        // Revocation is reported only on a change from owned to not owned, using the store
        // recorded on the cached entry before it is overwritten, and falling back to
        // Analytics.store when that source maps to none.
        before?.takeIf { it.proOwned && !answer.snapshot.proOwned }?.let {
            val store = Analytics.storeOfProSource(it.proSource) ?: Analytics.store
            Analytics.proRevokedBy(store)
        }
        EntitlementServerCache.shared.store(answer.snapshot, accountId)
        if (answer.snapshot.proOwned && answer.snapshot.proSource == PADDLE) {
            // The purchase is reported only when a deferred Paddle purchase for this account is
            // claimed, so repeated answers with Pro owned do not count it twice.
            if (deferred.claim(accountId)) {
                Analytics.purchaseCompleted(Analytics.Store.PADDLE, entitlements.trialStartedAt)
                if (upgrade.claimPending()) {
                    Analytics.upgradePurchased(upgrade.source)
                    // Family codes are forgotten only when a pending student upgrade turns into a
                    // purchase.
                    familyCodes.forget()
                }
            }
        }
        upgrade.refresh()
        // A share is kept only while Pro is owned through Paddle; any other answer removes this
        // account's entry from shares.
        val share = answer.share?.takeIf { answer.snapshot.proOwned && answer.snapshot.proSource == PADDLE }
        shares = if (share == null) shares - accountId else shares + (accountId to share)
        TrialClock.observe(answer.snapshot.serverTimeMillis)
        // The desktop license is dropped when Pro is not owned and stored when one is sent.
        val signed = answer.license
        // When Pro is owned but no license is sent, the stored license is left as it is.
        when {
            !answer.snapshot.proOwned -> licenses.drop(accountId)
            signed != null -> licenses.store(accountId, signed)
        }
        syncFamilyFolder()
    }

    suspend fun startTrial() {
        // The last problem is cleared first so a stale problem is not shown while this attempt
        // runs.
        problem = null
        // Without a payer the trial stops here, before busy is set.
        val id = payerId() ?: run {
            problem = Problem.NEEDS_SIGN_IN
            Analytics.purchaseFailed("trial", Analytics.FailureReason.UNSIGNED, gate = Paywall.gate)
            Analytics.trialSheetResult(Analytics.TrialSheetResult.NEEDS_SIGN_IN)
            return
        }
        setBusy(Busy.STARTING_TRIAL)
        try {
            // The trial request runs to completion even if the caller is cancelled.
            withContext(NonCancellable) {
                adoptAnswer(id, DesktopEntitlementClient.startTrial(id))
            }
            Analytics.trialStarted()
            Analytics.trialSheetResult(Analytics.TrialSheetResult.STARTED)
        } catch (e: EntitlementServer.Failure.Rejected) {
            problem = Problem.TRIAL_FAILED
            Analytics.purchaseFailed("trial", Analytics.FailureReason.UNKNOWN, gate = Paywall.gate)
            Analytics.trialSheetResult(Analytics.TrialSheetResult.FAILED)
        } catch (e: Exception) {
            // Any failure other than a rejection is shown as OFFLINE unless it ended the session,
            // which asks the user to sign in again.
            problem = if (turnedAway(id, e)) Problem.NEEDS_SIGN_IN else Problem.OFFLINE
            Analytics.purchaseFailed("trial", Analytics.classify(e), gate = Paywall.gate)
            Analytics.trialSheetResult(
                if (problem == Problem.NEEDS_SIGN_IN) Analytics.TrialSheetResult.NEEDS_SIGN_IN
                else Analytics.TrialSheetResult.FAILED
            )
        } finally {
            // Busy is cleared on every path, including failures.
            setBusy(null)
        }
    }

    suspend fun buy() {
        problem = null
        openCheckout(payerId(), "checkout") { id: String ->
            DesktopEntitlementClient.checkout(id)
        }
    }

    suspend fun buyUpgrade() {
        problem = null
        val accountId = payerId()
        val family: FamilyProofs? = accountId?.let { familyProofs(it) }
        // An account whose upgrade was refused gets no checkout.
        openCheckout(
            accountId?.takeIf { !upgrade.wasRefused(it) },
            "upgrade checkout",
            { upgrade.noteCheckoutOpened() },
            { id, _ -> upgrade.refused(id) },
        ) { id: String ->
            DesktopEntitlementClient.upgradeCheckout(id, family)
        }
    }
}
