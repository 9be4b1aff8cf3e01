package com.bradania.mendeley.billing

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.bradania.desktop.auth.browse
import com.bradania.desktop.i18n.Strings
import com.bradania.mendeley.mendeley.AccountStore
import com.bradania.mendeley.mendeley.MendeleyClient
import com.bradania.mendeley.observability.Analytics
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex

/**
 * Observable billing state for the whole app.
 */
object BillingStore {

    private const val PREFS = "billing.desktop"

    /** The observable state the paywall renders from. */
    var entitlements: Entitlements by mutableStateOf(Entitlements())
        internal set

    /** The billing operation currently running, if any. */
    var busy: Busy? by mutableStateOf(null)
        private set

    enum class Busy { STARTING_TRIAL, OPENING_CHECKOUT, AWAITING_PURCHASE, RESTORING, SHARING }

    /** Why the last purchase attempt produced nothing. */
    enum class Problem {
        /** No account a purchase could be bound to. */
        NEEDS_SIGN_IN,

        /** No reachable Bradania server to ask. */
        OFFLINE,

        /** The server refused to start the trial. */
        TRIAL_FAILED,

        /** The server could not open a checkout. */
        CHECKOUT_UNAVAILABLE,

        /** They already hold Pro. */
        ALREADY_OWNED,
    }

    var problem: Problem? by mutableStateOf(null)
        internal set

    /**
     * Purchase shares already seen for paid accounts. Only Paddle purchases carry a share;
     * other grants have no provider receipt.
     */
    var shares: Map<String, DesktopEntitlementClient.Share> by mutableStateOf(emptyMap())
        internal set

    internal var client: DesktopEntitlementClient = DesktopEntitlementClient()

    private lateinit var licenses: LicenseVault

    private lateinit var appContext: Context

    private lateinit var prefs: SharedPreferences

    /** Accounts a checkout was opened for, so the completed purchase is reported once. */
    private lateinit var deferred: DeferredPurchaseLedger

    fun init(context: Context) {
        appContext = context.applicationContext
        prefs = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        licenses = LicenseVault(
            prefs,
            LicenseVerifier(LicenseVerifier.parseKeys("WrttyGHSDLkdilMm4g3M8gApDkh-TVmVUCWa-uUPjXc:SIUiPYC3BTL20eV8XfkYD0wTRY0eTGQnlIe3hPPaer0")),
        )
        // The ledger shares the billing preferences, so noted checkouts survive restarts.
        deferred = DeferredPurchaseLedger(prefs)
        TrialClock.init(appContext)
        EntitlementServerCache.init(appContext)
        BradaniaAccount.init(appContext)
        EmailSignIn.locale = { Strings.locale.toLanguageTag() }

        // Init resolves from local data only; no network is needed to render the first state.
        adopt(resolve())
    }

    /** Every known account id, plus the e-mail account if one is signed in. */
    private fun identities(): List<String> =
        AccountStore.accounts.map { it.id } + listOfNotNull(BradaniaAccount.userId)

    /** The account ids this store holds a key for, plus the e-mail account if one is signed in. */
    private fun signedInAccounts(): List<String> =
        AccountStore.accounts.map { it.id }.filter { AccountStore.tokens(it) != null } +
            listOfNotNull(BradaniaAccount.userId)

    /**
     * The account a purchase is bound to: the active library account if it holds a key,
     * otherwise the e-mail account.
     */
    private fun payerId(): String? {
        // An active library account without a token is skipped in favour of the e-mail account.
        val active = AccountStore.activeId?.takeIf { AccountStore.tokens(it) != null }
        return active ?: BradaniaAccount.userId
    }

    /** Whether there is an account a purchase could be bound to. */
    val hasPayer: Boolean
        get() = payerId() != null

    /** Which kind of account is answering for this device, as reported to analytics. */
    val analyticsAccount: String
        get() = when {
            AccountStore.activeId?.let { AccountStore.tokens(it) != null } == true -> "mendeley"
            BradaniaAccount.session != null -> "bradania"
            else -> "none"
        }

