package com.bradania.zotero.observability

import com.bradania.zotero.onboarding.FirstStepsChecklist
import com.bradania.zotero.util.ClientPlatform
import java.util.concurrent.ConcurrentHashMap

object Analytics {

    /** Which account kind the user is signed in with. */
    enum class Account(val wire: String) {
        ZOTERO("zotero"), BRADANIA("bradania"), NONE("none"),
    }

    /** Which first-steps checklist event fired. */
    enum class ChecklistEvent(val wire: String) {
        SHOWN("shown"), DONE("done"), TAPPED("tapped"), DISMISSED("dismissed"), COMPLETED("completed"),
    }

    /** Why a sign-in or other tracked step failed. */
    enum class FailureReason(val wire: String) {
        NOT_CONFIGURED("not_configured"),
        UNSIGNED("unsigned"),
        UNBOUND("unbound"),
        NETWORK("network"),
        AUTH("auth"),
        CANCELLED("cancelled"),
        REJECTED("rejected"),
        UNKNOWN("unknown");

        /** Network trouble, cancels and rejections alone are not worth a crash report. */
        internal val reasonAloneWarrantsCrashReport: Boolean
            get() = this != NETWORK && this != CANCELLED && this != REJECTED
    }

    /** How the onboarding sign-in step ended. */
    enum class OnboardingSignIn(val wire: String) {
        SUCCESS("success"), FAILED("failed"), SKIPPED("skipped"), ALREADY_SIGNED_IN("already_signed_in"), DEMO("demo"),
    }

    /** The screens reported by [screen]. */
    enum class Screen(val wire: String) {
        LIBRARY("library"), READER("reader"), ONBOARDING("onboarding"),
    }

    /** What the onboarding try card did. */
    enum class TryCardEvent(val wire: String) { SHOWN("shown"), TAPPED("tapped"), DISMISSED("dismissed") }

    /** The feature a try card points at. */
    enum class TryCardFeature(val wire: String) {
        INK("ink"), SPLIT("split"),
    }

    /**
     * Read when a signal is built; while null, that value is not known.
     */
    @Volatile var tier: (() -> Tier)? = null
    @Volatile var account: (() -> Account)? = null

    /** Who sells this install's supporter tier. When unset, [store] falls back to the
     * platform's own store. */
    @Volatile var purchaseStore: (() -> Store)? = null

    /** Sweep outcomes: a clean run is `completed`, a cut-short one is `stopped_early`. */
    const val SWEEP_COMPLETED = "completed"
    const val SWEEP_STOPPED_EARLY = "stopped_early"

    const val PDF_ADD_STAGE_BEFORE_CREATE = "before_create"

    const val LAYOUT_FINGERPRINT_SIGNAL = "Reading.layoutFingerprint"

    /**
     * Accepts a bare DOI or one prefixed by "doi:" or a doi.org link, over http or https with
     * optional "dx.", matched case-insensitively; the registrant part must be 4 to 9 digits and
     * the suffix must have no whitespace.
     */
    private val DOI_QUERY = Regex("^(doi:\\s*|https?://(dx\\.)?doi\\.org/)?10\\.\\d{4,9}/\\S+$", RegexOption.IGNORE_CASE)

    /** Why a reader open found nothing to open. */
    const val REASON_NOT_FOUND = "not_found"
    const val REASON_UNREADABLE = "unreadable"

    /**
     * Built from a concurrent map, so it can take additions from several threads at once.
     */
    private val failedToOpen: MutableSet<String> = ConcurrentHashMap.newKeySet()

    /**
     * A ceiling in milliseconds, so 60000 is one minute.
     */
    const val COLD_START_CEILING_MS = 60000L

    @Volatile var recorder: ((String, Map<String, String>) -> Unit)? = null
    @Volatile var floatRecorder: ((String, Double) -> Unit)? = null

    /**
     * Keys taken as shared across signals, so per-event maps should not reuse these names.
     */
    private val commonParameterKeys = setOf("tier", "account", "store", "edition")

    /** Who sells the supporter tier, by store. */
    enum class Store(val wire: String) {
        APP_STORE("app_store"), PLAY("play"), PADDLE("paddle");
    }
    val store: Store
        get() = purchaseStore?.invoke() ?: if (ClientPlatform.isAndroid) Store.PLAY else Store.PADDLE

    fun appLaunched(
        libraryCount: Int? = null,
        accounts: Int? = null,
        groups: Int? = null,
        ai: AILaunchFacts? = null,
    ) {
        val params = mutableMapOf<String, String>()
        // Each count is sent only as a band, never raw, and only when the caller passed it.
        libraryCount?.let { params["library"] = UsageMeter.Band.library(it) }
        accounts?.let { params["accounts"] = UsageMeter.Band.accounts(it) }
        groups?.let { params["groups"] = UsageMeter.Band.groups(it) }
        // The provider and paired-PC flag are optional within the AI facts; only the engine is
        // always sent.
        ai?.let {
            params["ai"] = it.engine.analyticsWire
            it.provider?.let { p -> params["ai_provider"] = p }
            it.pairedPC?.let { pc -> params["pc"] = flag(pc) }
        }
        signal("App.launched", params)
    }

