package com.bradania.mendeley.observability

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.bradania.mendeley.BuildConfig
import com.bradania.mendeley.billing.BillingStore
import com.bradania.mendeley.mendeley.AccountStore
import com.bradania.mendeley.ui.AppPrefs
import com.galratix.sdk.GalraTix
import com.galratix.sdk.providers.DefaultPrefixProvider

object Observability {

    private const val TAG = "BradaniaAnalytics"

    const val SIGNAL_PREFIX = "Bradania."

    private const val FACTS = "analytics_facts"

    private const val KEY_LIBRARY_SIZE = "library_size"

    private var appContext: Context? = null

    /** Whether [applySharing] has started [GalraTix]. */
    @Volatile private var started = false

    /** `false` when this build must NEVER contact an analytics server: a debug build, or a build
     *  with a blank app id. A release can still have it off at runtime via the user's switch --
     *  see [isSharingAllowed]. */
    val isSendingEnabled: Boolean
        get() = "YOUR_GALRATIX_APP_ID".isNotBlank() && !BuildConfig.DEBUG

    /** The build switch plus the user's three answers, asked together. */
    val isSharingAllowed: Boolean
        get() = isSendingEnabled &&
            sharingAllowed(
                switchOn = AppPrefs.analyticsSharing,
                onboardingDone = AppPrefs.onboardingDone,
                termsAccepted = AppPrefs.termsAccepted,
            )

    /** `isSharingAllowed` without the build switch it ANDs in. */
    internal fun sharingAllowed(switchOn: Boolean, onboardingDone: Boolean, termsAccepted: Boolean): Boolean =
        switchOn && onboardingDone && termsAccepted

    /** Started and still allowed to share. */
    val isAnalyticsReady: Boolean
        get() = started && isSharingAllowed

    fun start(context: Context) {
        appContext = context.applicationContext
        Milestones.init(context)
        applySharing()
        // The launch ping needs accepted terms: when onboarding is done but the terms are not yet
        // accepted, it is held until [noteTermsAccepted].
        if (isAnalyticsReady) sendLaunched() else launchHeldForTerms = AppPrefs.onboardingDone && !AppPrefs.termsAccepted
    }

    /** Set when [start] had to hold the launch ping until the terms are accepted. */
    private var launchHeldForTerms = false

    /** Accepts the terms and sends the launch ping if [start] held it. */
    fun noteTermsAccepted() {
        AppPrefs.acceptTerms()
        applySharing()
        if (launchHeldForTerms && isAnalyticsReady) sendLaunched()
        // Cleared either way, so a held ping is sent at most once and is dropped if sharing is
        // still not allowed.
        launchHeldForTerms = false
    }

    /** Reports the library size last stored by [noteLibrarySize] and the current number of cloud
     *  accounts; either is null when unknown. */
    private fun sendLaunched() {
        Analytics.appLaunched(
            facts()?.getInt(KEY_LIBRARY_SIZE, -1)?.takeIf { it >= 0 },
            runCatching { AccountStore.accounts.size }.getOrNull(),
        )
    }

    /** Stores the library size; the next launch ping reports it. */
    fun noteLibrarySize(count: Int) {
        val prefs = facts() ?: return
        // Writes only on a change, so repeated equal counts cause no preference writes.
        if (prefs.getInt(KEY_LIBRARY_SIZE, -1) != count) prefs.edit().putInt(KEY_LIBRARY_SIZE, count).apply()
    }

    private fun facts(): SharedPreferences? = appContext?.getSharedPreferences(FACTS, Context.MODE_PRIVATE)

    // ---- onboarding timing ----

    /** When the first onboarding page was shown. */
    private var onboardingShownAt: Long? = null

    /** Which onboarding pages this person looked at. */
    private val onboardingPages = HashSet<Int>()

    /** Measured once: whichever `noteOnboarding*` ending fires first freezes the duration and the
     *  page count. */
    private var onboardingEnded: Pair<Long, Int>? = null

    fun noteOnboardingPage(page: Int) {
        if (onboardingShownAt == null) onboardingShownAt = System.currentTimeMillis()
        onboardingPages += page
    }

