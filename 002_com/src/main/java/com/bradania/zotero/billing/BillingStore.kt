package com.bradania.zotero.billing

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import com.bradania.desktop.auth.browse
import com.bradania.desktop.i18n.Strings
import com.bradania.zotero.observability.Analytics
import com.bradania.zotero.ui.AppPrefs
import com.bradania.zotero.ui.singletonStateOf
import com.bradania.zotero.zotero.AccountStore
import java.awt.Desktop
import java.awt.Toolkit
import java.awt.datatransfer.StringSelection
import java.util.concurrent.CancellationException
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext
import com.bradania.mendeley.billing.DeferredPurchaseLedger
import com.bradania.mendeley.billing.LicenseVault
import com.bradania.mendeley.billing.LicenseVerifier

/**
 * Desktop entitlements. Asks the entitlement server, caches its answers, and derives from the
 * cache, the stored licences and the trial clock what this device may use.
 */
object BillingStore {

    private const val TAG = "BradaniaBilling"
    private const val PREFS = "billing.desktop"
    private const val PADDLE = "paddle"

    // The trial start the "trial ended" wall was last raised for, so a lapse is met once.
    private const val KEY_EXPIRY_WALL_FOR = "expiryWall.shownFor"

    /** How long a checkout opened in this run is watched for its purchase to land. */
    private const val CHECKOUT_WATCH_MILLIS = 86_400_000L

    /** The least time between two asks about the account of that checkout. */
    private const val CHECKOUT_FOCUS_FLOOR_MILLIS = 30_000L

    enum class Busy {
        STARTING_TRIAL,
        OPENING_CHECKOUT,

        /** Browser open, completion unknown. */
        AWAITING_PURCHASE,
        RESTORING,
        SHARING
    }

    enum class Problem {
        NEEDS_SIGN_IN,
        OFFLINE,
        TRIAL_FAILED,
        CHECKOUT_UNAVAILABLE,

        /** Checkout refused as already owned. */
        ALREADY_OWNED,

        /** The checkout page would not open. */
        BROWSER,
        NOT_CONFIRMED
    }

    /** How often and for how long a waiting checkout asks the server. */
    data class PurchasePoll(val intervalMillis: Long = 5_000, val limitMillis: Long = 20 * 60_000L)

    internal var purchasePoll = PurchasePoll()

    /** The account that opened a checkout in this run, and when. */
    internal var openedCheckout: Pair<String, Long>? = null

    internal val DEFAULT_BROWSER: (String) -> Unit = { url -> browse(url) }
    internal var openBrowser: (String) -> Unit = DEFAULT_BROWSER

    internal val DEFAULT_COPY: (String) -> Boolean = { text ->
        runCatching {
            Toolkit.getDefaultToolkit().systemClipboard.setContents(StringSelection(text), null)
        }.isSuccess
    }
    internal var copyText: (String) -> Boolean = DEFAULT_COPY

    internal val DEFAULT_EXPIRY_WALL_MAY_RISE: () -> Boolean = { AppPrefs.onboardingDone }
    internal var expiryWallMayRise: () -> Boolean = DEFAULT_EXPIRY_WALL_MAY_RISE

    val serverBacked: Boolean get() = true

    // Compose state
    var entitlements: Entitlements by singletonStateOf(Entitlements())
        internal set

    var busy: Busy? by singletonStateOf<Busy?>(null)
        private set

    var problem: Problem? by singletonStateOf<Problem?>(null)
        internal set

    fun clearProblem() {
        problem = null
    }

    /** Slot holders per account that owns a Paddle grant, refreshed whenever the server answered
     * that account. */
    var shares: Map<String, DesktopEntitlementClient.Share>
        by singletonStateOf<Map<String, DesktopEntitlementClient.Share>>(emptyMap())
        internal set

    private lateinit var appContext: Context
    private lateinit var prefs: SharedPreferences

    // Wired once `init` runs.

    internal var client = DesktopEntitlementClient()
    private lateinit var licenses: LicenseVault

    internal lateinit var deferred: DeferredPurchaseLedger

    private val staleSync = Mutex()

    /** When `syncIfStale` last asked about each account, for this process only. */
    private val lastAttemptAt = HashMap<String, Long>()

    /** Refusals and failures of carries between the e-mail account and the library account. */
    private val carries = EmailAccountCarry.Ledger()

    /** One carry set in flight at a time. */
    private val carrying = Mutex()

