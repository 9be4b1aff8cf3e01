package com.bradania.mendeley.observability

import android.annotation.SuppressLint
import android.content.Context
import android.util.Log
import com.bradania.mendeley.BuildConfig
import com.bradania.mendeley.billing.BillingStore
import com.bradania.mendeley.mendeley.AccountStore
import com.bradania.mendeley.onboarding.OnboardingExit
import com.bradania.mendeley.ui.AppPrefs
import com.galratix.sdk.GalraTix
import com.galratix.sdk.providers.DefaultPrefixProvider

/**
 * What the analytics switch means at runtime: the one door to the GalraTix
 * SDK, started and stopped as sharing becomes allowed or not, and the sender of
 * the launch and onboarding signals.
 */
object Observability {

    /** Every signal name leaves with this prefix. */
    const val SIGNAL_PREFIX = "Bradania."

    /** Sending is allowed only for a non-blank app id in a release build. */
    val isSendingEnabled: Boolean
        get() = "YOUR_GALRATIX_APP_ID".isNotBlank() && !BuildConfig.DEBUG

    /**
     * The live decision, as a pure function of its inputs: the consent switch,
     * onboarding finished AND terms accepted.
     */
    internal fun sharingAllowed(
        switchOn: Boolean,
        onboardingDone: Boolean,
        termsAccepted: Boolean,
    ): Boolean = switchOn && onboardingDone && termsAccepted

    /** Live state from [AppPrefs] — the consent toggle, the onboarding-done flag
     *  and the accepted terms — and only where sending is enabled. */
    val isSharingAllowed: Boolean
        get() = isSendingEnabled && sharingAllowed(
            switchOn = AppPrefs.analyticsSharing,
            onboardingDone = AppPrefs.onboardingDone,
            termsAccepted = AppPrefs.termsAccepted,
        )

    /** The SDK is running and sharing is still allowed. */
    val isAnalyticsReady: Boolean
        get() = started && isSharingAllowed

    /**
     * Written from applySharing on whatever thread calls it and read by isAnalyticsReady, so each
     * reader sees the latest value.
     */
    @Volatile
    private var started = false

    /** Process start: initialises the trackers, applies the sharing gate and sends
     *  `app_launched`, or holds it while onboarding is done but terms are not accepted. */
    fun start(context: Context) {
        // Stored before anything else because facts() and applySharing both return early while
        // this is null.
        appContext = context.applicationContext
        Milestones.init(context)
        Analytics.Retention.init(context)
        LayoutFingerprintReporter.init(context)
        // Applied before the launch check, since isAnalyticsReady needs started to be true
        // already.
        applySharing()
        if (isAnalyticsReady) {
            sendLaunched()
        } else {
            // Only a user past onboarding but short of terms is held; one still in onboarding gets
            // no launch signal at all.
            launchHeldForTerms = AppPrefs.onboardingDone && !AppPrefs.termsAccepted
        }
    }

    /** Terms accepted: applies the gate again and sends a launch held at start. */
    fun noteTermsAccepted() {
        // Terms are written first so that applySharing below reads them as accepted.
        AppPrefs.acceptTerms()
        applySharing()
        if (launchHeldForTerms && isAnalyticsReady) sendLaunched()
        // Cleared even when nothing was sent, so a later acceptance never sends a second launch.
        launchHeldForTerms = false
    }

    private fun sendLaunched() {
        // A stored -1 means nothing was recorded yet and becomes null, so the property is left
        // out.
        val library = facts()?.getInt(KEY_LIBRARY_SIZE, -1)?.takeIf { it >= 0 }
        // An account store that throws becomes null instead of stopping the launch signal.
        val accounts = runCatching { AccountStore.accounts.size }.getOrNull()
        Analytics.appLaunched(
            library,
            accounts,
            // The group count rides only when there is at least one account.
            facts()?.getInt(KEY_GROUP_COUNT, -1)?.takeIf { it >= 0 && (accounts ?: 0) > 0 },
            runCatching { Analytics.AILaunchFacts.current() }.getOrNull(),
        )
    }