    /** Reduces the local license vault, the server cache and the trial clock to [Entitlements]. */
    private fun resolve(): Entitlements {
        // The clock is read once, so every check in this pass uses the same "now" and the same
        // rollback flag.
        val frozen = TrialClock.observe()
        val server = EntitlementServerCache.shared
        val identities = identities()
        // Pro holds if any known identity has a verified license or a cache entry the policy still
        // honours at the frozen clock time. A license alone is enough, even while offline.
        val licensed = identities.any { licenses.holdsPro(it) }
        val cachedPro = identities.any { identity ->
            server.entry(identity)?.let { EntitlementCachePolicy.proHolds(it, frozen.now) } ?: false
        }
        return Entitlements(
            server.merged(frozen.now).trialStartedAtMillis,
            licensed || cachedPro,
            frozen.wasRolledBack,
            frozen.now,
        )
    }

    /** Re-read the local books without asking the network. */
    fun refreshLocal() {
        // Sign-in prompts are cleared only once some account can actually be asked.
        if (signedInAccounts().isNotEmpty()) {
            if (problem == Problem.NEEDS_SIGN_IN) problem = null
            if (restoreOutcome == RestoreOutcome.NEEDS_SIGN_IN) restoreOutcome = null
        }
        adopt(resolve())
    }

    /** Syncs after an e-mail sign-in, and starts the trial when the sign-in came from the trial offer. */
    suspend fun emailAccountSignedIn(from: Analytics.EmailSignInOrigin) {
        refreshLocal()
        sync()
        // The trial starts only after sync, so a server trial already on record is seen first and
        // not started again.
        if (from == Analytics.EmailSignInOrigin.TRIAL &&
            entitlements.state == Entitlements.State.TrialAvailable
        ) {
            startTrial()
        }
    }

    fun emailAccountLeft(userId: String) {
        forget(userId)
    }

    /** Drops everything held locally for a removed account. */
    fun forget(accountId: String) {
        licenses.drop(accountId, true)
        shares = shares - accountId
        val cache = EntitlementServerCache.shared
        // Pruning to every cached account except this one also removes it from the shared cache.
        cache.prune(cache.accountIds() - accountId)
        adopt(resolve())
    }

    private fun adopt(next: Entitlements) {
        val was = entitlements.state
        entitlements = next
        // Only the switch from an active trial to an expired one raises the paywall. Launching
        // with an expired trial moves from the default state instead and shows nothing.
        if (was is Entitlements.State.TrialActive && next.state is Entitlements.State.TrialExpired) {
            Log.d(TAG, "trial expired while open")
            Analytics.trialExpired()

            Paywall.present(PaywallContext.TRIAL_EXPIRED, Analytics.PaywallGate.TRIAL_EXPIRED)
        }
    }

    // Server reads and writes

    /** Asks the server about every signed-in account. */
    suspend fun sync() {
        syncAccounts(force = true)
    }

    /**
     * Asks the server only about accounts whose cached answer is due; returns at once if
     * another stale sync is already running.
     */
    suspend fun syncIfStale(now: Long = System.currentTimeMillis()) {
        // tryLock instead of lock: a caller that finds a stale sync running returns at once rather
        // than queueing a duplicate.
        if (!staleSync.tryLock()) return
        try {
            val server = EntitlementServerCache.shared
            val due = EntitlementCachePolicy
                .accountsDue(signedInAccounts(), server::entry, lastAttemptAt, now)
            // Even with nothing due, carries and the resolved state are still refreshed from the
            // cache, so a carry that backed off earlier can still run.
            if (due.isEmpty()) {
                carryBetweenEmailAndLibrary(force = false, now = now)
                adopt(resolve())
                return
            }
            // The attempt is stamped before the request, so an account whose query fails is not
            // asked again until the policy says it is due.
            for (accountId in due) lastAttemptAt[accountId] = now
            syncAccounts(due, force = false)
        } finally {
            staleSync.unlock()
        }
    }