    internal val upgrade = StudentUpgradeEligibility(
        { EntitlementServerCache.shared.studentPurchases() },
        { if (::prefs.isInitialized) prefs else null },
    )

    fun init(context: Context) {
        appContext = context.applicationContext
        prefs = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        licenses = LicenseVault(prefs, LicenseVerifier(
            LicenseVerifier.parseKeys("WrttyGHSDLkdilMm4g3M8gApDkh-TVmVUCWa-uUPjXc:SIUiPYC3BTL20eV8XfkYD0wTRY0eTGQnlIe3hPPaer0")))
        deferred = DeferredPurchaseLedger(prefs)
        TrialClock.init(appContext)
        EntitlementServerCache.init(appContext)
        BradaniaAccount.init(appContext)
        EmailSignIn.locale = { Strings.locale.toLanguageTag() }
        adopt(resolve())
    }

    // Every stored library account plus the e-mail account, if one is signed in.
    private fun identities(): List<String> =
        AccountStore.accounts.map { it.id } + listOfNotNull(BradaniaAccount.userId)

    /** The identities a key is actually stored for. Only these can be queried. */
    private fun signedInAccounts(): List<String> =
        AccountStore.accounts.map { it.id }.filter { AccountStore.tokens(it) != null } +
            listOfNotNull(BradaniaAccount.userId)

    private fun payerId(): String? =
        RightsHolder.payer(AccountStore.activeId?.takeIf { AccountStore.tokens(it) != null }, BradaniaAccount.userId)

    val hasPayer: Boolean get() = payerId() != null

    val analyticsAccount: Analytics.Account
        get() = RightsHolder.analyticsAccount(
            AccountStore.activeId?.let { AccountStore.tokens(it) != null } == true,
            BradaniaAccount.session != null)

    /** Query the CACHE and derive a decision. No network. */
    internal fun resolve(): Entitlements {
        val reading = TrialClock.observe()
        val cache = EntitlementServerCache.shared
        val ids = identities()
        // LICENCE authority: any stored grant that still opens Pro.
        val licence = ids.any { licenses.holdsPro(it) }
        // SERVER authority: any cached answer the cache policy still trusts right now.
        val server = ids.any { cache.entry(it)?.let { e -> EntitlementCachePolicy.proHolds(e, reading.now) } == true }
        return Entitlements(
            cache.merged(reading.now).trialStartedAtMillis ?: TrialClock.trialStartedAt,
            licence || server,
            reading.wasRolledBack,
            reading.now)
    }

    /**
     * The few lines that make entitlement support diagnosable: booleans, counts and the pro
     * sources, never a token or an account id.
     */
    fun reportLines(now: Long = System.currentTimeMillis()): List<String> {
        fun yesNo(value: Boolean) = if (value) "yes" else "no"

        // Before `init` there is nothing to report.
        if (!::licenses.isInitialized) return listOf("not started")
        val cache = EntitlementServerCache.shared
        val ids = identities()
        val entries = ids.mapNotNull { cache.entry(it) }
        val merged = cache.merged(now)
        val sources = entries.filter { it.proOwned }.mapNotNull { it.proSource }.distinct().sorted()

        val state = entitlements.state
        // A TrialActive state is shown whole, and any other state only by its class name.
        val shownState = (state as? Entitlements.State.TrialActive) ?: state::class.simpleName
        val openedCheckout = openedCheckout?.let { (customer, opened) ->
            "opened ${(now - opened) / 60_000} min ago, " +
                if (deferred.entries().contains(customer)) "not seen to land" else "landed"
        }

        return buildList {
            add("server backed: ${yesNo(serverBacked)}")
            add("state: $shownState")
            add("accounts: ${ids.size} \u00B7 signed in ${signedInAccounts().size} \u00B7 answered ${entries.size}")
            add("licence: pro ${yesNo(ids.any { licenses.holdsPro(it) })}")
            add("server: pro ${yesNo(merged.ownsPro)}" +
                (if (sources.isEmpty()) "" else " (${sources.joinToString()})") +
                " \u00B7 trial ${yesNo(merged.trialStartedAtMillis != null)}")
            add("checkout this run: ${openedCheckout ?: "none"}")
            add("waiting: ${busy?.name?.lowercase() ?: "no"} \u00B7 problem ${problem?.name?.lowercase() ?: "none"}")
            add("device: trial ${yesNo(TrialClock.trialStartedAt != null)}")
        }
    }

