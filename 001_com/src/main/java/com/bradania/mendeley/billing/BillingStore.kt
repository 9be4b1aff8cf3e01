package com.bradania.mendeley.billing

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import com.bradania.desktop.family.DesktopFamilyFolder
import com.bradania.desktop.i18n.Strings
import com.bradania.mendeley.family.FamilyCodeStore
import com.bradania.mendeley.family.FamilyNotices
import com.bradania.mendeley.family.FamilyServer
import com.bradania.mendeley.mendeley.AccountStore
import com.bradania.mendeley.ui.AppPrefs
import com.bradania.mendeley.ui.singletonStateOf
import java.awt.Desktop
import java.awt.Toolkit
import java.awt.datatransfer.StringSelection
import java.net.URI
import kotlinx.coroutines.sync.Mutex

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

    // Checkout that was opened in the browser, with the time it was opened.
    private var openedCheckout: Pair<String, Long>? = null

    internal val DEFAULT_BROWSER: (String) -> Unit = { url -> Desktop.getDesktop().browse(URI(url)) }
    internal var openBrowser: (String) -> Unit = DEFAULT_BROWSER

    /**
     * Clipboard failures are caught and reported as false rather than thrown.
     */
    internal val DEFAULT_COPY: (String) -> Boolean = { text ->
        runCatching {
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

    enum class Busy { STARTING_TRIAL, OPENING_CHECKOUT, AWAITING_PURCHASE, RESTORING, SHARING }
    enum class Problem { NEEDS_SIGN_IN, OFFLINE, TRIAL_FAILED, CHECKOUT_UNAVAILABLE, ALREADY_OWNED, BROWSER, NOT_CONFIRMED }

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

    internal var client = DesktopEntitlementClient()

    private lateinit var appContext: Context// until init()
    private lateinit var prefs: SharedPreferences// until init()
    private lateinit var licenses: LicenseVault// until init()
    private lateinit var deferred: DeferredPurchaseLedger// until init()
    private val staleSync = Mutex()
    private val lastAttemptAt = HashMap<String, Long>()

    private val carries = EmailAccountCarry.Ledger()
    private val carrying = Mutex()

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

    var restoreOutcome by singletonStateOf<RestoreOutcome?>(null)
        private set
    var shareOutcome by singletonStateOf<ShareOutcome?>(null)
        private set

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
    private fun payerId(): String? =
        RightsHolder.payer(
            AccountStore.activeId?.takeIf { AccountStore.tokens(it) != null },
            BradaniaAccount.userId,
        )

    /**
     * Recomputed on every read, so it follows sign-in and sign-out without any caching.
     */
    val hasPayer: Boolean
        get() = payerId() != null
}