    /** Returns how many of [accounts] the server answered for. */
    private suspend fun syncAccounts(
        accounts: List<String> = signedInAccounts(),
        force: Boolean = false,
    ): Int {
        // Cache entries for accounts no longer signed in are pruned first, so resolve() cannot
        // grant Pro from an account that has left.
        EntitlementServerCache.shared.prune(signedInAccounts())
        var synced = 0
        for (accountId in accounts) {
            // Each account fails on its own; one unreachable account does not stop the others, and
            // only successes are counted in the return value.
            runCatching {
                val answer = withToken(accountId) { client.query(it) }
                adoptAnswer(accountId, answer)
            }.onSuccess { synced++ }.onFailure {
                Log.w(TAG, "sync[${accountId.take(8)}] ${it::class.simpleName}")
                turnedAway(accountId, it)
            }
        }
        carryBetweenEmailAndLibrary(force)
        adopt(resolve())
        return synced
    }

    /** Until this time, failed carries are not retried unless forced. */
    private var carryRetryAfter: Long? = null
    private val carrying = Mutex()

    /**
     * Carries a purchase or an earlier trial start between the e-mail account and the
     * active library account, when the two disagree.
     */
    private suspend fun carryBetweenEmailAndLibrary(
        force: Boolean,
        now: Long = System.currentTimeMillis(),
    ) {
        val emailSession = BradaniaAccount.session ?: return
        val libraryId = AccountStore.activeId
            ?.takeIf { AccountStore.tokens(it) != null && it != emailSession.userId }
            ?: return
        val server = EntitlementServerCache.shared
        val mailFacts = server.entry(emailSession.userId) ?: return
        var library = server.entry(libraryId) ?: return
        // A forced sync ignores the back-off; a stale sync waits until 15 minutes after the last
        // failed carry.
        if (!force) carryRetryAfter?.let { if (now < it) return }
        // tryLock keeps a second sync from starting the same carry in parallel; the later caller
        // simply skips carrying this round.
        if (!carrying.tryLock()) return
        try {
            val pair = "${emailSession.userId}+$libraryId"
            if (EmailAccountCarry.sharesPurchase(mailFacts, library)) {
                val carried = carry(
                    Analytics.EmailCarried.PURCHASE, pair, libraryId, emailSession, now,
                ) {
                    withToken(libraryId) {
                        client.carryPurchase(emailSession.userId, emailSession.token, it)
                    }
                }
                // The e-mail session changed while the carry was in flight.
                if (BradaniaAccount.session?.token != emailSession.token) return
                if (carried) {
                    val refreshed = server.entry(libraryId)
                    if (refreshed != null) library = refreshed
                }
            }
            val earliest = EmailAccountCarry.trialStart(mailFacts, library) ?: return
            for ((id, start) in listOf(
                emailSession.userId to mailFacts.trialStartedAtMillis,
                libraryId to library.trialStartedAtMillis,
            )) {
                // The trial carry runs for whichever side started later (or never), moving it back
                // to the earliest start. For example, starts of 1000 and 5000 carry 1000 to the
                // account holding 5000.
                if (EmailAccountCarry.trialIsBehind(start, earliest)) {
                    carry(
                        Analytics.EmailCarried.TRIAL, pair, id, emailSession.takeIf { id == it.userId }, now,
                    ) {
                        withToken(id) { client.carryTrial(it, earliest) }
                    }
                }
            }
        } finally {
            carrying.unlock()
        }
    }