    /** Re-evaluate from the cache. Does NOT hit the server. */
    fun refreshLocal() {
        // A signed-in account clears a leftover "needs sign-in".
        if (signedInAccounts().isNotEmpty()) {
            // Only the sign-in problems are cleared. Other problems stay until the next action
            // resets them.
            if (problem == Problem.NEEDS_SIGN_IN) problem = null
            if (restoreOutcome == RestoreOutcome.NEEDS_SIGN_IN) restoreOutcome = null
        }
        adopt(resolve())
    }

    /**
     * The e-mail account finished signing in. Ask the server at once and, when the trial sheet
     * produced the sign-in and a trial is still available, start that trial.
     */
    suspend fun emailAccountSignedIn(from: Analytics.EmailSignInOrigin) {
        refreshLocal()
        sync()
        if (from != Analytics.EmailSignInOrigin.TRIAL) return
        if (entitlements.state == Entitlements.State.TrialAvailable) startTrial()
    }

    /** The account left: its cached answer is dropped now. */
    fun emailAccountLeft(userId: String) {
        forget(userId)
    }

    /** Forget everything this device knows about an account. */
    fun forget(accountId: String) {
        licenses.drop(accountId, true)
        shares = shares - accountId
        restoreOutcome = null
        val cache = EntitlementServerCache.shared
        cache.prune(cache.accountIds() - accountId)
        adopt(resolve())
    }

    internal fun adopt(next: Entitlements) {
        val was = entitlements.state
        entitlements = next
        Analytics.proResolved(next.ownsPro)
        // The trial lapsed while the app was open: record the wall as shown for this trial, then
        // raise it.
        if (was is Entitlements.State.TrialActive && next.state == Entitlements.State.TrialExpired) {
            Log.d(TAG, "trial expired while open")
            Analytics.trialExpired(Analytics.TrialExpirySeen.OPEN)
            // The wall is recorded here too, so raiseExpiryWallOnce does not raise it a second
            // time for the same trial. The write is skipped before init.
            next.trialStartedAt?.let {
                if (::prefs.isInitialized) prefs.edit().putLong(KEY_EXPIRY_WALL_FOR, it).apply()
            }
            Paywall.present(PaywallContext.TRIAL_EXPIRED, Analytics.PaywallGate.TRIAL_EXPIRED)
        }
    }

    /** UI-triggered sync. Explicit, so it always asks. */
    suspend fun sync() {
        val answered = syncAccounts(force = true)
        // The wall is settled once some account answered, or when there is no account to ask.
        raiseExpiryWallOnce(answered > 0 || signedInAccounts().isEmpty())
    }

    internal fun forgetExpiryWallForTests() {
        prefs.edit().remove(KEY_EXPIRY_WALL_FOR).apply()
    }

    /** Raises the trial-ended wall if this trial has not been shown one yet. */
    private fun raiseExpiryWallOnce(settled: Boolean) {
        if (!expiryWallMayRise()) return
        // At most one card at a time.
        if (Paywall.context != null) return

        val started = entitlements.trialStartedAt ?: return
        // Reading prefs here requires init to have run.
        val shownFor = prefs.getLong(KEY_EXPIRY_WALL_FOR, 0L).takeIf { it != 0L }
        if (!TrialEndNotice.raisesExpiryWall(entitlements, shownFor, settled)) return

        // The trial start is recorded before the wall is raised, so later syncs skip it for this
        // same trial. A new trial start raises it again.
        prefs.edit().putLong(KEY_EXPIRY_WALL_FOR, started).apply()
        Log.d(TAG, "trial found expired: the wall, once")
        Analytics.trialExpired(Analytics.TrialExpirySeen.LATER)
        Paywall.present(PaywallContext.TRIAL_EXPIRED, Analytics.PaywallGate.TRIAL_EXPIRED)
    }

    /**
     * Background re-verification: asks only about the accounts the cache policy finds due, plus
     * the account of a checkout still waiting to land.
     */
    suspend fun syncIfStale(now: Long = System.currentTimeMillis()) {
        // One stale sync at a time; a second caller just leaves.
        if (!staleSync.tryLock()) return
        try {
            val cache = EntitlementServerCache.shared
            val due = (EntitlementCachePolicy.accountsDue(signedInAccounts(), cache::entry, lastAttemptAt, now)
                    + listOfNotNull(checkoutToAskAbout(now))).distinct()
            if (due.isEmpty()) {
                carryBetweenEmailAndLibrary(false, now)
                adopt(resolve())
            } else {
                // The attempt time is recorded before asking, so an account whose ask fails is not
                // asked again on every call.
                due.forEach { lastAttemptAt[it] = now }
                syncAccounts(due)
            }
        } finally {
            staleSync.unlock()
        }
    }

