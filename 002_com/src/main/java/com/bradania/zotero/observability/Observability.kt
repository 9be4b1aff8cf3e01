package com.bradania.zotero.observability

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.core.content.edit
import com.bradania.mendeley.BuildConfig
import com.bradania.zotero.billing.BillingStore
import com.bradania.zotero.onboarding.OnboardingExit
import com.bradania.zotero.ui.AppPrefs
import com.bradania.zotero.zotero.AccountStore
import com.galratix.sdk.GalraTix
import com.galratix.sdk.providers.DefaultPrefixProvider

/**
 * The analytics layer, **opt-out**: on by default, switchable in Settings.
 * Beyond the share switch it waits for onboarding AND the terms acceptance,
 * then starts GalraTix once; [startInBackground] is the early, quiet
 * start that only wires up the stores and the sharing gate.
 */
object Observability {
    private const val TAG = "BradaniaAnalytics"
    /**
     * Signal namespace prepended to every signal sent through GalraTix,
     * so the app's own signals stay apart from GalraTix's built-in ones.
     */
    const val SIGNAL_PREFIX = "Bradania."

    /**
     * Master kill switch for outgoing signals: a non-blank app ID in a
     * release build enables delivery together with the share switch below.
     */
    val isSendingEnabled: Boolean get() = "YOUR_GALRATIX_APP_ID".isNotBlank() && !BuildConfig.DEBUG

    /**
     * Checked on every read, never cached, so a change to any of the three prefs takes effect at
     * the next applySharing.
     */
    val isSharingAllowed: Boolean
        get() = isSendingEnabled && sharingAllowed(
            AppPrefs.analyticsSharing, AppPrefs.onboardingDone, AppPrefs.termsAccepted,
        )

    /**
     * THE consent predicate: an event leaves the device only with the share
     * switch on AND onboarding done AND terms accepted.
     */
    internal fun sharingAllowed(
        switchOn: Boolean, onboardingDone: Boolean, termsAccepted: Boolean,
    ): Boolean = switchOn && onboardingDone && termsAccepted

    /** GalraTix is running and sharing is allowed. */
    val isAnalyticsReady: Boolean
        get() = started && isSharingAllowed

    private var appContext: Context? = null
    /**
     * Volatile because isAnalyticsReady may be read off the thread that flips it in applySharing.
     */
    @Volatile
    private var started = false

    /**
     * Unlike startInBackground this always rebinds the context and also inits the fingerprint
     * reporter, so it can follow an early background start.
     */
    fun start(context: Context) {
        appContext = context.applicationContext
        Milestones.init(context)
        Analytics.Retention.init(context)
        LayoutFingerprintReporter.init(context)
        // Sharing must be applied before the readiness check, since isAnalyticsReady needs
        // started, which only applySharing sets.
        applySharing()
        if (isAnalyticsReady) {
            sendLaunched()
        } else {
            // Onboarded but terms still missing: the launch is sent once the
            // terms are accepted.
            launchHeldForTerms = AppPrefs.onboardingDone && !AppPrefs.termsAccepted
        }
    }

    /** Terms accepted: record it, re-evaluate sharing, send a held launch. */
    fun noteTermsAccepted() {
        // The acceptance is stored before re-evaluating, otherwise applySharing would still see
        // the terms missing and never start.
        AppPrefs.acceptTerms()
        applySharing()
        if (launchHeldForTerms && isAnalyticsReady) sendLaunched()
        // Cleared even when nothing was sent, so a later acceptance never replays an old launch.
        launchHeldForTerms = false
    }

    /** A launch waiting for the terms acceptance (see [start]). */
    private var launchHeldForTerms = false

    private fun sendLaunched() {
        // A cached count from an earlier sync; if none was stored yet, the
        // launch says nothing about it.
        val libraryItems = facts()
            ?.getInt(KEY_LIBRARY_SIZE, -1)?.takeIf { it >= 0 }
        // A failed account read stays unknown.
        val accounts = runCatching { AccountStore.accounts.size }.getOrNull()
        // A cached group count only counts on top of at least one account.
        val groups = facts()
            ?.getInt(KEY_GROUP_COUNT, -1)?.takeIf { it >= 0 }
            ?.takeIf { (accounts ?: 0) > 0 }
        // A failing read must not swallow the launch itself.
        val launch = runCatching { Analytics.AILaunchFacts.current() }.getOrNull()
        // Any of the four facts may be null; a failed read only drops that fact, not the signal.
        Analytics.appLaunched(libraryItems, accounts, groups, launch)
    }