    /** Returns whether the carry was adopted; a carry the server rejected is not asked again. */
    private suspend fun carry(
        what: Analytics.EmailCarried,
        pair: String,
        accountId: String,
        session: BradaniaAccount.Session?,
        now: Long,
        request: suspend () -> DesktopEntitlementClient.Answer,
    ): Boolean {
        // The key combines move, pair and destination, so a refusal blocks only that exact carry
        // until the process restarts.
        val key = "${what.wire} $pair>$accountId"
        if (key in refusedCarries) return false
        return try {
            adoptAnswer(accountId, request())
            carryRetryAfter = null
            Analytics.emailAccountCarried(what)
            true
        } catch (e: CancellationException) {
            throw e
        } catch (e: EntitlementServer.Failure.Rejected) {
            Log.w(TAG, "carry ${what.wire} rejected ${e.status} ${e.code}")
            refusedCarries += key
            false
        } catch (e: Exception) {
            Log.w(TAG, "carry ${what.wire} ${e::class.simpleName}")
            // Failures other than rejection back off all carries for 15 minutes (15 × 60,000 =
            // 900,000 ms).
            carryRetryAfter = now + 15L * 60_000L
            if (session != null && BradaniaAccount.session?.token == session.token) {
                turnedAway(session.userId, e)
            }
            false
        }
    }

    internal fun forgetCarriesForTests() {
        refusedCarries.clear()
        carryRetryAfter = null
    }

    /** When each account was last asked about by [syncIfStale]. */
    private val lastAttemptAt = HashMap<String, Long>()

    private val staleSync = Mutex()

    /** Carries this process already saw refused, keyed by move, pair and destination. */
    private val refusedCarries = HashSet<String>()

    /**
     * The e-mail session turned out to be expired or gone: clear it and forget its account.
     * Returns whether the session was cleared.
     */
    private fun turnedAway(accountId: String, failure: Throwable): Boolean {
        if (failure !is EntitlementServer.Failure.Unauthorized || accountId != BradaniaAccount.userId) return false
        Log.d(TAG, "the e-mail session is over")
        BradaniaAccount.clear()
        forget(accountId)
        return true
    }

    private fun adoptAnswer(accountId: String, answer: DesktopEntitlementClient.Answer) {
        EntitlementServerCache.shared.store(answer.snapshot, accountId)
        // The purchase is reported only for Paddle purchases, and claim() lets each noted checkout
        // report it at most once across polls and syncs.
        if (answer.snapshot.proOwned && answer.snapshot.proSource == PADDLE) {
            if (deferred.claim(accountId)) Analytics.purchaseCompleted()
        }
        // Only Paddle purchases have a share limit.
        val mappedShare = answer.share?.takeIf {
            answer.snapshot.proOwned && answer.snapshot.proSource == PADDLE
        }
        shares = if (mappedShare == null) shares - accountId else shares + (accountId to mappedShare)
        // Every answer feeds the server time to the trial clock.
        TrialClock.observe(answer.snapshot.serverTimeMillis)
        val license = answer.license
        // A negative answer drops the stored license; a positive one stores the new license.
        if (!answer.snapshot.proOwned) {
            licenses.drop(accountId)
        } else if (license != null) {
            licenses.store(accountId, license)
        }
    }

    // The purchase funnel

    suspend fun startTrial() {
        problem = null
        val accountId = payerId()
        if (accountId == null) {
            problem = Problem.NEEDS_SIGN_IN
            Analytics.purchaseFailed("trial", Analytics.FailureReason.UNSIGNED)
            return
        }
        busy = Busy.STARTING_TRIAL
        try {
            val answer = withToken(accountId) { token ->
                client.startTrial(token)
            }
            adoptAnswer(accountId, answer)
            adopt(resolve())
            Analytics.trialStarted()
        } catch (e: EntitlementServer.Failure.Rejected) {
            problem = Problem.TRIAL_FAILED
            Analytics.purchaseFailed("trial", Analytics.FailureReason.UNKNOWN)
        } catch (e: Exception) {
            // turnedAway also clears the e-mail session and forgets its account, so NEEDS_SIGN_IN
            // here reflects that the session is gone.
            problem = if (turnedAway(accountId, e)) Problem.NEEDS_SIGN_IN else Problem.OFFLINE
            Analytics.purchaseFailed("trial", Analytics.classify(e))
        } finally {
            busy = null
        }
    }