    /** The account of a checkout opened within the watch window whose purchase has not landed,
     * when it is signed in and was not asked about within the floor; otherwise the watch ends. */
    private fun checkoutToAskAbout(now: Long): String? {
        val (customer, opened) = openedCheckout ?: return null
        // The range starts at 0, so a clock that went back behind the opening time ends the watch
        // as well. The watch also ends once the purchase has left the deferred ledger or the
        // account is no longer signed in.
        if (now - opened in 0 until CHECKOUT_WATCH_MILLIS &&
            customer in deferred.entries() && customer in signedInAccounts()) {
            val tried = lastAttemptAt[customer]
            // Within the watch a recent ask only skips this round and does not end the watch.
            // Example: opened at t, last asked at t+5 s, now t+20 s. The gap is 15 s, under the 30
            // s floor, so nothing is asked, and openedCheckout stays set.
            return customer.takeIf { tried == null || now - tried >= CHECKOUT_FOCUS_FLOOR_MILLIS }
        }
        openedCheckout = null
        return null
    }

    private suspend fun syncAccounts(
        accounts: List<String> = signedInAccounts(), force: Boolean = false): Int {
        // Drop cached answers of accounts that are no longer signed in.
        EntitlementServerCache.shared.prune(signedInAccounts())
        var answered = 0
        for (id in accounts) {
            try {
                adoptAnswer(id, withToken(id) { client.query(it) })
                answered++
            } catch (t: Throwable) {
                Log.w(TAG, "sync[${id.take(8)}] ${t::class.simpleName}")
                turnedAway(id, t)
            }
        }
        carryBetweenEmailAndLibrary(force)
        adopt(resolve())
        // Only accounts that answered are counted. Restore reads 0 as offline, and sync reads it
        // as the wall not being settled.
        return answered
    }

    /**
     * Carries between the e-mail account and the active library account: a purchase one of them
     * holds, then the trial claims left to make.
     */
    private suspend fun carryBetweenEmailAndLibrary(force: Boolean, now: Long = System.currentTimeMillis()) {
        val session = BradaniaAccount.session ?: return
        // The active library account, when it has a key and is not the e-mail account itself.
        val libraryId = AccountStore.activeId
            ?.takeIf { AccountStore.tokens(it) != null && it != session.userId } ?: return

        val cache = EntitlementServerCache.shared
        val mine = cache.entry(session.userId) ?: return
        var theirs = cache.entry(libraryId) ?: return
        // mayCarry is checked before the lock. force is true only for the explicit sync, so
        // background syncs obey the ledger's pacing.
        if (!carries.mayCarry(force, now)) return
        // The lock is only tried, never waited for: a second carry run while one is in flight does
        // nothing.
        if (!carrying.tryLock()) return
        try {
            val pair = "${session.userId}+$libraryId"
            if (EmailAccountCarry.sharesPurchase(mine, theirs)) {
                val carried = carry(
                    Analytics.EmailCarried.PURCHASE,
                    pair,
                    libraryId,
                    asked = session,
                    now,
                ) {
                    client.share(
                        DesktopEntitlementClient.AccountKey(session.token, session.userId), accountKey(libraryId))
                }
                // A carry landing after a sign-out carried nothing for this session.
                if (!EmailSignIn.isSessionHere(session.token)) return
                // The library side may now hold the purchase: read it again before the trial claims.
                if (carried) theirs = cache.entry(libraryId) ?: theirs
            }
            for (claim in EmailAccountCarry.trialClaims(session.userId, mine, libraryId, theirs)) {
                carry(
                    Analytics.EmailCarried.TRIAL,
                    pair,
                    claim.accountId,
                    asked = if (claim.accountId == session.userId) session else null,
                    now,
                ) { startTrialClaim(accountKey(claim.accountId)) }
            }
        } finally {
            carrying.unlock()
        }
    }