    // MARK: Screens

    fun screen(screen: Screen, via: OpenVia? = null) {
        val params = mutableMapOf("name" to screen.wire)
        // The opening route is only sent for the reader; a via passed with any other screen is
        // dropped.
        if (screen == Screen.READER && via != null) params["via"] = via.wire
        signal("Screen.viewed", params)
    }

    // MARK: Onboarding

    /** The optional measurements are left out of the signal when null. */
    fun onboardingCompleted(
        signIn: OnboardingSignIn,
        reason: FailureReason? = null,
        durationMs: Long? = null,
        pagesSeen: Int? = null,
        webPageMs: Long? = null,
        cancels: Int? = null,
    ) {
        val params = mutableMapOf("signIn" to signIn.wire)
        reason?.let { params["reason"] = it.wire }
        // Milliseconds are turned into fractional seconds before banding, so 1500 becomes 1.5.
        durationMs?.let { params["duration"] = UsageMeter.Band.seconds(it / 1000.0) }
        pagesSeen?.let { params["pages_seen"] = pagesBand(it) }
        // The web page time is banded in seconds too, so 2500 ms goes in as 2.5.
        webPageMs?.let { params["web"] = UsageMeter.Band.webPage(it / 1000.0) }
        cancels?.let { params["cancels"] = cancelsBand(it) }
        signal("Onboarding.completed", params)
    }

    /**
     * Counts of 10 or more collapse to "10+" and negatives read as "0", so 3 gives "3", 12 gives
     * "10+" and -2 gives "0".
     */
    fun pagesBand(pages: Int): String = when {
        pages >= 10 -> "10+"
        else -> pages.coerceAtLeast(0).toString()
    }
    fun onboardingChecklist(event: ChecklistEvent, step: FirstStepsChecklist.Step? = null) {
        signal(
            "Onboarding.checklist",
            buildMap {
                put("event", event.wire)
                step?.let { put("step", it.wire) }
                // The install age goes with every checklist event, so each event can be tied to
                // how long the app has been installed.
                put("days_since_install", Milestones.installAge())
            },
        )
    }

    fun onboardingTryCard(event: TryCardEvent, feature: TryCardFeature? = null) {
        signal(
            "Onboarding.tryCard",
            buildMap {
                put("event", event.wire)
                feature?.let { put("feature", it.wire) }
                put("days_since_install", Milestones.installAge())
            },
        )
    }

    fun onboardingAfterCancel(action: AfterCancelAction) {
        signal("Onboarding.afterCancel", mapOf("action" to action.wire))
    }

    // MARK: Review asks

    /** The in-app review was asked for. */
    fun reviewPrompted(trigger: ReviewTrigger) {
        signal(
            "Review.prompted",
            mapOf("trigger" to trigger.wire, "days_since_install" to Milestones.installAge()),
        )
    }

    /** `"0"`, `"1"`, `"2+"`. */
    fun cancelsBand(cancels: Int): String = when {
        // Anything below one, negatives included, reports as "0", so the band never holds a raw
        // count above 2.
        cancels < 1 -> "0"
        cancels == 1 -> "1"
        else -> "2+"
    }

    // MARK: Auth

    fun authSignedIn(origin: SignInOrigin, webPageMs: Long? = null, via: SignInVia = SignInVia.WEB) {
        signal(
            "Auth.signed_in",
            buildMap {
                put("from", origin.wire)
                webPageMs?.let { put("web", UsageMeter.Band.webPage(it / 1000.0)) }
                // WEB is the default and is left out, so a missing "via" means the web sign-in.
                if (via != SignInVia.WEB) put("via", via.wire)
            },
        )
    }

    fun authSignedOut() = signal("Auth.signed_out")
    fun authFailed(
        reason: FailureReason,
        origin: SignInOrigin,
        webPageMs: Long? = null,
        page: SignInPage? = null,
        via: SignInVia = SignInVia.WEB,
    ) {
        signal(
            "Auth.failed",
            buildMap {
                put("reason", reason.wire)
                put("from", origin.wire)
                webPageMs?.let { put("web", UsageMeter.Band.webPage(it / 1000.0)) }
                page?.let { put("page", it.wire) }
                // As in sign-in, the default WEB route sends no "via" key.
                if (via != SignInVia.WEB) put("via", via.wire)
            },
        )
    }
}