    /** Opens the checkout in the browser and polls the server until the purchase arrives. */
    suspend fun buy() {
        problem = null
        val accountId = payerId()
        if (accountId == null) {
            problem = Problem.NEEDS_SIGN_IN
            Analytics.purchaseFailed("pro", Analytics.FailureReason.UNSIGNED)
            return
        }
        busy = Busy.OPENING_CHECKOUT
        try {
            val checkout = withToken(accountId) { token -> client.checkout(token) }
            // The checkout is noted before the browser opens, so a purchase seen by a later sync,
            // and not only by this poll, is still reported once.
            deferred.note(accountId)
            browse(checkout.url)
            busy = Busy.AWAITING_PURCHASE
            val started = System.currentTimeMillis()
            // Stops when the purchase arrives, the wait is cancelled, or the time limit passes.
            while (busy == Busy.AWAITING_PURCHASE &&
                System.currentTimeMillis() - started < PURCHASE_POLL_LIMIT_MILLIS
            ) {
                delay(PURCHASE_POLL_MILLIS)
                // Failed polls are swallowed and retried; only a failure in opening the checkout
                // reaches the catch blocks below.
                val answer = runCatching {
                    withToken(accountId) { client.query(it) }
                }.getOrNull() ?: continue
                adoptAnswer(accountId, answer)
                if (answer.snapshot.proOwned) {
                    adopt(resolve())
                    break
                }
            }
        } catch (e: EntitlementServer.Failure.Rejected) {
            // An already_owned refusal triggers a full sync so that the existing purchase shows up
            // in the state.
            problem = if (e.code == "already_owned") Problem.ALREADY_OWNED else Problem.CHECKOUT_UNAVAILABLE
            if (e.code == "already_owned") sync()
            Analytics.purchaseFailed("pro", Analytics.FailureReason.UNKNOWN)
        } catch (e: EntitlementServer.Failure) {
            problem = when {
                turnedAway(accountId, e) -> Problem.NEEDS_SIGN_IN
                e is EntitlementServer.Failure.Unavailable -> Problem.OFFLINE
                else -> Problem.CHECKOUT_UNAVAILABLE
            }
            Analytics.purchaseFailed("pro", Analytics.FailureReason.NOT_CONFIGURED)
        } catch (e: Exception) {
            problem = Problem.OFFLINE
            Analytics.purchaseFailed("pro", Analytics.classify(e))
        } finally {
            busy = null
        }
    }

    fun cancelWaiting() {
        if (busy == Busy.AWAITING_PURCHASE) busy = null
    }

    /** Raised when the e-mail session was replaced after its token was read. */
    private class OlderSessionRefused : Exception()

    /**
     * Runs [body] with the account's token, retrying once with a refreshed token after a 401.
     *
     * @throws OlderSessionRefused if the account cannot refresh and its e-mail session now
     * holds a different token than the one sent.
     */
    private suspend fun <T> withToken(accountId: String, body: suspend (token: String) -> T): T {
        val bearer = bearerOf(accountId)
        val sent = bearer.token()
        return try {
            body(sent)
        } catch (e: EntitlementServer.Failure.Unauthorized) {
            // An e-mail session has no refresher, so a 401 on it cannot be retried here; library
            // accounts get exactly one retry with a refreshed token, and a second 401 propagates.
            val refresh = bearer.refreshed ?: run {
                val now = BradaniaAccount.session
                // Only when the e-mail session still belongs to this account but now holds a
                // different token is the 401 blamed on the stale token; otherwise the original
                // Unauthorized is rethrown, so callers such as turnedAway still see it and can
                // clear the session.
                throw if (now != null && now.userId == accountId && now.token != sent) {
                    OlderSessionRefused()
                } else {
                    e
                }
            }
            body(refresh())
        }
    }

    /** How to get an account's token, and how to renew it if it can be renewed. */
    private class Bearer(val token: suspend () -> String, val refreshed: (suspend () -> String)?)