    /**
     * One carried answer: skipped when already refused, adopted and counted when carried, and a
     * refusal remembered so it is not asked again.
     */
    private suspend fun carry(
        what: Analytics.EmailCarried,
        pair: String,
        accountId: String,
        /** The e-mail session the request was sent with, null when it used a stored library key. */
        asked: BradaniaAccount.Session?,
        now: Long,
        request: suspend () -> DesktopEntitlementClient.Answer,
    ): Boolean {
        if (carries.wasRefused(what, pair, accountId)) return false
        return try {
            val answer = request()
            adoptAnswer(accountId, answer)
            carries.carried()
            Analytics.emailAccountCarried(what)
            true
        } catch (e: CancellationException) {
            throw e
        } catch (r: EntitlementServer.Failure.Rejected) {
            Log.w(TAG, "carry ${what.wire} rejected ${r.status} ${r.code}")
            carries.refused(what, pair, accountId)
            false
        } catch (t: Exception) {
            Log.w(TAG, "carry ${what.wire} ${t::class.simpleName}")
            carries.failed(now)
            // Only a refusal of the session still held here is acted on.
            if (asked != null && EmailSignIn.isSessionHere(asked.token)) turnedAway(asked.userId, t)
            false
        }
    }

    internal fun forgetCarriesForTests() = carries.forget()

    /**
     * Acts on a refusal to look under a credential: an unauthorized e-mail session is signed out
     * and its account forgotten. Returns whether that happened.
     */
    private fun turnedAway(accountId: String, failure: Throwable): Boolean {
        if (failure is EntitlementServer.Failure.Unauthorized && accountId == BradaniaAccount.userId) {
            Log.d(TAG, "the e-mail session is over")
            BradaniaAccount.clear()
            forget(accountId)
            return true
        }
        return false
    }

    /** Single adoption point for server answers. */
    internal fun adoptAnswer(accountId: String, answer: DesktopEntitlementClient.Answer) {
        EntitlementServerCache.shared.entry(accountId)
            ?.takeIf { it.proOwned && !answer.snapshot.proOwned }
            ?.let { Analytics.proRevokedBy(Analytics.storeOfProSource(it.proSource) ?: Analytics.store) }
        EntitlementServerCache.shared.store(answer.snapshot, accountId)
        // A Paddle grant that lands for a waiting checkout completes that purchase, once.
        if (answer.snapshot.proOwned && answer.snapshot.proSource == PADDLE && deferred.claim(accountId)) {
            Analytics.purchaseCompleted(Analytics.Store.PADDLE, entitlements.trialStartedAt)
            if (upgrade.claimPending()) Analytics.upgradePurchased(upgrade.source)
        }
        upgrade.refresh()

        // Slot holders are kept per account, and only while it owns a Paddle grant.
        val share = answer.share?.takeIf { answer.snapshot.proOwned && answer.snapshot.proSource == PADDLE }
        shares = if (share != null) shares + (accountId to share) else shares - accountId

        TrialClock.observe(answer.snapshot.serverTimeMillis)
        val license = answer.license
        // An answer without Pro drops the stored licence. With Pro but no licence in the answer,
        // the licence already stored is kept.
        if (!answer.snapshot.proOwned) licenses.drop(accountId)
        else if (license != null) licenses.store(accountId, license)
    }

    suspend fun startTrial() {
        problem = null
        val id = payerId()
        if (id == null) {
            problem = Problem.NEEDS_SIGN_IN
            purchaseFailed("trial", Analytics.FailureReason.UNSIGNED)
            Analytics.trialSheetResult(Analytics.TrialSheetResult.NEEDS_SIGN_IN)
            return
        }
        busy = Busy.STARTING_TRIAL
        try {
            // Not cancellable: once asked, the trial start runs to its end.
            withContext(NonCancellable) { startTrialFor(id) }
            Analytics.trialStarted()
            Analytics.trialSheetResult(Analytics.TrialSheetResult.STARTED)
        } catch (r: EntitlementServer.Failure.Rejected) {
            problem = Problem.TRIAL_FAILED
            purchaseFailed("trial", Analytics.FailureReason.UNKNOWN)
            Analytics.trialSheetResult(Analytics.TrialSheetResult.FAILED)
        } catch (t: Exception) {
            problem = if (turnedAway(id, t)) Problem.NEEDS_SIGN_IN else Problem.OFFLINE
            purchaseFailed("trial", Analytics.classify(t))
            Analytics.trialSheetResult(
                if (problem == Problem.NEEDS_SIGN_IN) Analytics.TrialSheetResult.NEEDS_SIGN_IN
                else Analytics.TrialSheetResult.FAILED)
        } finally { busy = null }
    }