    /**
     * Record the current library size for the enrichment of app_launched —
     * one save per change.
     */
    fun noteLibrarySize(count: Int) {
        val f = facts() ?: return
        // Compared against the -1 default, so a first count of any non-negative value is always
        // written, and an unchanged count costs no disk write.
        if (f.getInt(KEY_LIBRARY_SIZE, -1) != count) f.edit { putInt(KEY_LIBRARY_SIZE, count) }
    }

    /** The group count's twin of [noteLibrarySize]; app_launched treats
     *  absence as "not cached yet".
     */
    fun noteGroupCount(count: Int) {
        val f = facts() ?: return
        if (f.getInt(KEY_GROUP_COUNT, -1) != count) f.edit { putInt(KEY_GROUP_COUNT, count) }
    }

    private fun facts() = appContext?.getSharedPreferences(FACTS, Context.MODE_PRIVATE)

    private var onboardingShownAt: Long? = null
    private val onboardingPages = HashSet<Int>()
    /** Frozen at the first end of the tour; sending never changes it. */
    private var onboardingEnded: Pair<Long, Int>? = null
    /** Back-outs of the sign-in step since the last completion, sent once
     *  with `onboarding_completed`. */
    private var onboardingCancels = 0

    /** Tour page seen: the clock starts with the first page, and every
     *  distinct page is counted. */
    fun noteOnboardingPage(page: Int) {
        // Only the first page sets the clock; later pages and repeats of a page never move it.
        if (onboardingShownAt == null) onboardingShownAt = System.currentTimeMillis()
        onboardingPages.add(page)
    }

    /** The clock owner: measures duration and page count once, caches and
     *  returns them; null if the tour was never shown. */
    private fun endOnboarding(): Pair<Long, Int>? {
        onboardingEnded?.let { return it }
        val shownAt = onboardingShownAt ?: return null
        // At least one page is reported, so a tour ended before any page was counted but after the
        // clock started still reads 1.
        return (System.currentTimeMillis() - shownAt to
            onboardingPages.size.coerceAtLeast(1)).also { onboardingEnded = it }
    }

    /**
     * Early start without the launch signal; does nothing once a context
     * is already set.
     */
    fun startInBackground(context: Context) {
        // The guard makes repeated early starts no-ops, so the stores are inited once per process
        // on this path.
        if (appContext != null) return
        appContext = context.applicationContext
        Milestones.init(context)
        Analytics.Retention.init(context)
        applySharing()
    }

    fun setSharing(enabled: Boolean) {
        AppPrefs.updateAnalyticsSharing(enabled)
        applySharing()
    }

    /**
     * End of the tour: onboarding is marked done, sharing re-evaluated and
     * the completion sent.
     */
    fun noteOnboardingDone(
        signIn: Analytics.OnboardingSignIn,
        reason: Analytics.FailureReason? = null,
    ) {
        AppPrefs.markOnboardingDone()
        applySharing()
        sendOnboardingCompleted(signIn, reason)
    }

    private fun sendOnboardingCompleted(
        signIn: Analytics.OnboardingSignIn,
        reason: Analytics.FailureReason?,
        webPageMs: Long? = null,
    ) {
        // A tour never shown sends null duration and page count instead of failing.
        val (tourMs, pages) = endOnboarding() ?: (null to null)
        Analytics.onboardingCompleted(signIn, reason, tourMs, pages, webPageMs, onboardingCancels)
        // Sent once per tour; the counter restarts for a repeated tour.
        onboardingCancels = 0
        // Any completion closes the welcome page left open by the handover to sign-in.
        AppPrefs.updateWelcomeLeftOpen(false)
    }