    /** Like [withToken] for two accounts; each side is refreshed at most once. */
    private suspend fun <T> withTokens(
        sourceId: String,
        targetId: String,
        body: suspend (sourceToken: String, targetToken: String) -> T,
    ): T {
        val source = bearerOf(sourceId)
        val target = bearerOf(targetId)
        var sourceToken = source.token()
        var targetToken = target.token()
        var refreshedSource = false
        var refreshedTarget = false
        /**
         * The loop ends only by returning or throwing. Each side refreshes at most once, because
         * its flag is set before the new token is fetched, so a third 401 of either kind is
         * rethrown.
         */
        while (true) {
            try {
                return body(sourceToken, targetToken)
            } catch (e: DesktopEntitlementClient.ShareTargetUnauthorized) {
                val refresh = target.refreshed?.takeIf { !refreshedTarget } ?: throw e
                refreshedTarget = true
                targetToken = refresh()
            } catch (e: EntitlementServer.Failure.Unauthorized) {
                val refresh = source.refreshed?.takeIf { !refreshedSource } ?: throw e
                refreshedSource = true
                sourceToken = refresh()
            }
        }
    }

    private fun bearerOf(accountId: String): Bearer {
        // The e-mail session wins over a library account with the same id, and its token is read
        // when the bearer is built, so a later sign-in does not change what this bearer sends.
        BradaniaAccount.session?.takeIf { it.userId == accountId }?.let { session ->
            return Bearer({ session.token }, null)
        }
        val mendeley = MendeleyClient(appContext, accountId)
        return Bearer({ mendeley.accessToken() }, { mendeley.refreshAccessToken() })
    }

    suspend fun restore() {
        restoreWithOutcome()
    }

    var restoreOutcome: RestoreOutcome? by mutableStateOf(null)
        private set

    suspend fun restoreWithOutcome(): RestoreOutcome {
        problem = null
        restoreOutcome = null
        busy = Busy.RESTORING
        val outcome = try {
            when {
                signedInAccounts().isEmpty() -> RestoreOutcome.NEEDS_SIGN_IN
                // Zero answers counts as offline even when some accounts are signed in. Purchased
                // is judged only after the sync has been adopted.
                syncAccounts(force = true) == 0 -> RestoreOutcome.OFFLINE
                entitlements.state is Entitlements.State.Purchased -> RestoreOutcome.RESTORED
                else -> RestoreOutcome.NOTHING_TO_RESTORE
            }
        } finally {
            busy = null
        }
        restoreOutcome = outcome
        Analytics.purchaseRestored(
            when (outcome) {
                RestoreOutcome.RESTORED -> Analytics.RestoreOutcome.RESTORED
                RestoreOutcome.NOTHING_TO_RESTORE -> Analytics.RestoreOutcome.NOTHING
                RestoreOutcome.NEEDS_SIGN_IN, RestoreOutcome.OFFLINE -> Analytics.RestoreOutcome.FAILED
            },
        )
        return outcome
    }

    /**
     * The share offer: the first signed-in account (active one first) holding a Paddle
     * purchase with a known share, and the signed-in accounts without Pro it could go to.
     */
    internal fun shareOffer(
        accounts: List<String>,
        activeId: String?,
        signedIn: (String) -> Boolean,
        entry: (String) -> EntitlementServerCache.Entry?,
        shares: Map<String, DesktopEntitlementClient.Share>,
    ): ShareOffer? {
        // The stable sort moves the active account to the front and keeps the order of the rest.
        val ordered = accounts.sortedByDescending { it == activeId }
        val source = ordered.firstOrNull { id ->
            signedIn(id) && shares[id] != null &&
                entry(id)?.let { it.proOwned && it.proSource == PADDLE } == true
        } ?: return null
        // Targets must be signed in and not already own Pro. An account with no cache entry counts
        // as not owning Pro.
        val targets = ordered.filter { it != source && signedIn(it) && entry(it)?.proOwned != true }
        if (targets.isEmpty()) return null
        // getValue cannot throw here, because source was chosen only where shares[source] is
        // non-null.
        val share = shares.getValue(source)
        return ShareOffer(source, share.used, share.limit, targets)
    }