    suspend fun buy() {
        problem = null
        openCheckout(payerId(), "checkout") { client.checkout(it) }
    }

    fun cancelWaiting() {
        if (busy == Busy.AWAITING_PURCHASE) busy = null
    }

    suspend fun buyUpgrade() {
        problem = null
        val userId = BradaniaAccount.userId
        openCheckout(
            userId?.takeUnless { upgrade.wasRefused(it) },
            "upgrade checkout",
            { upgrade.noteCheckoutOpened() },
            { id, r ->
                // Remembered so this account is not offered the upgrade again.
                if (r.code == "upgrade_not_eligible") upgrade.noteNotEligible(id)
            },
        ) { client.upgradeCheckout(it) }
    }

    private suspend fun openCheckout(
        accountId: String?,
        label: String,
        /** Runs as soon as the checkout was created. */
        onOpened: () -> Unit = {},
        onRejected: (String, EntitlementServer.Failure.Rejected) -> Unit = { _, _ -> },
        request: suspend (DesktopEntitlementClient.AccountKey) -> DesktopEntitlementClient.Checkout,
    ) {
        val id = accountId ?: run {
            problem = Problem.NEEDS_SIGN_IN
            purchaseFailed("pro", Analytics.FailureReason.UNSIGNED)
            return
        }
        busy = Busy.OPENING_CHECKOUT
        try {
            // Not cancellable: a checkout once created is opened and recorded.
            withContext(NonCancellable) {
                val checkout = withToken(id, request)
                deferred.note(id)
                onOpened()
                openedCheckout = id to System.currentTimeMillis()
                if (runCatching { openBrowser(checkout.url) }.isFailure) {
                    copyText(checkout.url)
                    problem = Problem.BROWSER
                }
            }
            busy = Busy.AWAITING_PURCHASE

            // Ask until the purchase lands, the wait is cancelled or the poll limit passes.
            val poll = purchasePoll
            val started = System.currentTimeMillis()
            // cancelWaiting sets busy to null, and the loop notices at its next check. Failed
            // polls are ignored until the limit, which by default is 20 min of asks 5 s apart.
            while (busy == Busy.AWAITING_PURCHASE && System.currentTimeMillis() - started < poll.limitMillis) {
                delay(poll.intervalMillis)
                val answer = runCatching { withToken(id) { client.query(it) } }.getOrNull() ?: continue
                adoptAnswer(id, answer)
                // Only an answer with Pro ends the wait early. A Pro grant from any store counts,
                // not only a Paddle one.
                if (answer.snapshot.proOwned) { adopt(resolve()); break }
            }
            // Checked before finally clears busy: a wait the user cancelled is not reported as
            // unconfirmed.
            if (busy == Busy.AWAITING_PURCHASE && !entitlements.ownsPro) {
                problem = Problem.NOT_CONFIRMED
            }
        } catch (t: CancellationException) {
            purchaseFailed("pro", Analytics.FailureReason.CANCELLED)
            throw t
        } catch (r: EntitlementServer.Failure.Rejected) {
            Log.w(TAG, "$label rejected ${r.status} ${r.code} ${r.reason.orEmpty()}")
            onRejected(id, r)
            problem = if (r.code == "already_owned") Problem.ALREADY_OWNED else Problem.CHECKOUT_UNAVAILABLE
            // "already_owned" means the server holds a purchase this device has not seen, so a
            // sync pulls it in.
            if (r.code == "already_owned") sync()
            purchaseFailed("pro", Analytics.FailureReason.UNKNOWN)
        } catch (t: EntitlementServer.Failure) {
            problem = when {
                turnedAway(id, t) -> Problem.NEEDS_SIGN_IN
                t is EntitlementServer.Failure.Unavailable -> Problem.OFFLINE
                else -> Problem.CHECKOUT_UNAVAILABLE
            }
            purchaseFailed("pro", Analytics.FailureReason.NOT_CONFIGURED)
        } catch (t: Exception) {
            problem = Problem.OFFLINE
            purchaseFailed("pro", Analytics.classify(t))
        } finally { busy = null }
    }

    /** The customer's own Restore: asks every signed-in account. */
    suspend fun restore() {
        restoreWithOutcome()
    }

    enum class RestoreOutcome { RESTORED, NOTHING_TO_RESTORE, NEEDS_SIGN_IN, OFFLINE }
    enum class ShareOutcome { SHARED, LIMIT_REACHED, ALREADY_OWNED, NOT_SHAREABLE, NEEDS_SIGN_IN, OFFLINE }

