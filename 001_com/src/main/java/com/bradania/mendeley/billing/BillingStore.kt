package com.bradania.mendeley.billing

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.bradania.desktop.auth.browse
import com.bradania.desktop.family.DesktopFamilyFolder
import com.bradania.desktop.i18n.Strings
import com.bradania.mendeley.family.FamilyCatalog
import com.bradania.mendeley.family.FamilyCodeStore
import com.bradania.family.FamilyEdition
import com.bradania.mendeley.family.FamilyNotices
import com.bradania.mendeley.family.FamilyPrice
import com.bradania.mendeley.family.FamilyProofs
import com.bradania.mendeley.family.FamilyServer
import com.bradania.mendeley.mendeley.AccountStore
import com.bradania.mendeley.mendeley.MendeleyClient
import com.bradania.mendeley.observability.Analytics
import com.bradania.mendeley.ui.AppPrefs
import com.bradania.mendeley.util.catchingNonCancellation
import com.bradania.zotero.ui.singletonStateOf
import java.awt.Desktop
import java.awt.Toolkit
import java.awt.datatransfer.StringSelection
import java.util.concurrent.CancellationException
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext

/**
 * Desktop billing state: entitlements, busy and problem flags, checkout and family sharing.
 */
object BillingStore {
    private const val TAG = "BradaniaBilling"

    private const val PREFS = "billing.desktop"

    private const val PADDLE = "paddle"

    private const val KEY_EXPIRY_WALL_FOR = "expiryWall.shownFor"

    /**
     * Replaceable, like the other internal vars below, so behaviour can be swapped without
     * touching the object.
     */
    internal var purchasePoll = PurchasePoll()

    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, one day of watching an opened checkout.
     */
    private const val CHECKOUT_WATCH_MILLIS = 24 * 60 * 60 * 1000L

    private const val CHECKOUT_FOCUS_FLOOR_MILLIS = 30_000L

    /**
     * The product id and opening time in milliseconds of the checkout opened during this run. It
     * stays null until one is opened, and the report then says "none".
     */
    internal var openedCheckout: Pair<String, Long>? = null

    internal val DEFAULT_BROWSER: (String) -> Unit = { url -> browse(url) }

    internal var openBrowser: (String) -> Unit = DEFAULT_BROWSER

    /** Copies text to the system clipboard; true if the clipboard accepted it. */
    private val DEFAULT_COPY: (String) -> Boolean = { text ->
        runCatching {
            // The owner argument is null, so no callback arrives when another app later replaces
            // the clipboard contents.
            Toolkit.getDefaultToolkit().systemClipboard.setContents(StringSelection(text), null)
        }.isSuccess
    }

    internal var copyText: (String) -> Boolean = DEFAULT_COPY

    /**
     * The expiry wall is held back until onboarding has finished.
     */
    internal val DEFAULT_EXPIRY_WALL_MAY_RISE: () -> Boolean = { AppPrefs.onboardingDone }

    internal var expiryWallMayRise: () -> Boolean = DEFAULT_EXPIRY_WALL_MAY_RISE

    private var entitlementsState by singletonStateOf(Entitlements())

    var entitlements: Entitlements
        get() = entitlementsState
        internal set(value) { entitlementsState = value }

    /** What is in the middle of being done. */
    enum class Busy {
        STARTING_TRIAL,
        /** A checkout has been requested and not opened yet. */
        OPENING_CHECKOUT,
        /** The confirmation of a purchase is being watched for. */
        AWAITING_PURCHASE,
        RESTORING,
        SHARING,
    }

    /** Why a button press produced no purchase. */
    enum class Problem {
        /**
         * Shared with RestoreOutcome and ShareOutcome, so signing in is reported the same way
         * across purchase, restore and share.
         */
        NEEDS_SIGN_IN,
        OFFLINE,
        TRIAL_FAILED,
        CHECKOUT_UNAVAILABLE,
        ALREADY_OWNED,
        BROWSER,
        NOT_CONFIRMED,
    }

    private var busyState by singletonStateOf<Busy?>(null)

    var busy: Busy?
        get() = busyState
        /**
         * Only this object sets busy; the UI reads it as state.
         */
        private set(value) {
            busyState = value
        }