    /** The library count, read at the next launch's `app_launched`. -1 means no
     *  count was recorded yet, and the property is left out. */
    private const val FACTS = "analytics_facts"
    private const val KEY_LIBRARY_SIZE = "library_size"

    /** The same facts file carries the group count beside the library count. */
    private const val KEY_GROUP_COUNT = "group_count"

    private fun facts() = appContext?.getSharedPreferences(FACTS, Context.MODE_PRIVATE)

    /** Record the latest library size; storage is written only when it changed. */
    fun noteLibrarySize(count: Int) {
        val prefs = facts() ?: return
        // Skipping an unchanged value avoids an asynchronous disk write on each call.
        if (prefs.getInt(KEY_LIBRARY_SIZE, -1) != count) {
            prefs.edit().putInt(KEY_LIBRARY_SIZE, count).apply()
        }
    }

    // The recorded group count, or null before one was recorded (-1 in storage).
    fun groupCount(): Int? = facts()?.getInt(KEY_GROUP_COUNT, -1)?.takeIf { it >= 0 }

    /** Record the latest group count; storage is written only when it changed. */
    fun noteGroupCount(count: Int) {
        val prefs = facts() ?: return
        if (prefs.getInt(KEY_GROUP_COUNT, -1) != count) {
            prefs.edit().putInt(KEY_GROUP_COUNT, count).apply()
        }
    }

    // ─── onboarding_completed ───────
    // Memory for the send moment: the pages the onboarding met and the start of
    // the dwell. Fresh per process.

    private var onboardingShownAt: Long? = null
    /**
     * A set, so revisiting a page does not raise the distinct-page count.
     */
    private val onboardingPages = HashSet<Int>()

    // The dwell freezes at the first end, so later sends reuse it until it is
    // cleared again.
    private var onboardingEnded: Pair<Long, Int>? = null

    // Backs out of sign-in while the onboarding stayed on its last page; reset
    // after each send.
    private var onboardingCancels = 0

    /** Record that the onboarding met this page — the first call starts the dwell. */
    fun noteOnboardingPage(page: Int) {
        // Only the first page sets the start, so going back and forth leaves the dwell start where
        // it was.
        if (onboardingShownAt == null) onboardingShownAt = System.currentTimeMillis()
        onboardingPages.add(page)
    }

    /** Dwell (elapsed) and distinct pages (at least 1) at the first end; null while
     *  the onboarding never met a page. */
    private fun endOnboarding(): Pair<Long, Int>? = onboardingEnded ?: onboardingShownAt?.let {
        // The page count is at least 1, because a start time exists only once a page was noted.
        val ended = (System.currentTimeMillis() - it) to onboardingPages.size.coerceAtLeast(1)
        onboardingEnded = ended
        ended
    }

    /**
     * The user flips the switch. Writes the durable choice, then starts or stops
     * the SDK.
     */
    fun setSharing(enabled: Boolean) {
        // The choice is written before applySharing reads it back through isSharingAllowed.
        AppPrefs.updateAnalyticsSharing(enabled)
        applySharing()
    }

    /**
     * Onboarding finished without handing off to sign-in: marks it done, applies
     * the sharing gate and sends `onboarding_completed`.
     */
    fun noteOnboardingDone(signIn: Analytics.OnboardingSignIn, reason: Analytics.FailureReason? = null) {
        AppPrefs.markOnboardingDone()
        applySharing()
        sendOnboardingCompleted(signIn, reason)
    }

    /** The one site both completion paths send `onboarding_completed` from. */
    private fun sendOnboardingCompleted(
        signIn: Analytics.OnboardingSignIn,
        reason: Analytics.FailureReason?,
        // Time spent on the sign-in web page, where known.
        webPageMs: Long? = null,
    ) {
        // With a dwell frozen at hand-off, the time spent in sign-in stays out of durationMs.
        val ended = endOnboarding()
        Analytics.onboardingCompleted(signIn, reason, durationMs = ended?.first, pagesSeen = ended?.second,
            webPageMs = webPageMs, cancels = onboardingCancels)
        // Reset after the send so the next onboarding run counts its own back-outs.
        onboardingCancels = 0
        // A completion by any means is a completion: the leave-open marker never outlives one.
        AppPrefs.updateWelcomeLeftOpen(false)
    }