    /**
     * The tour hands over to the sign-in step: onboarding is done, the
     * sign-in outcome is still ahead.
     */
    fun noteOnboardingHandedToSignIn() {
        // Onboarding is marked done before applySharing so sharing can start while sign-in is
        // still open.
        AppPrefs.markOnboardingDone()
        // The welcome page counts as left open until the sign-in ends.
        AppPrefs.updateWelcomeLeftOpen(true)
        applySharing()
        // Only the clock: the completion is sent when the sign-in ends.
        endOnboarding()
    }

    /**
     * The sign-in step's outcome: a closing outcome sends
     * `onboarding_completed` with the web page's own stopwatch; staying on
     * the last page counts a back-out and restarts the clock.
     */
    fun noteOnboardingSignInEnded(
        reason: Analytics.FailureReason?,
        webPageMs: Long? = null,
        staysAfterFailure: Boolean = false,
    ): OnboardingExit.AfterSignIn {
        // Which outcome closes or stays is decided by OnboardingExit, not here.
        val after = OnboardingExit.afterSignIn(reason, staysAfterFailure)
        when (after) {
            is OnboardingExit.AfterSignIn.Closes -> sendOnboardingCompleted(
                after.signIn,
                after.reason,
                webPageMs,
            )

            is OnboardingExit.AfterSignIn.StaysOnLastPage -> {
                if (after.backedOut) {
                    // Counted only on a back-out; a failure that stays without backing out
                    // restarts the clock but adds no cancel.
                    onboardingCancels++
                }
                // A fresh try restarts the clock.
                onboardingEnded = null
            }
        }
        return after
    }

    // --- value flow back to Settings ---

    private val followers = mutableListOf<(Boolean) -> Unit>()

    /**
     * Report whether sending is actually allowed (switch on AND onboarding
     * done AND terms accepted) whenever it is re-evaluated. Called with the
     * current value at once.
     */
    fun follow(sender: (Boolean) -> Unit) {
        // Added under the lock before the first call, so a value change racing with registration
        // is not lost.
        synchronized(followers) { followers += sender }
        // A throwing follower is ignored here and in applySharing, so one bad listener cannot stop
        // the gate.
        runCatching { sender(isSharingAllowed) }
    }

    /**
     * THE gate's enforcement arm: tells every follower the current value,
     * starts GalraTix once sharing is allowed and stops it once it no
     * longer is.
     */
    fun applySharing() {
        val allowed = isSharingAllowed
        // The list is copied under the lock and called outside it, so a follower may register
        // another without deadlock.
        synchronized(followers) { followers.toList() }.forEach { sender ->
            runCatching { sender(allowed) }
        }
        // Followers are told even without a context; only the start and stop of GalraTix need
        // it.
        val context = appContext ?: return
        when {
            // A failed start leaves started false, so the next applySharing with sharing allowed
            // tries again.
            allowed && !started -> runCatching {
                val b = GalraTix.Builder()
                    .appID("YOUR_GALRATIX_APP_ID")
                    // The anonymous install id.
                    .defaultUser(AppPrefs.analyticsId)
                    .sendNewSessionBeganSignal(true)
                    .addProvider(DefaultPrefixProvider(SIGNAL_PREFIX, null))
                // Debug builds go to test mode, though isSendingEnabled already keeps debug builds
                // from sharing.
                if (BuildConfig.DEBUG) b.testMode(true).showDebugLogs(true)
                GalraTix.start(context, b)
                started = true
            }.onFailure { Log.w(TAG, "start failed: ${it.message}") }
            !allowed && started -> {
                runCatching { GalraTix.stop() }
                // Reset even if stop threw, so a later allow restarts GalraTix.
                started = false
            }
        }
    }

    /** Wire the billing store's current values into analytics: tier,
     *  account and the retention entitlements, each read on demand. */
    fun readTierFromBilling() {
        // Lambdas, so each signal reads the billing store's current value rather than one taken
        // now.
        Analytics.setTier { Analytics.Tier.of(BillingStore.entitlements) }
        Analytics.setAccount { BillingStore.analyticsAccount }
        Analytics.Retention.setEntitlements { BillingStore.entitlements }
    }

    private const val FACTS = "analytics_facts"
    private const val KEY_LIBRARY_SIZE = "library_size"
    private const val KEY_GROUP_COUNT = "group_count"
}