    private var problemState by singletonStateOf<Problem?>(null)

    var problem: Problem?
        get() = problemState
        internal set(value) {
            problemState = value
        }

    fun clearProblem() {
        problem = null
    }

    private var sharesState by singletonStateOf<Map<String, DesktopEntitlementClient.Share>>(emptyMap())

    var shares: Map<String, DesktopEntitlementClient.Share>
        get() = sharesState
        internal set(value) {
            sharesState = value
        }

    internal var client: DesktopEntitlementClient = DesktopEntitlementClient()

    private lateinit var appContext: Context// until init()

    private lateinit var prefs: SharedPreferences// until init()

    // ——— Desktop licenses ———
    private lateinit var licenses: LicenseVault

    // ——— Deferred purchases ———
    internal lateinit var deferred: DeferredPurchaseLedger

    // Keeps stale syncs from overlapping.
    private val staleSync = Mutex()

    // Last sync attempt per account id, in epoch millis.
    private val lastAttemptAt = HashMap<String, Long>()

    // ——— Carried purchases ———
    // Refusals are remembered per carry kind, pair and account, so a refused carry is not asked again.
    private val carries: EmailAccountCarry.Ledger = EmailAccountCarry.Ledger()

    private val carrying = kotlinx.coroutines.sync.Mutex()

    /**
     * Returns null until init() has assigned prefs, so eligibility checks made earlier see no
     * stored state rather than throwing.
     */
    val upgrade = StudentUpgradeEligibility(prefs = { if (::prefs.isInitialized) prefs else null })

    internal var familyServer: FamilyServer = FamilyServer()

    internal var familyFolder: DesktopFamilyFolder? = null

    /**
     * Yields null before init(), for the same reason as the upgrade prefs above.
     */
    private val familyCodes = FamilyCodeStore(prefsOf = { if (::appContext.isInitialized) appContext.getSharedPreferences("family", Context.MODE_PRIVATE) else null })

    private val familyFlow = FamilyCodeFlow(codes = familyCodes, upgrade = upgrade, tag = TAG)

    var restoreOutcome: RestoreOutcome?
        get() = restoreOutcomeState.value
        private set(value) { restoreOutcomeState.value = value }

    var shareOutcome: ShareOutcome?
        get() = shareOutcomeState.value
        private set(value) { shareOutcomeState.value = value }

    fun init(context: Context) {
        // The application context is kept, so this long-lived object holds no shorter-lived
        // context.
        appContext = context.applicationContext
        prefs = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        licenses = LicenseVault(
            prefs,
            LicenseVerifier(LicenseVerifier.parseKeys("WrttyGHSDLkdilMm4g3M8gApDkh-TVmVUCWa-uUPjXc:SIUiPYC3BTL20eV8XfkYD0wTRY0eTGQnlIe3hPPaer0")),
        )
        deferred = DeferredPurchaseLedger(prefs)
        TrialClock.init(appContext)
        EntitlementServerCache.init(appContext)
        BradaniaAccount.init(appContext)
        FirstPaperOpening.init(appContext)
        EmailSignIn.locale = { Strings.locale.toLanguageTag() }
        FamilyNotices.init(appContext)
        // A folder assigned before init() is kept; only an unset one falls back to the current
        // desktop folder.
        if (familyFolder == null) {
            familyFolder = DesktopFamilyFolder.current
        }
        syncFamilyFolder(writeApp = true)
        // Runs last, because resolving entitlements reads the license vault, the deferred ledger
        // and the stores initialised above.
        adopt(resolve())
    }

    /** Whether billing is ready: init() has run and opened the licence vault. */
    fun ensureReady(): Boolean = ::licenses.isInitialized

    /**
     * Lists every stored Mendeley account, signed in or not, unlike signedInAccounts().
     */
    private fun identities(): List<String> =
        AccountStore.accounts.map { it.id } + listOfNotNull(BradaniaAccount.userId)

    // Mendeley accounts that still hold tokens, plus the Bradania account.
    private fun signedInAccounts(): List<String> =
        AccountStore.accounts.map { it.id }.filter { AccountStore.tokens(it) != null } +
            listOfNotNull(BradaniaAccount.userId)