    private fun endOnboarding(): Pair<Long, Int>? {
        // A frozen result wins, so the duration from the hand-over to sign-in is not stretched by
        // the time the sign-in takes.
        onboardingEnded?.let { return it }
        val shownAt = onboardingShownAt ?: return null
        // At least one page is reported even if no page was noted; the result is cached so later
        // endings reuse the same numbers.
        return (System.currentTimeMillis() - shownAt to onboardingPages.size.coerceAtLeast(1))
            .also { onboardingEnded = it }
    }

    /** Marks onboarding done and reports it, with the duration and page count when timing started. */
    fun noteOnboardingDone(
        signIn: Analytics.OnboardingSignIn,
        reason: Analytics.FailureReason? = null,
    ) {
        AppPrefs.markOnboardingDone()
        // Onboarding completion is one of the three sharing conditions, so sharing is reapplied
        // before the report is sent.
        applySharing()
        // When no page was ever noted, the duration and visit count are sent as null.
        val (ms, visits) = endOnboarding() ?: (null to null)
        Analytics.onboardingCompleted(signIn, reason, ms, visits)
    }

    /** Marks onboarding done when it hands over to the sign-in; the report follows in
     *  [noteOnboardingSignInEnded]. */
    fun noteOnboardingHandedToSignIn() {
        AppPrefs.markOnboardingDone()
        applySharing()
        // Freeze the duration and page count now; they are sent when the sign-in ends.
        endOnboarding()
    }

    /** Reports the end of the sign-in that onboarding handed over to: a success when [reason] is null. */
    fun noteOnboardingSignInEnded(reason: Analytics.FailureReason?, webPageMs: Long? = null) {
        val ended = endOnboarding()
        Analytics.onboardingCompleted(
            if (reason == null) Analytics.OnboardingSignIn.SUCCESS else Analytics.OnboardingSignIn.FAILED,
            reason,
            ended?.first,
            ended?.second,
            webPageMs,
        )
    }

    /** Stores the user's sharing choice and applies it. */
    fun setSharing(enabled: Boolean) {
        AppPrefs.updateAnalyticsSharing(enabled)
        applySharing()
    }

    /** Tells every follower the current answer, then starts or stops [GalraTix] to match it. */
    fun applySharing() {
        val readyNow = isSharingAllowed
        // Followers first; one that throws is ignored.
        synchronized(readyWatchers) { readyWatchers.toList() }.forEach { watcher -> runCatching { watcher(readyNow) } }
        // Followers hear the answer even before start; GalraTix itself needs a context, so
        // nothing starts until start has run.
        val ctx = appContext ?: return
        if (readyNow && !started) {
            runCatching {
                val builder = GalraTix.Builder()
                    .appID("YOUR_GALRATIX_APP_ID")
                    // The per-install analytics id.
                    .defaultUser(AppPrefs.analyticsId)
                    .sendNewSessionBeganSignal(true)
                    .addProvider(DefaultPrefixProvider(SIGNAL_PREFIX, null))
                if (BuildConfig.DEBUG) builder.testMode(true).showDebugLogs(true)
                GalraTix.start(ctx, builder)
                // Set only after a successful start; if start throws, started stays false and a
                // later applySharing tries again.
                started = true
            }.onFailure { Log.w(TAG, "start failed: ${it.message}") }
        } else if (!readyNow && started) {
            runCatching { GalraTix.stop() }
            // Cleared even if stop throws, so the next allowed answer starts a fresh client.
            started = false
        }
    }

    private val readyWatchers = mutableListOf<(Boolean) -> Unit>()

    /** Registers a follower of the sharing answer and tells it the current answer right away.
     *  Anything the follower throws is swallowed. */
    fun follow(sender: (Boolean) -> Unit) {
        synchronized(readyWatchers) { readyWatchers += sender }
        // Called outside the lock; the answer may lag a concurrent applySharing, which will tell
        // this follower again.
        runCatching { sender(isSharingAllowed) }
    }

    /** Gives [Analytics] lazy readers for the billing tier and account. Idempotent. */
    fun readTierFromBilling() {
        Analytics.setTier { Analytics.Tier.of(BillingStore.entitlements) }
        Analytics.setAccount { BillingStore.analyticsAccount }
    }
}