    /** The share offer for this device; the e-mail account is never a target. */
    fun shareOffer(): ShareOffer? {
        val emailAccount = BradaniaAccount.userId
        val offer = shareOffer(
            identities(),
            AccountStore.activeId,
            this::holdsKey,
            EntitlementServerCache.shared::entry,
            shares,
        ) ?: return null
        // Dropping the e-mail account can empty the list; no offer is returned in that case.
        val targets = offer.targets.filter { it != emailAccount }
        return if (targets.isEmpty()) null else ShareOffer(offer.sourceId, offer.used, offer.limit, targets)
    }

    var shareOutcome: ShareOutcome? by mutableStateOf(null)
        private set

    /** Asks the server about paid Paddle accounts whose share is not known yet. */
    suspend fun loadShares() {
        val cache = EntitlementServerCache.shared
        val missing = signedInAccounts().filter { accountId ->
            shares[accountId] == null &&
                cache.entry(accountId)?.let { it.proOwned && it.proSource == PADDLE } == true
        }
        if (missing.isNotEmpty()) syncAccounts(missing)
    }

    suspend fun share(sourceId: String, targetId: String): ShareOutcome {
        problem = null
        shareOutcome = null
        // Both sides need a key before any request, so a missing key is reported without touching
        // the network.
        if (!holdsKey(sourceId) || !holdsKey(targetId)) {
            return ShareOutcome.NEEDS_SIGN_IN.also { shareOutcome = it }
        }
        busy = Busy.SHARING
        val outcome = try {
            val answer = withTokens(sourceId, targetId) { sourceToken, targetToken ->
                client.shareProof(sourceToken, targetToken)
            }
            adoptAnswer(targetId, answer)
            // After a share, the source is re-queried so that its used count updates.
            syncAccounts(listOf(sourceId))
            Analytics.accountChanged(Analytics.AccountAction.PURCHASE_SHARED, AccountStore.accounts.size)
            ShareOutcome.SHARED
        } catch (e: EntitlementServer.Failure.Rejected) {
            // A refusal re-queries both sides, so an offer built from stale counts or ownership is
            // corrected.
            syncAccounts(listOf(sourceId, targetId))
            when (e.code) {
                "receipt_shared_limit" -> ShareOutcome.LIMIT_REACHED
                "already_owned" -> ShareOutcome.ALREADY_OWNED
                else -> ShareOutcome.NOT_SHAREABLE
            }
        } catch (e: DesktopEntitlementClient.ShareTargetUnauthorized) {
            ShareOutcome.NEEDS_SIGN_IN
        } catch (e: EntitlementServer.Failure.Unauthorized) {
            ShareOutcome.NEEDS_SIGN_IN
        } catch (e: Exception) {
            Log.w(TAG, "share ${e::class.simpleName}")
            ShareOutcome.OFFLINE
        } finally {
            busy = null
        }
        shareOutcome = outcome
        return outcome
    }

    // Account-switch bookkeeping

    /** Whether this store holds a key for the account: the e-mail session or a library token. */
    private fun holdsKey(accountId: String): Boolean =
        accountId == BradaniaAccount.userId || AccountStore.tokens(accountId) != null

    class ShareOffer(
        val sourceId: String,
        val used: Int,
        val limit: Int,
        val targets: List<String>,
    ) {
        val remaining: Int
            get() = (limit - used).coerceAtLeast(0)
    }

    enum class ShareOutcome {
        SHARED, LIMIT_REACHED, ALREADY_OWNED, NOT_SHAREABLE, NEEDS_SIGN_IN, OFFLINE
    }

    enum class RestoreOutcome { RESTORED, NOTHING_TO_RESTORE, NEEDS_SIGN_IN, OFFLINE }

    private const val PURCHASE_POLL_MILLIS = 5_000L
    private const val PURCHASE_POLL_LIMIT_MILLIS = 20L * 60_000L
    private const val PADDLE = "paddle"
    private const val TAG = "BradaniaBilling"
}