    // The active Mendeley account counts only while it is signed in.
    internal fun payerId(): String? =
        RightsHolder.payer(
            AccountStore.activeId?.takeIf { AccountStore.tokens(it) != null },
            BradaniaAccount.userId,
        )

    /**
     * Recomputed on every read, so it follows sign-in and sign-out without any caching.
     */
    val hasPayer: Boolean
        get() = payerId() != null

    @JvmName("pointFamilyFolder")
    internal fun setFamilyFolder(folder: DesktopFamilyFolder?) { familyFolder = folder }

    /**
     * What the family option is worth right now. The rule itself lives in
     * FamilyPrice.offer; this supplies its inputs.
     */
    fun familyOffer(e: Entitlements = entitlements): FamilyPrice.Offer =
        FamilyPrice.offer(
            sellsFamilyPrice = FamilyEdition.sellsFamilyPrice,
            state = e.state,
            upgradeSource = upgrade.source,
            upgradeWording = upgrade.wording,
            route = FamilyPrice.Route.WEB,
            familyAlreadyOwned = false,
            hasPayer = hasPayer,
        )

    /** A licence from the family folder that vouches for this device, or null if there is
     *  none or reading it fails. */
    private fun deviceProof(): String? = try {
        // Licences of other owners in the folder win over this device's own owner licence. Any
        // throw while reading yields null, so a broken folder only loses this proof.
        familyFolder?.let { folder ->
            folder.otherOwnerLicenses(
                current = FamilyEdition.currentId,
                order = FamilyCatalog.bundled.map { it.id },
            ).firstOrNull() ?: folder.checkOwnerLicense()
        }
    } catch (_: Throwable) { null }

    internal fun familyProofs(
        bearerId: String,
        code: String? = familyCodes.current(),
    ): FamilyProofs = FamilyProofs.of(
        bearerUserId = bearerId,
        emailUserId = BradaniaAccount.userId,
        emailToken = BradaniaAccount.session?.token,
        proof = deviceProof(),
        code = code,
    )

    /**
     * Checks the family plan for the payer, unless Pro is already purchased or there is
     * nothing worth checking with.
     */
    suspend fun checkFamily() {
        // Before the store is started, or when the edition does not sell the family price, the
        // call returns without doing anything.
        if (!::appContext.isInitialized || !FamilyEdition.sellsFamilyPrice) return
        // A purchased Pro makes the family price irrelevant, so no check is made.
        if (entitlements.state == Entitlements.State.Purchased) return
        val bearerId = payerId() ?: return
        val code = familyCodes.current()
        // Skips the family check entirely when there is no session, no stored code and no device
        // proof, since there is nothing to prove membership with.
        if (!FamilyPrice.worthChecking(BradaniaAccount.session != null, code != null, deviceProof() != null)) return
        familyFlow.check(bearerId, code) { familyProofs(bearerId, code) }
    }

    /** Redeems a family code entered by the user. */
    suspend fun enterFamilyCode(raw: String): FamilyPrice.CodeOutcome = familyFlow.enter(
        raw,
        ::payerId,
    ) { bearerId, code -> familyProofs(bearerId, code) }

    /** The signed-in account that may issue a family code, if any. */
    val familyCodeIssuer: String?
        get() {
            // Before start no accounts can be read, so there is no issuer.
            if (!::appContext.isInitialized) return null
            // The active account first.
            val ordered = signedInAccounts().sortedByDescending { it == AccountStore.activeId }
            return FamilyPrice.codeIssuer(ordered, EntitlementServerCache.shared::entry)
        }

    suspend fun issueFamilyCode(): FamilyServer.IssuedCode? = familyFlow.issue(
        issuer = familyCodeIssuer,
        ask = { issuer ->
            catchingNonCancellation { issueFamilyCodeBody(issuer) }.fold(
                onSuccess = { FamilyServer.issueResult(it) },
                onFailure = { e -> FamilyServer.issueResult(null, e is EntitlementServer.Failure.Malformed) },
            )
        },
    )