    var restoreOutcome: RestoreOutcome? by singletonStateOf<RestoreOutcome?>(null)
        private set

    var shareOutcome: ShareOutcome? by singletonStateOf<ShareOutcome?>(null)
        private set

    suspend fun restoreWithOutcome(): RestoreOutcome {
        problem = null
        restoreOutcome = null
        busy = Busy.RESTORING
        val outcome = try {
            when {
                signedInAccounts().isEmpty() -> RestoreOutcome.NEEDS_SIGN_IN
                // Accounts are known to exist here, so no answer from any of them reads as
                // offline, not as nothing to restore.
                syncAccounts(force = true) == 0 -> RestoreOutcome.OFFLINE
                entitlements.state == Entitlements.State.Purchased -> RestoreOutcome.RESTORED
                else -> RestoreOutcome.NOTHING_TO_RESTORE
            }
        } finally { busy = null }
        restoreOutcome = outcome
        Analytics.purchaseRestored(
            when (outcome) {
                RestoreOutcome.RESTORED -> Analytics.RestoreOutcome.RESTORED
                RestoreOutcome.NOTHING_TO_RESTORE -> Analytics.RestoreOutcome.NOTHING
                RestoreOutcome.NEEDS_SIGN_IN, RestoreOutcome.OFFLINE -> Analytics.RestoreOutcome.FAILED
            }
        )
        return outcome
    }

    /** An offer to share a Paddle grant from one account to signed-in accounts without Pro. */
    class ShareOffer(
        /** The account that owns the grant shared from. */
        val sourceId: String,
        val used: Int,
        val limit: Int,
        /** The signed-in accounts without Pro other than the source. */
        val targets: List<String>,
    ) {
        /**
         * A count used past its limit shows no slots rather than a negative number. For example,
         * used 5 with limit 3 gives 0.
         */
        val remaining: Int get() = (limit - used).coerceAtLeast(0)
    }

    /** The share offer from the given pieces: the active account is tried first as the source. */
    internal fun shareOffer(
        accounts: List<String>,
        activeId: String?,
        signedIn: (String) -> Boolean,
        entry: (String) -> EntitlementServerCache.Entry?,
        shares: Map<String, DesktopEntitlementClient.Share>): ShareOffer? {
        // true sorts above false, so the active account comes first. The sort is stable, so the
        // rest keep their order.
        val ordered = accounts.sortedByDescending { it == activeId }
        val source = ordered.firstOrNull {
            signedIn(it) && shares[it] != null &&
                entry(it)?.let { e -> e.proOwned && e.proSource == PADDLE } == true
        } ?: return null
        val noProTargets = ordered.filter { it != source && signedIn(it) && entry(it)?.proOwned != true }
        if (noProTargets.isEmpty()) return null
        // getValue cannot throw here, because the source was picked only when shares held an entry
        // for it.
        val slots = shares.getValue(source)   // present by the find above
        return ShareOffer(source, slots.used, slots.limit, noProTargets)
    }

    /** The share offer for this device; the e-mail account is never a target. */
    fun shareOffer(): ShareOffer? {
        val emailAccount = BradaniaAccount.userId
        val offer = shareOffer(
            identities(), AccountStore.activeId,
            ::holdsKey, EntitlementServerCache.shared::entry, shares,
        ) ?: return null
        // The e-mail account is filtered out after the search, so it can still serve as the
        // source.
        val targets = offer.targets.filter { it != emailAccount }
        return if (targets.isEmpty()) null else ShareOffer(offer.sourceId, offer.used, offer.limit, targets)
    }

    // A key is held for the e-mail account while its session lasts, for a library account while
    // its token is stored.
    private fun holdsKey(accountId: String): Boolean =
        accountId == BradaniaAccount.userId || AccountStore.tokens(accountId) != null

    /**
     * Ask the server about every signed-in account with a Paddle grant whose slot holders are not
     * known yet.
     */
    suspend fun loadShares() {
        val cache = EntitlementServerCache.shared
        val unknown = signedInAccounts().filter { id ->
            shares[id] == null && cache.entry(id)?.let { it.proOwned && it.proSource == PADDLE } == true
        }
        if (unknown.isNotEmpty()) syncAccounts(unknown)
    }