    /** Control leaves the app for sign-in. `onboarding_completed` has NOT fired
     *  yet; the Welcome screen is marked as left open meanwhile. */
    fun noteOnboardingHandedToSignIn() {
        // Marked done before leaving the app, so the sharing gate can open while sign-in is still
        // running.
        AppPrefs.markOnboardingDone()
        AppPrefs.updateWelcomeLeftOpen(true)
        applySharing()
        // Freeze the dwell here so the sign-in wait is not counted in it.
        endOnboarding()
    }

    /**
     * The sign-in's result. Either the onboarding closes and `onboarding_completed`
     * is sent, or it stays on its last page: a back-out is counted and the frozen
     * dwell is cleared. Returns what the onboarding does next.
     */
    fun noteOnboardingSignInEnded(
        reason: Analytics.FailureReason?,
        webPageMs: Long? = null,
        staysAfterFailure: Boolean = false,
    ): OnboardingExit.AfterSignIn {
        // Whether the onboarding closes or stays is decided by OnboardingExit and passed back
        // unchanged to the caller.
        val after = OnboardingExit.afterSignIn(reason, staysAfterFailure)
        when (after) {
            is OnboardingExit.AfterSignIn.Closes ->
                sendOnboardingCompleted(after.signIn, after.reason, webPageMs)
            is OnboardingExit.AfterSignIn.StaysOnLastPage -> {
                // Clearing the frozen dwell lets the next end measure it again from the original
                // start.
                if (after.backedOut) onboardingCancels++
                onboardingEnded = null
            }
        }
        return after
    }

    @SuppressLint("StaticFieldLeak") // holds the Application context, not an Activity
    private var appContext: Context? = null

    // Each follower is told the current sharing state when added and after every
    // applySharing.
    private val followers = mutableListOf<(Boolean) -> Unit>()

    /**
     * Added under the lock and then told the current state outside it, so a follower that calls
     * back in cannot deadlock.
     */
    fun follow(sender: (Boolean) -> Unit) {
        synchronized(followers) {
            followers.add(sender)
        }
        // A failing follower is ignored and stays registered.
        runCatching { sender(isSharingAllowed) }
    }

    // Set at start when onboarding is done but terms are not accepted yet:
    // `app_launched` then waits for noteTermsAccepted.
    private var launchHeldForTerms = false

    fun applySharing() {
        val sharing = isSharingAllowed
        // A snapshot taken under the lock, so followers run without holding it.
        val current = synchronized(followers) { followers.toList() }
        current.forEach { runCatching { it(sharing) } }
        // Before start() there is no context: followers are told the state, but the SDK is neither
        // started nor stopped.
        val ctx = appContext ?: return
        if (sharing && !started) {
            // testMode and debug logs are on only in a debug build.
            runCatching {
                val config = GalraTix.Builder()
                    .appID("YOUR_GALRATIX_APP_ID")
                    .defaultUser(AppPrefs.analyticsId)
                    .sendNewSessionBeganSignal(true)
                    // Every signal leaves with the product prefix.
                    .addProvider(DefaultPrefixProvider(SIGNAL_PREFIX, null))
                if (BuildConfig.DEBUG) config.testMode(true).showDebugLogs(true)
                GalraTix.start(ctx, config)
                // Set only after a successful start, so a failed start is tried again on the next
                // applySharing.
                started = true
            }.onFailure {
                Log.w(TAG, "start failed: ${it.message}")
            }
        } else if (!sharing && started) {
            // Marked stopped even if stop throws, so the next allowed state tries a fresh start.
            runCatching { GalraTix.stop() }
            started = false
        }
    }

    /** Points the analytics tier, account and retention entitlements at [BillingStore]. */
    fun readTierFromBilling() {
        // Passed as lambdas, so every signal reads the entitlements in force when it is sent.
        Analytics.setTier { Analytics.Tier.of(BillingStore.entitlements) }
        Analytics.setAccount { BillingStore.analyticsAccount }
        Analytics.Retention.setEntitlements { BillingStore.entitlements }
    }

    private const val TAG = "BradaniaAnalytics"
}