    /**
     * Writes the app record to the family folder when asked, then the owner licence
     * covering this device's accounts.
     */
    fun syncFamilyFolder(writeApp: Boolean = false) {
        val folder = familyFolder ?: return
        // The licence vault is only available after start; until then the folder is left
        // untouched.
        if (!::licenses.isInitialized) return
        if (writeApp) folder.writeApp(FamilyEdition.currentId, "3.6.0")
        // The active account first.
        val ordered = identities().sortedByDescending { it == AccountStore.activeId }
        folder.syncOwner(FamilyEdition.currentId, licenses.ownerLicense(ordered))
    }

    val analyticsAccount: Analytics.Account
        get() {
            // This is true when the active account has stored tokens, and false when there is no
            // active account.
            val owned = AccountStore.activeId?.let { AccountStore.tokens(it) } != null
            return RightsHolder.analyticsAccount(owned, BradaniaAccount.session != null)
        }

    /** Builds Entitlements from the trial clock, the licences and the cached server answers. */
    internal fun resolve(): Entitlements {
        val t = TrialClock.observe()
        val server = EntitlementServerCache.shared
        val profiles = identities()
        // Pro from a licence held by any of the accounts.
        val desktopHolds = profiles.any { licenses.holdsPro(it) }
        // Pro from a cached server answer that still holds now.
        val serverPro = profiles.any { id -> server.entry(id)?.let { EntitlementCachePolicy.proHolds(it, t.now) } == true }
        val merged = server.merged(t.now)
        // Either source grants Pro. The merged server answer contributes only the trial start.
        val pro = desktopHolds || serverPro
        return Entitlements(merged.trialStartedAtMillis, pro, t.wasRolledBack, t.now)
    }

    // -- status -------------------------------------------------------------

    /** Plain-text billing status: counts, states, and how long ago this run's checkout
     *  was opened. */
    fun reportLines(now: Long): List<String> {
        // Without the licence vault nothing can be counted, so the report is a single line.
        if (!::licenses.isInitialized) return listOf("not started")
        fun yesNo(value: Boolean) = if (value) "yes" else "no"
        val server = EntitlementServerCache.shared
        val ids = identities()
        val answered = ids.mapNotNull { server.entry(it) }
        val merged = server.merged(now)
        val sources = answered.filter { it.proOwned }
            .mapNotNull { it.proSource }.distinct().sorted()
        // An active trial is printed as its own value. Other states print only their class name.
        val state = when (val s = entitlements.state) {
            is Entitlements.State.TrialActive -> s
            else -> s::class.simpleName
        }
        return buildList {
            add("state: $state")
            add("accounts: ${ids.size} · signed in ${signedInAccounts().size} · answered ${answered.size}")
            add("licence: pro ${yesNo(ids.any { licenses.holdsPro(it) })}")
            add("server: pro ${yesNo(merged.ownsPro)}${if (sources.isEmpty()) "" else " (${sources.joinToString()})"} · trial ${yesNo(merged.trialStartedAtMillis != null)}")
            add("checkout this run: " + (openedCheckout?.let { (productId, openedAt) ->
                val minutes = (now - openedAt) / 60_000
                "opened $minutes min ago, " + if (productId in deferred.entries()) "not seen to land" else "landed"
            } ?: "none"))
            add("waiting: ${busy?.name?.lowercase() ?: "no"} · problem ${problem?.name?.lowercase() ?: "none"}")
        }
    }

    /** Every outcome a restore can land on. */
    enum class RestoreOutcome {
        RESTORED,
        NOTHING_TO_RESTORE,
        NEEDS_SIGN_IN,
        OFFLINE,
    }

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
        restoreOutcome = null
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
            signedInAccounts(), { account -> cache.entry(account) }, lastAttemptAt, now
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
        busy = Busy.STARTING_TRIAL
        try {
            // The trial request runs to completion even if the caller is cancelled.
            withContext(NonCancellable) {
                adoptAnswer(id, withToken(id) { client.claimTrial(it) })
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
            busy = null
        }
    }

    suspend fun buy() {
        problem = null
        openCheckout(payerId(), "checkout", {}, onOpenCheckoutRejected) { id: String ->
            checkoutFor(id) { client.checkout(it) }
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
            onBuyUpgradeRejected,
        ) { id: String ->
            checkoutFor(id) { client.upgradeCheckout(it, family) }
        }
    }