    /**
     * Share a grant from an account the caller holds a key for to another such account, then
     * settle the source.
     */
    suspend fun share(sourceId: String, targetId: String): ShareOutcome {
        problem = null
        shareOutcome = null
        // The only gate: keys, not Pro state.
        if (!holdsKey(sourceId) || !holdsKey(targetId)) {
            shareOutcome = ShareOutcome.NEEDS_SIGN_IN
            return ShareOutcome.NEEDS_SIGN_IN
        }
        busy = Busy.SHARING
        val outcome = try {
            try {
                withTokens(sourceId, targetId) { source, target -> client.share(source, target) }
                    .also { adoptAnswer(targetId, it) }
                syncAccounts(listOf(sourceId))
                Analytics.accountChanged(
                    Analytics.AccountAction.PURCHASE_SHARED, AccountStore.accounts.size)
                ShareOutcome.SHARED
            } catch (r: EntitlementServer.Failure.Rejected) {
                // A refused share leaves both sides uncertain: ask about both.
                syncAccounts(listOf(sourceId, targetId))
                when (r.code) {
                    "receipt_shared_limit" -> ShareOutcome.LIMIT_REACHED
                    "already_owned"        -> ShareOutcome.ALREADY_OWNED
                    else                   -> ShareOutcome.NOT_SHAREABLE
                }
            } catch (_: DesktopEntitlementClient.ShareTargetUnauthorized) {
                ShareOutcome.NEEDS_SIGN_IN
            } catch (_: EntitlementServer.Failure.Unauthorized) {
                ShareOutcome.NEEDS_SIGN_IN
            } catch (t: Exception) {
                Log.w(TAG, "share ${t::class.simpleName}")
                ShareOutcome.OFFLINE
            }
        } finally { busy = null }
        shareOutcome = outcome
        return outcome
    }

    private fun purchaseFailed(kind: String, reason: Analytics.FailureReason) {
        Analytics.purchaseFailed(
            kind,
            when (reason) {
                Analytics.FailureReason.NETWORK -> Analytics.PurchaseFailure(Analytics.PurchaseFailureReason.NETWORK)
                Analytics.FailureReason.CANCELLED -> Analytics.PurchaseFailure(Analytics.PurchaseFailureReason.CANCELLED)
                else -> Analytics.PurchaseFailure(Analytics.PurchaseFailureReason.UNKNOWN, reason.wire)
            },
            "pri_01m2r6sdcdwfga3dnx2wt0wgx3".takeIf { kind == "pro" },
            Paywall.gate,
        )
    }

    /** The credential for `accountId`: the e-mail session when it is that account, otherwise the
     * account's stored API key. */
    private fun accountKey(accountId: String): DesktopEntitlementClient.AccountKey {
        BradaniaAccount.session?.takeIf { it.userId == accountId }
            ?.let { return DesktopEntitlementClient.AccountKey(it.token, it.userId) }
        AccountStore.tokens(accountId)?.apiKey?.let { return DesktopEntitlementClient.AccountKey(it, accountId) }
        // No credential for this identity.
        throw EntitlementServer.Failure.Unauthorized
    }

    /** Both accounts' keys, for a share; fails before any call if either is missing. */
    private suspend fun <T> withTokens(sourceId: String, targetId: String,
        body: suspend (DesktopEntitlementClient.AccountKey, DesktopEntitlementClient.AccountKey) -> T): T =
        body(accountKey(sourceId), accountKey(targetId))

    /** A refused key of the e-mail account that is not the session held here now; [turnedAway]
     * does not act on it. */
    private class OlderSessionRefused : Exception()

    /**
     * Runs [body] with the account's key. A refusal of the e-mail account's key that is not the
     * session held here now is reported as [OlderSessionRefused].
     */
    internal suspend fun <T> withToken(accountId: String,
                                      body: suspend (DesktopEntitlementClient.AccountKey) -> T): T {
        val key = accountKey(accountId)
        return try {
            body(key)
        } catch (e: EntitlementServer.Failure.Unauthorized) {
            // An e-mail key refused after the session here changed belongs to an older session.
            // Rethrowing it as OlderSessionRefused, which is not Unauthorized, keeps turnedAway
            // from signing out and forgetting the newer session. A refusal of the current session
            // or of a library key passes through unchanged.
            throw if (BradaniaAccount.userId == accountId && !EmailSignIn.isSessionHere(key.apiKey)) {
                OlderSessionRefused()
            } else e
        }
    }
}
