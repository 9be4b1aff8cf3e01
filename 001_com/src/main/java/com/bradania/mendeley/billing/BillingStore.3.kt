package com.bradania.mendeley.billing

import android.content.SharedPreferences
import android.util.Log
import com.bradania.mendeley.observability.Analytics
import kotlinx.coroutines.sync.Mutex

object BillingStore {

    private const val TAG = "BradaniaBilling"

    /** Which thing went wrong, for a paywall or the pane to read back; the store holds no copy. */
    enum class Problem {
        NEEDS_SIGN_IN, OFFLINE, TRIAL_FAILED, CHECKOUT_UNAVAILABLE, ALREADY_OWNED, BROWSER, NOT_CONFIRMED
    }

    /** The result of an attempt to restore a purchase. */
    enum class RestoreOutcome { RESTORED, NOTHING_TO_RESTORE, NEEDS_SIGN_IN, OFFLINE }

    // The checkout last opened: account id and the time it was opened.
    internal var openedCheckout: Pair<String, Long>? = null

    private var expiryWallMayRise: () -> Boolean = { true }

    private lateinit var prefs: SharedPreferences

    private lateinit var licenses: LicenseVault

    internal lateinit var deferred: DeferredPurchaseLedger

    // Keeps stale syncs from overlapping.
    private val staleSync = Mutex()

    // Last sync attempt per account id, in epoch millis.
    private val lastAttemptAt = HashMap<String, Long>()

    /**
     * A cheap re-read of the sign-in state with no network. Once an account is signed in, the
     * sign-in problem and restore outcome are cleared, and the resolved entitlements are adopted.
     */
    fun refreshLocal() {
        if (signedInAccounts().isNotEmpty()) {
            if (problem == Problem.NEEDS_SIGN_IN) problem = null
            if (restoreOutcome == RestoreOutcome.NEEDS_SIGN_IN) restoreOutcome = null
        }
        adopt(resolve())
    }

    /**
     * An email account came in: re-read locally and sync. Starts the trial only when the
     * sign-in came from a trial tap and a trial is still available.
     */
    suspend fun emailAccountSignedIn(from: Analytics.EmailSignInOrigin) {
        refreshLocal()
        sync()
        // The sync runs first so the trial check reads fresh entitlements.
        if (from != Analytics.EmailSignInOrigin.TRIAL) return
        if (entitlements.state != Entitlements.State.TrialAvailable) return
        startTrial()
    }

    /** An email account left: drop what it held. */
    fun emailAccountLeft(userId: String) = forget(userId)

    /** Drop one account's license and purchase marker, cache entry and shares, and fold. */
    fun forget(accountId: String) {
        licenses.drop(accountId, true)
        shares = shares - accountId
        val cache = EntitlementServerCache.shared
        // Pruning to every other id removes only this account's cache entry.
        cache.prune(cache.accountIds() - accountId)
        syncFamilyFolder()
        adopt(resolve())
    }

    /** Adopt a fresh read; a trial that expires while the app is open puts up the wall. */
    internal fun adopt(next: Entitlements) {
        val previous = entitlements.state
        entitlements = next
        Analytics.proResolved(next.ownsPro)
        // Only a change from active to expired within this run counts as expiring while open.
        if (previous is Entitlements.State.TrialActive && next.state == Entitlements.State.TrialExpired) {
            // Record the trial the wall was shown for, so it is not raised for it again.
            Log.d(TAG, "trial expired while open")
            Analytics.trialExpired(Analytics.TrialExpirySeen.OPEN)
            next.trialStartedAt?.let {
                // adopt can run before prefs is set; the wall still shows but is not recorded
                // then.
                if (::prefs.isInitialized) {
                    prefs.edit().putLong("expiryWall.shownFor", it).apply()
                }
            }
            Paywall.present(PaywallContext.TRIAL_EXPIRED, Analytics.PaywallGate.TRIAL_EXPIRED)
        }
    }

    /** Sync all accounts, then maybe put up the end-of-trial wall. The read counts as settled
     *  when some account answered or no account is signed in. */
    suspend fun sync() {
        val answered = syncAccounts(force = true)
        // With no accounts signed in there is nothing to answer, so the local read alone counts as
        // settled.
        raiseExpiryWallOnce(answered > 0 || signedInAccounts().isEmpty())
    }

    internal fun forgetExpiryWallForTests() {
        prefs.edit().remove("expiryWall.shownFor").apply()
    }

    private fun raiseExpiryWallOnce(settled: Boolean) {
        // No wall while another paywall is showing, or while the gate says it may not rise.
        if (!expiryWallMayRise() || Paywall.context != null) return
        val start = entitlements.trialStartedAt ?: return
        // The stored zero means nothing was recorded yet and is passed as null.
        if (!TrialEndNotice.raisesExpiryWall(
                entitlements, prefs.getLong("expiryWall.shownFor", 0L).takeIf { it != 0L }, settled
            )
        ) return
        // Storing the trial start marks this trial's wall as shown, so later syncs do not raise it
        // again.
        prefs.edit().putLong("expiryWall.shownFor", start).apply()
        Log.d(TAG, "trial found expired: the wall, once")
        Analytics.trialExpired(Analytics.TrialExpirySeen.LATER)
        Paywall.present(PaywallContext.TRIAL_EXPIRED, Analytics.PaywallGate.TRIAL_EXPIRED)
    }

    /** Sync only the accounts that are due, plus the account of a recently opened checkout.
     *  One at a time: a call made while another runs returns at once. When nothing is due,
     *  carry between email and Library identities and fold the local read. */
    suspend fun syncIfStale(now: Long = System.currentTimeMillis()) {
        // tryLock rather than lock: an overlapping caller skips this round instead of queueing a
        // second identical sync.
        if (!staleSync.tryLock()) return
        try {
        val cache = EntitlementServerCache.shared
        val due = (EntitlementCachePolicy.accountsDue(
            signedInAccounts(), { account -> cache.fetchedAt(account) }, lastAttemptAt, now
        ) + listOfNotNull(checkoutToAskAbout(now))).distinct()
        if (due.isEmpty()) {
            carryBetweenEmailAndLibrary(force = false, now = now)
            adopt(resolve())
        } else {
            // Stamp attempts before syncing, so a slow or failing sync still counts toward the due
            // check and is not retried on every call.
            for (id in due) lastAttemptAt[id] = now
            syncAccounts(due)
        }
        } finally { staleSync.unlock() }
    }

    /**
     * The account of a checkout opened within the last day, if it is still deferred and signed
     * in and was not attempted in the last 30 seconds. Otherwise the checkout is forgotten.
     */
    private fun checkoutToAskAbout(now: Long): String? {
        val (id, at) = openedCheckout ?: return null
        val age = now - at
        // A checkout stays worth asking about for one day: 86,400,000 ms is 24 hours; a negative
        // age, from a clock moved back, also drops it.
        val live = age in 0 until 86_400_000L
        if (!live || id !in deferred.entries() || id !in signedInAccounts()) {
            openedCheckout = null
            return null
        }
        // Skip an account attempted under 30 seconds ago, so a burst of stale checks after
        // returning from the browser asks once; the checkout itself is kept for a later call.
        return id.takeUnless { lastAttemptAt[it]?.let { last -> now - last < 30_000 } == true }
    }
}