    /**
     * Asks for a checkout as [accountId], notes it as deferred until the server confirms it, and
     * opens it in the browser. A browser that does not open gets the address copied instead.
     */
    private suspend fun checkoutFor(
        accountId: String,
        ask: suspend (String) -> DesktopEntitlementClient.Checkout,
    ): DesktopEntitlementClient.Checkout {
        val checkout = withToken(accountId, ask)
        deferred.note(accountId)
        openedCheckout = accountId to System.currentTimeMillis()
        if (runCatching { openBrowser(checkout.url) }.isFailure) {
            copyText(checkout.url)
            problem = Problem.BROWSER
        }
        return checkout
    }

    /** Shares the email account's purchase with the library account. */
    private suspend fun carryPurchase(email: BradaniaAccount.Session, libraryId: String): DesktopEntitlementClient.Answer =
        withTokens(email.userId, libraryId) { source, target -> client.share(source, target) }

    /** Claims the trial for the claim's account, started at the claim's instant. */
    private suspend fun carryTrial(claim: EmailAccountCarry.TrialClaim): DesktopEntitlementClient.Answer =
        withToken(claim.accountId) { client.claimTrial(it, claim.startMillis) }

    // MARK: - Purchase

    private suspend fun openCheckout(
        accountId: String?,
        label: String,
        onOpened: () -> Unit,
        onRejected: (String, EntitlementServer.Failure.Rejected) -> Unit,
        request: suspend (String) -> DesktopEntitlementClient.Checkout,
    ) {
        // Without an account, busy is never set. The early return happens outside the try, so the
        // finally block does not run.
        val id = accountId ?: run {
            problem = Problem.NEEDS_SIGN_IN
            Analytics.purchaseFailed(
                "pro",
                Analytics.FailureReason.UNSIGNED,
                "pri_01m2r6nw8mqb422ma4attbpkat",
                Paywall.gate,
            )
            return
        }
        busy = Busy.OPENING_CHECKOUT
        try {
            // Once requested, the checkout is opened even if the caller is cancelled.
            withContext(NonCancellable) {
                request(id)
                onOpened()
            }
            busy = Busy.AWAITING_PURCHASE
            // The poll settings are read once, so a change made mid-wait does not alter this loop.
            val poll = purchasePoll
            val started = System.currentTimeMillis()
            // Poll until Pro shows up, the limit runs out or the wait is abandoned.
            while (busy == Busy.AWAITING_PURCHASE && System.currentTimeMillis() - started < poll.limitMillis) {
                delay(poll.intervalMillis)
                // A failed query is dropped and polling continues. The time it took still counts
                // against the limit.
                val answer = runCatching { withToken(id) { client.query(it) } }.getOrNull() ?: continue
                adoptAnswer(id, answer)
                if (answer.snapshot.proOwned) {
                    adopt(resolve())
                    break
                }
            }
            // NOT_CONFIRMED is reported only when the wait ran out on its own. An abandoned wait
            // or a confirmed Pro does not report it.
            if (busy == Busy.AWAITING_PURCHASE && !entitlements.ownsPro) {
                problem = Problem.NOT_CONFIRMED
            }
        } catch (e: CancellationException) {
            Analytics.purchaseFailed(
                "pro",
                Analytics.FailureReason.CANCELLED,
                "pri_01m2r6nw8mqb422ma4attbpkat",
                Paywall.gate,
            )
            throw e
        } catch (e: EntitlementServer.Failure.Rejected) {
            problem = if (e.code == "already_owned") Problem.ALREADY_OWNED else Problem.CHECKOUT_UNAVAILABLE
            if (e.code == "already_owned") {
                sync()
            }
            Log.w(TAG, "$label rejected ${e.status} ${e.code} ${e.reason ?: ""}")
            onRejected(id, e)
            Analytics.purchaseFailed(
                "pro",
                Analytics.FailureReason.UNKNOWN,
                "pri_01m2r6nw8mqb422ma4attbpkat",
                Paywall.gate,
            )
        } catch (e: EntitlementServer.Failure) {
            // A turned-away account counts as signed out, even when it is also unavailable.
            problem = when {
                turnedAway(id, e) -> Problem.NEEDS_SIGN_IN
                e is EntitlementServer.Failure.Unavailable -> Problem.OFFLINE
                else -> Problem.CHECKOUT_UNAVAILABLE
            }
            Analytics.purchaseFailed(
                "pro",
                Analytics.FailureReason.NOT_CONFIGURED,
                "pri_01m2r6nw8mqb422ma4attbpkat",
                Paywall.gate,
            )
        } catch (e: Exception) {
            problem = Problem.OFFLINE
            Analytics.purchaseFailed(
                "pro",
                Analytics.classify(e),
                "pri_01m2r6nw8mqb422ma4attbpkat",
                Paywall.gate,
            )
        } finally {
            // Runs on every exit, including cancellation, so busy is never left stuck.
            busy = null
        }
    }

    private val restoreOutcomeState = mutableStateOf<RestoreOutcome?>(null)

    private val shareOutcomeState = mutableStateOf<ShareOutcome?>(null)

    /** Every way a share can turn out. */
    enum class ShareOutcome {
        SHARED,
        LIMIT_REACHED,
        ALREADY_OWNED,
        NOT_SHAREABLE,
        NEEDS_SIGN_IN,
        OFFLINE,
    }

    /** A paid seat's share allowance, and the accounts it could go to. */
    class ShareOffer(val sourceId: String, val used: Int, val limit: Int, val targets: List<String>) {
        /**
         * For example, limit 3 with used 5 gives 0 rather than -2, so callers never see a negative
         * count.
         */
        val remaining: Int get() = (limit - used).coerceAtLeast(0)
}

    /** Clears the busy state when it is only waiting on a purchase. */
    fun cancelWaiting() {
        // Other busy states are left alone, so this cannot cancel a running restore or share.
        if (busy == Busy.AWAITING_PURCHASE) busy = null
    }

    /** Re-checks the signed-in accounts for purchases, discarding the outcome. */
    suspend fun restore() { restoreWithOutcome() }

    suspend fun restoreWithOutcome(): RestoreOutcome {
        // Earlier results are cleared first so the UI shows no stale outcome while the restore
        // runs.
        problem = null
        restoreOutcome = null
        busy = Busy.RESTORING
        val outcome = try {
            when {
                signedInAccounts().isEmpty() -> RestoreOutcome.NEEDS_SIGN_IN
                // A zero result from the forced sync is read as offline, and it is checked before
                // entitlements so a stale Purchased state is not reported as restored.
                syncAccounts(force = true) == 0 -> RestoreOutcome.OFFLINE
                entitlements.state == Entitlements.State.Purchased -> RestoreOutcome.RESTORED
                else -> RestoreOutcome.NOTHING_TO_RESTORE
            }
        } finally {
            // Cleared in finally so a throwing sync does not leave the store stuck in RESTORING;
            // the exception then skips the outcome and analytics.
            busy = null
        }
        restoreOutcome = outcome
        Analytics.purchaseRestored(
            when (outcome) {
                RestoreOutcome.RESTORED -> Analytics.RestoreOutcome.RESTORED
                RestoreOutcome.NOTHING_TO_RESTORE -> Analytics.RestoreOutcome.NOTHING
                // Both failure cases map to one analytics value, so they cannot be told apart
                // there.
                RestoreOutcome.NEEDS_SIGN_IN, RestoreOutcome.OFFLINE -> Analytics.RestoreOutcome.FAILED
            },
        )
        return outcome
    }

    /**
     * The seat an owner could pass on, and the accounts it could go to. Null when no signed-in
     * account owns a Paddle seat with known shares, or when no signed-in account without Pro is
     * left to receive it.
     */
    internal fun shareOffer(
        accounts: List<String>,
        activeId: String?,
        signedIn: (String) -> Boolean,
        entry: (String) -> EntitlementServerCache.Entry?,
        shares: Map<String, DesktopEntitlementClient.Share>,
    ): ShareOffer? {
        // Sorting on a Boolean key puts the active account first while keeping the rest in order,
        // so the active account's seat wins as source and it heads the target list.
        val ordered = accounts.sortedByDescending { it == activeId }
        val sourceId = ordered.firstOrNull { id ->
            signedIn(id) && shares[id] != null && entry(id)?.let { it.proOwned && it.proSource == "paddle" } == true
        } ?: return null
        // Accounts whose cached entry is missing count as lacking Pro and stay targets; only an
        // entry with proOwned true excludes them.
        val targets = ordered.filter { it != sourceId && signedIn(it) && entry(it)?.proOwned != true }
        if (targets.isEmpty()) return null
        // The firstOrNull above required a share for sourceId, so getValue cannot throw here.
        val share = shares.getValue(sourceId)
        return ShareOffer(sourceId, share.used, share.limit, targets)
    }

    fun shareOffer(): ShareOffer? {
        val emailAccount = BradaniaAccount.userId
        return shareOffer(
            accounts = identities(),
            activeId = AccountStore.activeId,
            signedIn = ::holdsKey,
            entry = EntitlementServerCache.shared::entry,
            shares = shares,
        )
            ?.let { offer ->
                // The Bradania account itself is never offered as a target.
                val targets = offer.targets.filterNot { it == emailAccount }
                if (targets.isEmpty()) null else ShareOffer(offer.sourceId, offer.used, offer.limit, targets)
            }
    }

    /** The Bradania account itself, or an account we hold tokens for. */
    fun holdsKey(accountId: String): Boolean =
        accountId == BradaniaAccount.userId || AccountStore.tokens(accountId) != null

    /** Syncs the signed-in Paddle Pro accounts whose shares are not loaded yet. */
    suspend fun loadShares() {
        val cache = EntitlementServerCache.shared
        val candidates = signedInAccounts().filter { id ->
            shares[id] == null &&
                cache.entry(id)?.let { it.proOwned && it.proSource == "paddle" } == true
        }
        // Skipped when nothing is missing, so a repeat call does no network work.
        if (candidates.isNotEmpty()) syncAccounts(candidates)
    }

    /** Shares the source account's purchase with the target account. Both accounts must
     *  hold a key; otherwise the outcome is [ShareOutcome.NEEDS_SIGN_IN]. */
    suspend fun share(sourceId: String, targetId: String): ShareOutcome {
        // Clears the previous problem and outcome first, so observers never see a stale result
        // while this share runs.
        problem = null
        shareOutcome = null
        // Checked before any network call, so an account without a key never reaches the server
        // and no busy state is shown.
        if (!holdsKey(sourceId) || !holdsKey(targetId)) {
            shareOutcome = ShareOutcome.NEEDS_SIGN_IN
            return ShareOutcome.NEEDS_SIGN_IN
        }
        busy = Busy.SHARING
        val outcome = try {
            val answer = withTokens(sourceId, targetId) { sourceToken, targetToken ->
                client.share(
                    targetToken = targetToken,
                    sourceToken = sourceToken,
                )
            }
            adoptAnswer(targetId, answer)
            // Refresh the source account's entitlement after the share.
            syncAccounts(listOf(sourceId))
            Analytics.accountChanged(Analytics.AccountAction.PURCHASE_SHARED, AccountStore.accounts.size)
            ShareOutcome.SHARED
        } catch (e: EntitlementServer.Failure.Rejected) {
            // Refresh both accounts before mapping the rejection code.
            syncAccounts(listOf(sourceId, targetId))
            // Codes other than the two listed all map to NOT_SHAREABLE, so a new server code
            // degrades to that outcome.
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
            Log.w("BradaniaBilling", "share ${e::class.simpleName}")
            ShareOutcome.OFFLINE
        } finally {
            busy = null
        }
        shareOutcome = outcome
        return outcome
    }

    /**
     * The token source for one account, plus an optional refresher that yields a new
     * token once the current one has been refused. Null when there is no refresher.
     */
    private class Bearer(
        val token: suspend () -> String,
        val refreshed: (suspend () -> String)?
    )

    private fun bearerOf(accountId: String): Bearer {
        /**
         * A session is used only when it belongs to this account; otherwise the account's stored
         * client tokens are used.
         */
        val session = BradaniaAccount.session?.takeIf { it.userId == accountId }
        /**
         * Session tokens offer no forced refresh, so refreshed stays null.
         */
        if (session != null) return Bearer(
            token = { BradaniaAccount.validToken(session) },
            refreshed = null,
        )
        val client = MendeleyClient(appContext, accountId)
        return Bearer(token = { client.validAccessToken() }, refreshed = { client.bearerToken(forceRefresh = true) })
    }

    /**
     * Thrown when a token without a refresher is refused for the account signed in
     * here, and that token is not this device's current session.
     */
    private class OlderSessionRefused : Exception()

    /**
     * Runs [body] with a token for the source account and one for the target account.
     * A refused target token ([DesktopEntitlementClient.ShareTargetUnauthorized]) or a
     * refused source token ([EntitlementServer.Failure.Unauthorized]) is refreshed and
     * the call is run again, at most once per side. Without a refresher, or after that
     * side's one refresh, the failure is rethrown.
     */
    private suspend fun <T> withTokens(
        sourceId: String,
        targetId: String,
        body: suspend (sourceToken: String, targetToken: String) -> T
    ): T {
        val source = bearerOf(sourceId)
        val target = bearerOf(targetId)
        /**
         * Both tokens are fetched before the first call. A failure from either token source
         * propagates before body runs.
         */
        var sourceToken = source.token()
        var targetToken = target.token()
        var sourceRefreshed = false
        var targetRefreshed = false

        /**
         * Each side's refresh flag makes the loop end: a second refusal from the same side is
         * rethrown, so at most three calls of body run in all.
         */
        while (true) {
            try {
                return body(sourceToken, targetToken)
            } catch (rejected: DesktopEntitlementClient.ShareTargetUnauthorized) {
                // A refused target token only triggers a target refresh. The source token is kept,
                // so a source that already refreshed stays refreshed.
                val refresh = target.refreshed ?: throw rejected
                if (targetRefreshed) throw rejected
                targetRefreshed = true
                targetToken = refresh()
            } catch (rejected: EntitlementServer.Failure.Unauthorized) {
                val refresh = source.refreshed ?: throw rejected
                if (sourceRefreshed) throw rejected
                sourceRefreshed = true
                sourceToken = refresh()
            }
        }
    }

    /**
     * Runs [body] with the account's current token. If the server refuses it, the call
     * is run once more with a refreshed token. Without a refresher the failure is
     * rethrown, or [OlderSessionRefused] is thrown when the account is the one signed
     * in here but the refused token is not this device's session.
     */
    internal suspend fun <T> withToken(accountId: String, body: suspend (token: String) -> T): T {
        val bearer = bearerOf(accountId)
        val token = bearer.token()

        return try {
            body(token)
        } catch (rejected: EntitlementServer.Failure.Unauthorized) {
            // Only a refused token without a refresher can turn into OlderSessionRefused. A
            // refused refreshed token is rethrown unchanged from the second body call.
            val refresh = bearer.refreshed ?: throw (
                if (
                    BradaniaAccount.userId == accountId && !EmailSignIn.isSessionHere(token)
                ) OlderSessionRefused() else rejected
            )
            // This second call is not guarded, so a second refusal propagates to the caller.
            body(refresh())
        }
    }

    /** Formats a flag as "yes" or "no" for report lines. */
    private fun reportLinesYesNo(value: Boolean): String = if (value) "yes" else "no"

    /** Records an upgrade the server rejected as not eligible. */
    private val onBuyUpgradeRejected: (String, EntitlementServer.Failure.Rejected) -> Unit = { id, e ->
        if (e.code == "upgrade_not_eligible") {
            // Only this rejection code marks the upgrade as ruled out; any other rejection leaves
            // the eligibility record unchanged.
            upgrade.noteNotEligible(id)
        }
    }

    /** Checkout rejections need no extra handling. */
    private val onOpenCheckoutRejected: (String, EntitlementServer.Failure.Rejected) -> Unit = { _, _ -> }

    /** How often to check for a completed purchase, and for how long in total. */
    data class PurchasePoll(
        val intervalMillis: Long = 5_000L,
        /** 20 minutes. */
        val limitMillis: Long = 20 * 60_000L,
    )
}
