package com.bradania.zotero.observability

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import com.bradania.mendeley.ai.AIEngine
import com.bradania.zotero.ai.OwnKey
import com.bradania.zotero.ai.OwnKeyMessage
import com.bradania.mendeley.ai.OwnKeyProvider
import com.bradania.zotero.billing.Entitlements
import com.bradania.zotero.billing.OpenRepairFirst
import com.bradania.zotero.billing.StudentUpgradeEligibility
import com.bradania.zotero.edition.BradaniaEdition
import com.bradania.zotero.filesync.LinkedFileException
import com.bradania.zotero.filesync.WebDavHint
import com.bradania.zotero.filesync.WebDavNotConfigured
import com.bradania.zotero.filesync.WebDavNotVerified
import com.bradania.zotero.handoff.StudentHandoffCenter
import com.bradania.zotero.help.DesktopLink
import com.bradania.zotero.onboarding.FirstStepsChecklist
import com.bradania.zotero.reading.LayoutFingerprint
import com.bradania.zotero.sync.SyncFailureStatus
import com.bradania.zotero.translation.TranslationOffload
import com.bradania.zotero.util.ClientPlatform
import com.bradania.zotero.webdav.ServerCheck
import com.bradania.mendeley.webdav.ServerKind
import com.bradania.mendeley.webdav.ServerUrl
import com.bradania.zotero.webdav.WebDavError
import com.bradania.zotero.zotero.ZoteroApiException
import com.bradania.zotero.zotero.ZoteroRateLimitedException
import com.bradania.zotero.zotero.ZoteroRefusal
import com.bradania.zotero.zotero.ZoteroServiceUnavailableException
import com.bradania.zotero.zotero.zoteroRefusal
import com.galratix.sdk.GalraTix
import java.io.IOException
import java.io.InterruptedIOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.time.Instant
import java.time.ZoneId
import java.util.HashSet
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import javax.net.ssl.SSLException
import com.bradania.zotero.observability.ReadingTally

object Analytics {
    /** Which account kind the user is signed in with. */
    enum class Account(val wire: String) {
        ZOTERO("zotero"), BRADANIA("bradania"), NONE("none"),
    }

    /** Which first-steps checklist event fired. */
    enum class ChecklistEvent(val wire: String) {
        SHOWN("shown"), DONE("done"), TAPPED("tapped"), DISMISSED("dismissed"), COMPLETED("completed"),
    }

    /** Why an operation failed. There are eight of these. */
    enum class FailureReason(val wire: String) {
        /**
         * The crash-report rule below tests against NETWORK, CANCELLED and REJECTED by name, so
         * any reason added here warrants a crash report unless it is added to that test.
         */
        NOT_CONFIGURED("not_configured"),
        UNSIGNED("unsigned"),
        UNBOUND("unbound"),
        NETWORK("network"),
        AUTH("auth"),
        CANCELLED("cancelled"),
        REJECTED("rejected"),
        UNKNOWN("unknown"),
        ;

        /**
         * Whether an error with [this] reason on it warrants a crash report.
         *
         * [NETWORK], [CANCELLED] and [REJECTED] do not; everything else does.
         */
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

    @Volatile private var account: (() -> Account)? = null

    @JvmName("pointTier")
    fun setTier(provider: () -> Tier) {
        tier = provider
    }

    fun setAccount(provider: () -> Account) {
        account = provider
    }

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

    /** What an export produced. */
    enum class ExportKind(val wire: String) {
        PACKAGE("package"),
        ARCHIVE("archive"),
        FIGURES("figures"),
        SECTIONS("sections"),
        THEME_MARKDOWN("theme_markdown"),
        THEME_DOCX("theme_docx"),
        THEME_ZOTERO("theme_zotero"),
    }

    /** How much an export covered. */
    enum class ExportScope(val wire: String) { PAPER("paper"), CARD("card"), BATCH("batch"), LIBRARY("library") }

    /** Which sync rail ran. */
    enum class SyncScope(val wire: String) { ANNOTATIONS("annotations"), LIBRARY("library"), INK("ink") }

    enum class SyncTrigger(val wire: String) {
        OPEN("open"),
        MANUAL("manual"),
        BACKGROUND("background"),
        LEAVE("leave"),
        RETRY("retry"),
        EDIT("edit"),
    }

    /**
     * A Zotero theme export. The outcome words are recorded as given.
     */
    fun themeZoteroExported(
        outcome: String,
        tag: Boolean,
        collection: Boolean,
    ) {
        // The outcome string is sent unchanged, so a change of wording by the caller shows up as a
        // new value.
        signal(
            "Export.completed",
            mapOf(
                "kind" to ExportKind.THEME_ZOTERO.wire,
                "outcome" to outcome,
                "tag" to flag(tag),
                "collection" to flag(collection),
            ),
        )
        // Shares the Export.completed event name with exportCompleted, so both land in the same
        // stream, told apart by kind.
        Milestones.reach(Milestones.Step.FIRST_EXPORT)
    }

    /**
     * The Zotero theme check ran. The outcome words are recorded as given.
     */
    fun themeZoteroChecked(outcome: String) {
        signal("Theme.zoteroChecked", mapOf("outcome" to outcome))
    }

    /**
     * Counts are sent as bands. Every export also reaches the first-export milestone.
     */
    fun exportCompleted(
        kind: ExportKind,
        scope: ExportScope? = null,
        papers: Int? = null,
        items: Int? = null,
        empty: Boolean? = null,
        copied: Boolean? = null,
    ) {
        signal(
            "Export.completed",
            buildMap {
                put("kind", kind.wire)
                scope?.let { put("scope", it.wire) }
                // Only the band goes out, never the exact number.
                papers?.let { put("papers", UsageMeter.Band.count(it)) }
                items?.let { put("items", UsageMeter.Band.count(it)) }
                empty?.let { put("empty", flag(it)) }
                copied?.let { put("copied", flag(it)) }
            },
        )
        // Reached on every call, whatever the scope, counts or the empty flag say.
        Milestones.reach(Milestones.Step.FIRST_EXPORT)
    }

    fun paywallDismissed(
        context: String,
        gate: PaywallGate? = null,
    ) {
        purchase(
            "Purchase.paywallDismissed",
            buildMap {
                put("context", context)
                gate?.let { put("gate", it.wire) }
            },
        )
    }

    /**
     * The wire words are part of the event data; renaming one splits the recorded history.
     */
    enum class TrialExpirySeen(val wire: String) {
        OPEN("open"),
        LATER("later"),
    }

    fun trialStarted() {
        purchase("Purchase.trialStarted")
    }

    fun trialExpired(seen: TrialExpirySeen) {
        purchase("Purchase.trialExpired", mapOf("seen" to seen.wire))
    }

    /**
     * Unlike [paywallDismissed], also carries the facts about why the paywall came up.
     */
    fun paywallShown(
        context: String,
        gate: PaywallGate? = null,
    ) {
        purchase(
            "Purchase.paywallShown",
            buildMap {
                put("context", context)
                gate?.let { put("gate", it.wire) }
                // Added after context and gate, so any fact returned under the key "context" or
                // "gate" replaces the value put just above.
                putAll(paywallCameUp(context, gate))
            },
        )
    }

    /**
     * Without a `source` the event carries no facts.
     */
    fun purchaseCompleted(
        source: Store? = null,
        trialStartedAt: Long? = null,
    ) {
        // trialStartedAt is only read when a source is given; without one it is dropped.
        purchase("Purchase.completed", source?.let { completedFacts(it, trialStartedAt) } ?: emptyMap())
    }

    fun purchaseFailed(
        kind: String,
        failure: PurchaseFailure,
        product: String? = null,
        gate: PaywallGate? = null,
    ) {
        purchase(
            "Purchase.failed",
            buildMap {
                put("kind", kind)
                put("reason", failure.reason.wire)
                // Optional keys are left out rather than sent as null, so a missing detail,
                // product or gate has no key.
                failure.detail?.let { put("detail", it) }
                product?.let { put("product", it) }
                gate?.let { put("gate", it.wire) }
            },
        )
    }

    enum class RestoreOutcome(val wire: String) { RESTORED("restored"), NOTHING("nothing"), FAILED("failed") }

    fun purchaseRestored(outcome: RestoreOutcome) {
        purchase("Purchase.restored", mapOf("outcome" to outcome.wire))
    }

    /** A paywall gate answered by reopening the paper whose open failed, ahead of the paywall. */
    fun purchaseRepairFirst(gate: PaywallGate, cause: OpenRepairFirst.Cause) {
        purchase("Purchase.repairFirst", mapOf("gate" to gate.wire, "cause" to cause.wire))
    }

    /**
     * `outcome` tells a sweep that finished from one that stopped early; `fixed` is sent as a band.
     */
    fun sortIndexSwept(
        fixed: Int,
        completed: Boolean,
    ) {
        signal(
            "SortIndex.swept",
            mapOf("fixed" to UsageMeter.Band.count(fixed), "outcome" to if (completed) "completed" else "stopped_early"),
        )
    }

    /** Counts are sent as bands. */
    fun syncSucceeded(
        scope: SyncScope? = null,
        trigger: SyncTrigger? = null,
        counts: SyncCounts? = null,
    ) {
        signal(
            "Sync.succeeded",
            buildMap {
                scope?.let { put("scope", it.wire) }
                trigger?.let { put("trigger", it.wire) }
                // All four counts are sent together or none at all.
                counts?.let {
                    put("pulled", UsageMeter.Band.count(it.pulled))
                    put("pushed", UsageMeter.Band.count(it.pushed))
                    put("conflicts", UsageMeter.Band.count(it.conflicts))
                    put("pending", UsageMeter.Band.count(it.pending))
                }
            },
        )
        // Library metadata passes do not count toward the first-sync milestone.
        if (scope != SyncScope.LIBRARY) Milestones.reach(Milestones.Step.FIRST_SYNC)
    }

    fun syncFailed(
        reason: FailureReason,
        scope: SyncScope? = null,
        trigger: SyncTrigger? = null,
        status: SyncFailureStatus? = null,
    ) {
        signal(
            "Sync.failed",
            buildMap {
                put("reason", reason.wire)
                scope?.let { put("scope", it.wire) }
                trigger?.let { put("trigger", it.wire) }
                status?.let { put("status", it.wire) }
            },
        )
    }

    fun syncFailed(
        failure: SyncFailure,
        scope: SyncScope? = null,
        trigger: SyncTrigger? = null,
    ) {
        // The failure's status is forwarded as given; a null status leaves the key out.
        syncFailed(failure.reason, scope, trigger, failure.status)
    }

    fun syncFailed(
        error: Throwable,
        scope: SyncScope? = null,
        trigger: SyncTrigger? = null,
    ) {
        // The reason and status come from SyncFailure.of, so the mapping from exception to reason
        // lives there.
        syncFailed(SyncFailure.of(error), scope, trigger)
    }

    fun syncCompleted(
        pushFailures: Int,
        permanentPushFailures: Int,
        scope: SyncScope? = null,
        trigger: SyncTrigger? = null,
        counts: SyncCounts? = null,
        linePushFailures: Int = 0,
        firstPushStatus: SyncFailureStatus? = null,
    ) {
        // The choice between success and failure rests on push counts alone; the same call reports
        // either Sync.succeeded or Sync.failed, never both.
        val failure = syncOutcomeFailure(pushFailures, permanentPushFailures, linePushFailures, firstPushStatus)
        if (failure == null) syncSucceeded(scope, trigger, counts) else syncFailed(failure, scope, trigger)
    }

    fun syncOutcome(
        pushFailures: Int,
        permanentPushFailures: Int,
    ): FailureReason? =
        when {
            // Permanent failures are checked first, so a pass with any permanent failure reads as
            // REJECTED even when transient failures also happened.
            permanentPushFailures > 0 -> FailureReason.REJECTED
            pushFailures > 0 -> FailureReason.UNKNOWN
            else -> null
        }

    /**
     * Transient push failures read as network trouble when all of them were line-level push failures.
     */
    fun syncOutcomeFailure(
        pushFailures: Int,
        permanentPushFailures: Int,
        linePushFailures: Int = 0,
        firstPushStatus: SyncFailureStatus? = null,
    ): SyncFailure? =
        when (syncOutcome(pushFailures, permanentPushFailures)) {
            null -> null
            // A rejected outcome carries no status, so firstPushStatus is dropped here.
            FailureReason.REJECTED -> SyncFailure(FailureReason.REJECTED)
            else -> SyncFailure(
                if (linePushFailures >= pushFailures - permanentPushFailures) FailureReason.NETWORK else FailureReason.UNKNOWN,
                firstPushStatus ?: SyncFailureStatus.PARTIAL,
            )
        }

    /**
     * Sends "tapped" every time, but "from" only when the hint came from the banner. A missing key
     * therefore means a hint shown anywhere other than the banner.
     */
    /** The host is never sent, only the server kind and the scheme. */
    fun webDavConfigured(serverKind: ServerKind, scheme: ServerUrl.Scheme) =
        signal("WebDAV.configured", mapOf("serverKind" to serverKind.wire, "scheme" to scheme.wire))

    /** [created] marks a result that came from creating the folder rather than a plain check. */
    fun webDavVerified(outcome: ServerCheck.Outcome, serverKind: ServerKind, created: Boolean = false) =
        signal("WebDAV.verified", buildMap {
            put("outcome", outcome.wire)
            put("serverKind", serverKind.wire)
            if (created) put("action", "create")
        })

    /** [via] names what carried the file when it was not a plain WebDAV download. */
    fun webDavDownloaded(outcome: WebDavDownload, bytes: Long? = null, via: WebDavVia? = null) =
        signal("WebDAV.downloaded", buildMap {
            put("outcome", outcome.wire)
            bytes?.let { put("size", bytesBand(it)) }
            via?.let { put("via", it.wire) }
        })

    fun webDavHinted(tapped: Boolean, banner: Boolean = false) =
        signal("WebDAV.hinted", buildMap {
            put("tapped", flag(tapped))
            if (banner) put("from", "banner")
        })

    /**
     * These values describe the result of resolving a linked file. Only OK is a success, and each
     * other constant names a distinct way it stopped.
     */
    enum class LinkedOutcome(val wire: String) {
        OK("ok"),
        NOT_FOUND("not_found"),
        NO_BASE("no_base"),
        UNSAFE("unsafe"),
        NO_PERMISSION("no_permission"),
        UNREADABLE("unreadable"),
    }

    /** Which storage provider a linked file was found in. */
    enum class LinkedProvider(val wire: String) {
        /**
         * Each wire string is the token sent with an event, so renaming one splits the recorded
         * data from earlier events even if the enum name stays.
         */
        DROPBOX("dropbox"), GDRIVE("gdrive"), ONEDRIVE("onedrive"),
        ICLOUD("icloud"), BOX("box"), LOCAL("local"), OTHER("other"),
    }

    /** Which step found a linked file. */
    enum class LinkedVia(val wire: String) {
        RELATIVE("relative"), LEARNED("learned"), SUFFIX("suffix"), MANUAL("manual"),
    }

    /** A linked file resolved: how it ended and, when known, which step found it —
     *  codes only, never a path or a file name. */
    fun linkedFileResolved(outcome: LinkedOutcome, via: LinkedVia? = null) =
        signal("LinkedFile.resolved", buildMap {
            put("outcome", outcome.wire)
            // "via" is left out instead of being sent empty when no step is known, for example on
            // a not_found outcome.
            if (via != null) put("via", via.wire)
        })

    /** The reader picked the shared folder that resolved a linked file. */
    fun linkedFileBaseChosen(provider: LinkedProvider) =
        signal("LinkedFile.baseChosen", mapOf("provider" to provider.wire))

    /** Why a WebDAV pdf download didn't land on the device. `not_verified` sorts by
     *  the tripped probe's outcome; a bare `IOException` counts as network. */
    enum class WebDavDownload(val wire: String) {
        OK("ok"), NOT_ON_SERVER("not_on_server"), AUTH("auth"),
        INVALID_ZIP("invalid_zip"), HASH_MISMATCH("hash_mismatch"),
        RATE_LIMITED("rate_limited"), NETWORK("network"), OTHER("other"),
    }

    /**
     * Branch order matters: a WebDavError subtype that is also an IOException must be matched
     * before the bare IOException arm, or it would be counted as network instead of its own code.
     */
    fun webDavDownloadOutcome(error: Throwable): WebDavDownload = when (error) {
        is WebDavNotVerified -> when (error.check.outcome) {
            ServerCheck.Outcome.AUTH -> WebDavDownload.AUTH
            // An unreachable probe counts as network, the same as a plain IOException thrown
            // during the transfer.
            ServerCheck.Outcome.UNREACHABLE -> WebDavDownload.NETWORK
            else -> WebDavDownload.OTHER
        }
        is WebDavError.Auth -> WebDavDownload.AUTH
        is WebDavError.InvalidZip, is WebDavError.FileNotInZip -> WebDavDownload.INVALID_ZIP
        is WebDavError.HashMismatch -> WebDavDownload.HASH_MISMATCH
        is WebDavError.RateLimited -> WebDavDownload.RATE_LIMITED
        is WebDavError.Unreachable, is IOException -> WebDavDownload.NETWORK
        else -> WebDavDownload.OTHER
    }

    /** Why an attachment upload stopped short of landing: the mount is out of room
     *  (`insufficient_storage`), the file is too large (`too_large`), or the server
     *  is shedding load (`rate_limited`). `not_verified` sorts by the tripped probe's
     *  outcome. */
    enum class WebDavUpload(val wire: String) {
        OK("ok"), AUTH("auth"), INSUFFICIENT_STORAGE("insufficient_storage"),
        TOO_LARGE("too_large"), RATE_LIMITED("rate_limited"), NETWORK("network"),
        // Their copy was kept instead of ours.
        KEPT_THEIRS("kept_theirs"), OTHER("other"),
    }

    /**
     * Same order rule as the download mapping. Only this mapping sends a Zotero rate-limit to
     * rate_limited and lets the not-verified probe report insufficient storage; a download never
     * yields either.
     */
    fun webDavUploadOutcome(error: Throwable): WebDavUpload = when (error) {
        is WebDavNotVerified -> when (error.check.outcome) {
            ServerCheck.Outcome.AUTH -> WebDavUpload.AUTH
            ServerCheck.Outcome.UNREACHABLE -> WebDavUpload.NETWORK
            ServerCheck.Outcome.INSUFFICIENT_STORAGE -> WebDavUpload.INSUFFICIENT_STORAGE
            else -> WebDavUpload.OTHER
        }
        is WebDavError.Auth -> WebDavUpload.AUTH
        is WebDavError.InsufficientStorage -> WebDavUpload.INSUFFICIENT_STORAGE
        is WebDavError.TooLarge -> WebDavUpload.TOO_LARGE
        is WebDavError.RateLimited, is ZoteroRateLimitedException -> WebDavUpload.RATE_LIMITED
        is WebDavError.Unreachable, is IOException -> WebDavUpload.NETWORK
        else -> WebDavUpload.OTHER
    }

    /** A structure build ran: its wall time, raw and as a band, and the page count
     *  as a band, nothing identifying the paper. */
    fun astBuilt(success: Boolean, pageBand: String, durationMs: Long, source: String, trigger: String = "open") =
        signal(
            "Structure.built",
            mapOf(
                "success" to if (success) "1" else "0",
                "pages" to pageBand,
                "duration_ms" to durationMs.toString(),
                "duration" to UsageMeter.Band.millis(durationMs),
                "source" to source,
                "trigger" to trigger,
            ),
            floatValue = durationMs.toDouble(),
        )

    /** A scan OCR run finished: its outcome, the page band and how long it took. */
    fun ocrBuilt(outcome: String, pageBand: String, durationMs: Long) =
        signal(
            "OCR.built",
            mapOf(
                "outcome" to outcome,
                "pages" to pageBand,
                "duration_ms" to durationMs.toString(),
                "duration" to UsageMeter.Band.millis(durationMs),
            ),
            floatValue = durationMs.toDouble(),
        )

    /** Why reading mode was unavailable for a paper. */
    enum class ReadingUnavailableReason(val wire: String) {
        SCANNED("scanned"), UNREADABLE("unreadable"), STRUCTURE("structure"), BLOCKS("blocks"),
    }

    /** Why reading mode did not run, with the stage it stopped at and what the paper
     *  looked like. */
    fun readingModeUnavailable(stage: String, pageBand: String, source: String, textLayer: String, reason: ReadingUnavailableReason) =
        signal(
            "ReadingMode.unavailable",
            mapOf(
                "stage" to stage,
                "pages" to pageBand,
                "source" to source,
                "text_layer" to textLayer,
                "reason" to reason.wire,
            ),
        )

    /** Which engine answered a translation. */
    enum class TranslationEngine(val wire: String) {
        THIS_DEVICE("this_device"), PC("pc"), OWN_KEY("own_key"), SYSTEM("system"),
    }

    /** A term got translated: where the tap came from and which engine answered. */
    fun translationRan(surface: TranslationSurface, engine: TranslationEngine) =
        signal(
            "Translation.ran",
            mapOf(
                "surface" to surface.wire,
                "engine" to engine.wire,
            ),
        )

    /** A workbench split session closed: for how long, whether both panes showed the
     *  same document, how many figure pins it left, and the split direction if known.
     *  Says nothing identifying about the papers or the pins. */
    fun workbenchSplitSession(durationMs: Long, sameDocument: Boolean, figurePins: Int, direction: SplitDirection? = null) =
        signal("Workbench.split", buildMap {
            // The time is banded in seconds, so 90500 ms is passed as 90.5. Unlike the raw
            // duration_ms in the structure and OCR signals, no exact time goes out with this
            // signal.
            put("duration", UsageMeter.Band.seconds(durationMs / 1000.0))
            put("same_document", if (sameDocument) "1" else "0")
            put("figure_pins", UsageMeter.Band.count(figurePins))
            if (direction != null) put("direction", direction.wire)
        })

    /** Figures bookmarked, as a band. */
    fun figurePins(count: Int) =
        signal("Workbench.figurePins", mapOf("count" to UsageMeter.Band.count(count)))

    /** Ink stroke counts: PDF-surface strokes and reading-mode strokes, both as bands,
     *  plus the reading share. */
    fun inkStrokes(pdf: Int, reading: Int) =
        signal(
            "Ink.strokes",
            mapOf(
                "pdf" to UsageMeter.Band.count(pdf),
                "reading" to UsageMeter.Band.count(reading),
                // Integer percent of strokes drawn in reading mode; no strokes reads 0.
                "reading_pct" to (reading * 100 / maxOf(1, pdf + reading)).toString(),
            ),
        )

    /** A batch notes export ran: its size as a band and whether section labels went
     *  in. Also counts as the first-export milestone. */
    fun notesExported(count: Int, sectioned: Boolean) {
        signal("Export.notes", mapOf("count" to UsageMeter.Band.count(count), "sectioned" to if (sectioned) "1" else "0"))
        // The signal goes out before the milestone is reached, so the export event is never
        // missing even when the milestone was already reached.
        Milestones.reach(Milestones.Step.FIRST_EXPORT)
    }

    /** Notes were sent back to Zotero as a child note: a band, and through
     *  [Milestones.reach], the same first-export step a notes export earns. */
    fun notesSentToZotero(count: Int) {
        signal("Export.zoteroNote", mapOf("count" to UsageMeter.Band.count(count)))
        // This shares its milestone step with the batch export. A paper sent to Zotero and a batch
        // notes export both count as the first export.
        Milestones.reach(Milestones.Step.FIRST_EXPORT)
    }

    /** A Pencil gesture fired: which action it mapped to. */
    fun pencilGesture(action: PencilGesture) =
        signal("Pencil.gesture", mapOf("action" to action.wire))

    /** A reading session ended: how long it lasted, which modes it used, how many
     *  searches and figure pins it had, and the [ReadingTally] parameters when given. */
    fun readingSession(durationMs: Long, modes: Set<String>, searches: Int, figurePins: Int, tally: ReadingTally? = null) =
        signal("Reading.session", buildMap {
            put("duration", UsageMeter.Band.seconds(durationMs / 1000.0))
            // Sorting first makes the same set of modes always give one key: {"reading","pdf"}
            // sends "pdf+reading". An empty set sends "none" rather than an empty string.
            put("modes", modes.sorted().joinToString("+").ifEmpty { "none" })
            put("searches", UsageMeter.Band.count(searches))
            put("figure_pins", UsageMeter.Band.count(figurePins))
            // The tally's keys are added last, so a tally key that matches one of the four above
            // overwrites it.
            if (tally != null) putAll(tally.parameters())
        })

    /** One paper's reading-mode layout fingerprint. */
    fun layoutFingerprint(fingerprint: LayoutFingerprint) =
        signal("Reading.layoutFingerprint", fingerprint.signalParameters)

    /** A plain search ran: its scope, word count and hits. */
    fun search(scope: String, words: Int, hits: Int) = sendSearch(Search.plain(scope, words, hits))

    /** An in-paper search ran: where it was done and how it went. `words` is what the
     *  query was made of, never the query itself. */
    fun searchInPaper(words: Int, hits: Int, surface: Surface, scope: String = "reader") =
        sendSearch(Search.inPaper(words, hits, surface, scope))

    /** A cross-paper search ran: its scope, word count and hits, with [byKind]
     *  splitting the hits by result kind. */
    fun searchCrossPaper(scope: String, words: Int, hits: Int, byKind: CrossPaperHits = CrossPaperHits()) =
        sendSearch(Search.crossPaper(scope, words, hits, byKind))

    /** A library search ran: words, hits and the field scope. Never the query. */
    fun searchLibraryField(words: Int, hits: Int, field: SearchField) =
        sendSearch(Search.libraryField(words, hits, field))

    /**
     * Every search wrapper goes through here, so any kind of search also reaches the first-search
     * milestone.
     */
    private fun sendSearch(search: Pair<String, Map<String, String>>) {
        signal(search)
        Milestones.reach(Milestones.Step.FIRST_SEARCH)
    }

    /**
     * Bands a search's word count: 0 or 1 gives "1", 2 and 3 give "2-3", anything above gives
     * "4+". Zero and negatives fall in the lowest band, so an empty query never gets a band of its
     * own.
     */
    fun wordsBand(words: Int) = when {
        words <= 1 -> "1"
        words <= 3 -> "2-3"
        else -> "4+"
    }

    /** Whitespace-separated term count of a search query. */
    fun wordCount(query: String): Int = query.trim().split(Regex("\\s+")).count { it.isNotEmpty() }

    /**
     * How the search query is shaped — never the query itself.
     */
    enum class SearchField(val wire: String) {
        // The wire strings are what the events carry, so renaming a constant is fine but changing
        // a string splits the data.
        TEXT("text"), DOI("doi"), TAG("tag");
    }

    /**
     * Whitespace is trimmed before both checks, so " #ml " reads as a tag.
     */
    fun searchField(query: String): SearchField {
        val q = query.trim()
        return when {
            // The tag check runs first, so a query starting with # is a tag even if the rest looks
            // like a DOI.
            q.startsWith("#") -> SearchField.TAG
            DOI_QUERY.matches(q) -> SearchField.DOI
            else -> SearchField.TEXT
        }
    }

    /**
     * A command was used. [action] is the action id; [via] records which input it
     * arrived through. [count] is banded and [remapped] tells whether it arrived on
     * a non-default binding.
     */
    fun commandUsed(action: String, via: CommandVia, count: Int, remapped: Boolean) = signal(
        "Command.used",
        mapOf(
            "action" to action,
            "via" to via.wire,
            "count" to UsageMeter.Band.count(count),
            "remapped" to flag(remapped),
        ),
    )

    /**
     * A shortcut was changed. [action] is left out of the event when it is `null`.
     */
    fun keysRemapped(action: String?, kind: RemapKind) = signal(
        "Keys.remapped",
        buildMap {
            // Keeps the action key absent, for instance on a reset of every entry, instead of
            // sending a null value.
            action?.let { put("action", it) }
            put("kind", kind.wire)
        },
    )

    /**
     * A user-chosen setting was changed to [value].
     */
    fun settingChanged(setting: Setting, value: String) = signal(
        "Settings.changed",
        mapOf("key" to setting.wire, "value" to value),
    )

    /** A boolean setting was changed — reported as `on` / `off`. */
    fun settingChanged(setting: Setting, on: Boolean) =
        settingChanged(setting, if (on) "on" else "off")

    /**
     * The font-zoom scale, banded coarsely so the raw value stays out of the
     * event stream.
     */
    fun fontSizeBand(scale: Float): String = when {
        // The bounds run in order and the upper ones are inclusive: 0.9 gives "m", 1.1 gives "m",
        // 1.4 gives "l", 1.5 gives "xl".
        scale < 0.9f -> "s"
        scale <= 1.1f -> "m"
        scale <= 1.4f -> "l"
        else -> "xl"
    }

    /**
     * An account changed. Only counts and shapes — never the email.
     * [accounts] is banded.
     */
    fun accountChanged(action: AccountAction, accounts: Int) = signal(
        "Account.changed",
        mapOf("action" to action.wire, "accounts" to UsageMeter.Band.accounts(accounts)),
    )

    /**
     * Email sign-in started. [from] is the origin; the later sign-in events name
     * the same origin.
     */
    fun emailSignInPrompted(from: EmailSignInOrigin) =
        signal("EmailSignIn.prompted", mapOf("from" to from.wire))

    /** A code was requested. [resend] separates a first request from a retry. */
    fun emailSignInCodeRequested(from: EmailSignInOrigin, resend: Boolean) = signal(
        "EmailSignIn.codeRequested",
        mapOf("from" to from.wire, "resend" to flag(resend)),
    )

    /**
     * A code was accepted.
     */
    fun emailSignInVerified(from: EmailSignInOrigin) =
        signal("EmailSignIn.verified", mapOf("from" to from.wire))

    /** A step failed. [reason] is a fixed bucket — never the raw response. */
    fun emailSignInFailed(
        from: EmailSignInOrigin,
        step: EmailSignInStep,
        reason: EmailSignInFailure,
    ) = signal(
        "EmailSignIn.failed",
        mapOf("from" to from.wire, "step" to step.wire, "reason" to reason.wire),
    )

    /**
     * Sign-in was abandoned at [step].
     */
    fun emailSignInCancelled(from: EmailSignInOrigin, step: EmailSignInStep) =
        signal("EmailSignIn.cancelled", mapOf("from" to from.wire, "step" to step.wire))

    /** The email account was signed out of on this device. */
    fun emailAccountSignedOut() = signal("EmailSignIn.signedOut")

    /**
     * The email account was deleted.
     */
    fun emailAccountDeleted() = signal("EmailSignIn.deleted")

    /**
     * An account was carried onto this device. [what] separates a purchase from
     * a trial.
     */
    fun emailAccountCarried(what: EmailCarried) =
        signal("EmailSignIn.carried", mapOf("what" to what.wire))

    /**
     * A library import finished. [papers] is banded.
     */
    fun importCompleted(kind: ImportKind, outcome: ImportOutcome, papers: Int) = signal(
        "Import.completed",
        mapOf(
            "kind" to kind.wire,
            "outcome" to outcome.wire,
            "papers" to UsageMeter.Band.count(papers),
        ),
    )

    /**
     * A student library was exported for handoff. Count-only; never includes
     * paper contents or filenames.
     */
    fun handoffExported(papers: Int) = signal(
        "Handoff.exported",
        mapOf("papers" to handoffCount(papers)),
    )

    /** A handoff offer was found before import. Still count-only. */
    fun handoffOffered(papers: Int) = signal(
        "Handoff.offered",
        mapOf("papers" to handoffCount(papers)),
    )

    /** The user declined a handoff offer. */
    fun handoffDeclined() = signal("Handoff.declined")

    /**
     * A handoff landed on this device. [via] tells how it arrived. Annotation and
     * note totals are bounded, never raw counts.
     */
    fun handoffImported(
        via: StudentHandoffCenter.Via,
        papers: Int,
        failed: Int,
        annotations: Int,
        notes: Int,
    ) = signal(
        "Handoff.imported",
        mapOf(
            "via" to via.wire,
            "papers" to handoffCount(papers),
            "failed" to handoffCount(failed),
            "annotations" to handoffAnnotations(annotations),
            "notes" to handoffCount(notes),
        ),
    )

    /**
     * A handoff file was imported. Counts only, no identifiers.
     */
    fun handoffImportedFile(papers: Int, failed: Int) = signal(
        "Handoff.importedFile",
        mapOf("papers" to handoffCount(papers), "failed" to handoffCount(failed)),
    )

    /**
     * Exact counts for 0 through 9, then one open bucket: 3 gives "3", 12 gives "10+". A negative
     * count is clamped to "0".
     */
    fun handoffCount(count: Int): String = if (count >= 10) "10+" else maxOf(0, count).toString()

    /**
     * Four coarse buckets: 0 or less gives "0", 5 gives "1_9", 30 gives "10_49", 120 gives "50+".
     */
    fun handoffAnnotations(count: Int): String = when {
        count < 1 -> "0"
        count <= 9 -> "1_9"
        count <= 49 -> "10_49"
        else -> "50+"
    }

    /**
     * The student-upgrade prompt was shown. [source] is where eligibility came
     * from; [context] is where the prompt appeared.
     */
    internal fun upgradeShown(source: StudentUpgradeEligibility.Source, context: String) = signal(
        "Upgrade.shown",
        mapOf("source" to source.wire, "context" to context),
    )

    /** A student upgrade completed. A missing [source] is reported as `none`. */
    internal fun upgradePurchased(source: StudentUpgradeEligibility.Source?) = signal(
        "Upgrade.purchased",
        mapOf("source" to (source?.wire ?: "none")),
    )

    /**
     * Opening a paper failed. [reason] is a bounded bucket — never an error
     * string. [via] is where the open was started.
     *
     * [paperKey] counts each paper's failure only once; `null` counts every time.
     *
     * [cause] is which source ran out; when it is not given, `unreadable` counts as
     * `local` and every other reason as `other`.
     */
    fun paperOpenFailed(
        reason: String,
        via: OpenVia? = null,
        paperKey: String? = null,
        cause: OpenFailureCause? = null,
    ) {
        // Only the first failure per paper key is sent: add returns false when the key is already
        // present, so later failures for it return here. The set is never cleared, so a paper is
        // counted at most once for the life of this object.
        if (paperKey != null && !failedToOpen.add(paperKey)) return
        // An explicit cause always wins; the fallback uses an exact, case-sensitive match, so
        // "Unreadable" maps to OTHER.
        val counted = cause
            ?: if (reason == "unreadable") OpenFailureCause.LOCAL else OpenFailureCause.OTHER
        signal(
            "Paper.openFailed",
            buildMap {
                put("reason", reason)
                put("cause", counted.wire)
                // Leaving via out when null keeps the key absent, rather than sending an empty or
                // placeholder value.
                via?.let { put("via", it.wire) }
            },
        )
    }

    /**
     * A download failed. [reason] is a bounded bucket; [bulk] tells a multi-paper
     * download from a single one.
     */
    fun downloadFailed(reason: String, bulk: Boolean) = signal(
        "Download.failed",
        mapOf("reason" to reason, "bulk" to flag(bulk)),
    )

    /**
     * The open guide was shown for [cause].
     */
    fun openGuideShown(cause: OpenFailureCause, countsWebDavHint: Boolean = false) {
        // The guide event is sent before the optional hint, so both go out in that order when the
        // flag is set.
        signal("OpenGuide.shown", mapOf("cause" to cause.wire))
        // Optionally also counts as the WebDAV hint being shown.
        if (countsWebDavHint) WebDavHint.shown()
    }

    /**
     * Which guide row was chosen, and for what cause.
     */
    fun openGuideChosen(cause: OpenFailureCause, choice: OpenGuideChoice) = signal(
        "OpenGuide.chosen",
        mapOf("cause" to cause.wire, "choice" to choice.wire),
    )

    /**
     * Own-key setup moved. Shape only: [provider] is the provider id; [reason] is
     * reported on `failed` steps only.
     */
    fun ownKeySetup(
        step: OwnKeySetupStep,
        provider: String?,
        reason: OwnKeyMessage? = null,
    ) = signal(
        "OwnKey.setup",
        buildMap {
            put("step", step.wire)
            // Without a provider the key is left out rather than sent as null.
            provider?.let { put("provider", it) }
            // A reason passed with any other step is dropped, so only failed steps carry one.
            if (step == OwnKeySetupStep.FAILED) reason?.let { put("reason", it.name.lowercase()) }
        },
    )

    /**
     * A related-papers search settled. [hits] is banded; [ready] and [source] tell
     * how the answer came about.
     */
    fun relatedSearched(hits: Int, ready: Boolean, source: RelatedSource) = signal(
        "Related.searched",
        mapOf(
            "hits" to UsageMeter.Band.count(hits),
            "ready" to flag(ready),
            "source" to source.wire,
        ),
    )

    /**
     * Related papers were unavailable. [reason] is a fixed bucket, never an
     * identifier.
     */
    fun relatedUnavailable(reason: RelatedUnavailable) =
        signal("Related.unavailable", mapOf("reason" to reason.wire))

    /**
     * A related paper was opened. [beside] is whether it opened beside the
     * current paper.
     */
    fun relatedOpened(beside: Boolean) =
        signal("Related.opened", mapOf("beside" to flag(beside)))

    /**
     * Handwriting was unavailable. [reason] is a fixed bucket.
     */
    fun handwritingUnavailable(reason: HandwritingUnavailable) =
        signal("Handwriting.unavailable", mapOf("reason" to reason.wire))

    // ── Updates ─────────────────────────────────────────────────────────────

    /**
     * An update prompt was answered: [level] is what was offered, [action] what
     * happened.
     */
    fun updatePrompted(level: UpdateLevel, action: UpdateAction) = signal(
        "Update.prompted",
        mapOf("level" to level.wire, "action" to action.wire),
    )

    /**
     * An update download finished. [outcome] and [reason] are bounded buckets;
     * the duration is banded and also sent as the raw seconds.
     */
    internal fun updateDownloaded(outcome: String, reason: String, seconds: Long) = signal(
        "Update.download",
        mapOf(
            "outcome" to outcome,
            "reason" to reason,
            "duration" to UsageMeter.Band.millis(seconds * 1000),
        ),
        floatValue = seconds.toDouble(),
    )

    /**
     * Cold-start time. Values outside (0, 60 s] are dropped.
     */
    fun coldStart(millis: Long) {
        // The duration parameter is banded; the raw millis go only as the float value.
        if (millis <= 0 || millis > 60_000) return
        // The lower bound excludes zero and negatives; 60_000 itself is kept, while 60_001 is
        // dropped.
        signal(
            "Perf.coldStart",
            mapOf("duration" to UsageMeter.Band.millis(millis)),
            floatValue = millis.toDouble(),
        )
    }

    /** What happened to an account. */
    enum class AccountAction(val wire: String) {
        /**
         * The wire strings go out as the account event's action value.
         */
        ADDED("added"),
        SWITCHED("switched"),
        REMOVED("removed"),
        PURCHASE_SHARED("purchase_shared"),
    }

    /**
     * Which input a command arrived through. The values are wires; they are
     * a stable contract.
     */
    enum class CommandVia(val wire: String) {
        /** A keystroke. */
        KEY("key"),
        /** A mouse button. */
        MOUSE_BUTTON("mouse_button"),
        /** The context menu. */
        CONTEXT_MENU("context_menu"),
        /** The menu bar. */
        MENU_BAR("menu_bar"),
    }

    /** What was carried onto this device with the email account. */
    enum class EmailCarried(val wire: String) {
        /**
         * The wire strings go out as the carried event's what value.
         */
        PURCHASE("purchase"),
        TRIAL("trial"),
    }

    /** Why an email sign-in step failed. */
    enum class EmailSignInFailure(val wire: String) {
        /**
         * Wire strings are the reason values; each failure has to fall into one of these fixed
         * buckets.
         */
        INVALID("invalid"),
        CODE_INVALID("code_invalid"),
        RATE_LIMITED("rate_limited"),
        MAIL_UNAVAILABLE("mail_unavailable"),
        NETWORK("network"),
        UNKNOWN("unknown"),
    }

    /** Where an email sign-in started. */
    enum class EmailSignInOrigin(val wire: String) {
        /**
         * The same origin value is sent on every sign-in event of one flow.
         */
        TRIAL("trial"),
        PURCHASE("purchase"),
        CARRY("carry"),
    }

    /** The email sign-in step. */
    enum class EmailSignInStep(val wire: String) {
        /**
         * The step is named on failed and cancelled events.
         */
        EMAIL("email"),
        CODE("code"),
    }

    /**
     * How a keybind edit went — the string is the wire value.
     */
    enum class RemapKind(val wire: String) {
        /** A single entry was re-bound to a different key. */
        SET("set"),
        /** An entry was unbound. */
        CLEARED("cleared"),
        /** One entry back to its default. */
        RESET("reset"),
        /** Every entry back to defaults. */
        RESET_ALL("reset_all"),
    }

    /**
     * These values are the "how" parameter of Help.hintClosed.
     */
    enum class HintClose(val wire: String) {
        OK("ok"),
        OUTSIDE("outside"),
        USED("used"),
        WITHDRAWN("withdrawn"),
    }

    /** The tier the user held before. */
    enum class TierBefore(val wire: String) {
        /**
         * Only PRO and TRIAL appear, so a FREE or expired user has no TierBefore value.
         */
        PRO("pro"),
        TRIAL("trial"),
    }

    /** Where the user went into What's New. */
    enum class WhatsNewVia(val wire: String) {
        /**
         * Each enum's wire string, not its constant name, is the value put into event parameter
         * maps (see Help.hintClosed and Help.whatsNewShown). Renaming a constant leaves the
         * emitted value unchanged, but editing a wire string changes what is recorded.
         */
        LAUNCH("launch"),
        SETTINGS("settings"),
    }

    /**
     * Counts the paper before signalling; duration and pages go out as bands, while the exact
     * duration travels as the float value.
     */
    fun paperOpen(millis: Long, pages: Int, via: OpenVia? = null, inGroup: Boolean = false) {
        paperCounted()
        signal(
            "Perf.paperOpen",
            buildMap {
                put("duration", UsageMeter.Band.millis(millis))
                put("pages", UsageMeter.Band.pages(pages))
                put("group", flag(inGroup))
                via?.let { put("via", it.wire) }
            },
            millis.toDouble(),
        )
    }

    /**
     * Cancellation is checked before IOException and carries no class name; the other reasons keep
     * the exception's simple name.
     */
    fun classifyPurchase(error: Throwable): PurchaseFailure = when (error) {
        is CancellationException -> PurchaseFailure(PurchaseFailureReason.CANCELLED)
        is IOException -> PurchaseFailure(PurchaseFailureReason.NETWORK, error.javaClass.simpleName)
        else -> PurchaseFailure(PurchaseFailureReason.UNKNOWN, error.javaClass.simpleName)
    }

    /**
     * Maps a failure to one reason, first match wins, so the order of the checks decides overlaps.
     * Cancellation comes first so a cancelled Zotero or WebDAV call never counts as an auth or
     * network failure.
     */
    fun classify(error: Throwable): FailureReason {
        if (error is CancellationException) return FailureReason.CANCELLED
        if (error is ZoteroApiException) return classifyZotero(error)
        if (error is WebDavError) return classifyWebDav(error)
        if (error is WebDavNotVerified) {
            // A failed verification with a recorded WebDAV error is classified by that error; with
            // none it means setup was never completed.
            return error.check.error?.let(::classifyWebDav) ?: FailureReason.NOT_CONFIGURED
        }
        if (error is WebDavNotConfigured) return FailureReason.NOT_CONFIGURED
        if (error is LinkedFileException) {
            return when (error.kind) {
                LinkedFileException.Kind.NO_BASE -> FailureReason.NOT_CONFIGURED
                LinkedFileException.Kind.NO_PERMISSION -> FailureReason.REJECTED
                else -> FailureReason.UNKNOWN
            }
        }
        if (error is UnknownHostException || error is SocketTimeoutException ||
            error is ConnectException || error is SSLException ||
            error is InterruptedIOException
        ) {
            return FailureReason.NETWORK
        }
        // Any other java.net IOException is treated as network trouble before the name and message
        // guesses, so such an exception whose message happens to mention "unauthorized" is still
        // counted as network.
        if (error is IOException && error.javaClass.name.startsWith("java.net.")) {
            return FailureReason.NETWORK
        }
        // Otherwise guess from the exception's class name and message.
        val name = error.javaClass.simpleName.lowercase(Locale.ROOT)
        // A class name containing "token" counts as auth, so an exception type like a tokenizer
        // error lands here too.
        if ("auth" in name || "unauthorized" in name || "token" in name) return FailureReason.AUTH
        val message = error.message?.lowercase(Locale.ROOT) ?: ""
        if (message.startsWith("http 401") || "unauthorized" in message || "invalid_grant" in message) {
            return FailureReason.AUTH
        }
        // An IOException that matched nothing above still defaults to network rather than unknown.
        return if (error is IOException) FailureReason.NETWORK else FailureReason.UNKNOWN
    }

    /**
     * A service-unavailable response from Zotero is never reported, whatever classify returns for
     * it.
     */
    fun warrantsCrashReport(error: Throwable): Boolean =
        error !is ZoteroServiceUnavailableException && classify(error).reasonAloneWarrantsCrashReport

    private fun classifyZotero(error: ZoteroApiException): FailureReason = when (error.zoteroRefusal()) {
        null -> FailureReason.UNKNOWN
        ZoteroRefusal.AUTH -> FailureReason.AUTH
        ZoteroRefusal.FORBIDDEN, ZoteroRefusal.QUOTA -> FailureReason.REJECTED
    }

    private fun classifyWebDav(error: WebDavError): FailureReason = when (error) {
        is WebDavError.Auth -> FailureReason.AUTH
        is WebDavError.Forbidden, is WebDavError.InsufficientStorage, is WebDavError.TooLarge ->
            FailureReason.REJECTED
        is WebDavError.NotDav, is WebDavError.DirMissing, is WebDavError.ParentMissing ->
            FailureReason.NOT_CONFIGURED
        // A cleartext refusal is a setup problem, every other TLS failure a network one.
        is WebDavError.Tls ->
            if (error.kind == WebDavError.Tls.Kind.CLEARTEXT) FailureReason.NOT_CONFIGURED
            else FailureReason.NETWORK
        is WebDavError.Unreachable -> FailureReason.NETWORK
        else -> FailureReason.UNKNOWN
    }

    fun hintShown(hint: String) {
        signal(Help.hintShown(hint))
    }

    fun hintClosed(hint: String, how: HintClose) {
        signal(Help.hintClosed(hint, how))
    }

    fun hintsToggled(on: Boolean) {
        signal(Help.hintsToggled(on))
    }

    fun whatsNewShown(release: Int, via: WhatsNewVia) {
        signal(Help.whatsNewShown(release, via))
    }

    fun whatsNewCardOpened(card: String) {
        signal(Help.whatsNewCardOpened(card))
    }

    fun faqOpened(item: String) {
        signal(Help.faqOpened(item))
    }

    fun iconLegendOpened() {
        signal(Help.iconLegendOpened())
    }

    fun guideOpened(slug: String) {
        signal(Help.guideOpened(slug))
    }

    fun desktopLinkShared(from: DesktopLink.Placement, method: DesktopLink.Method) {
        signal("Desktop.linkShared", mapOf("from" to from.wire, "method" to method.wire))
    }

    fun milestoneReached(step: Milestones.Step, installAge: String) =
        signal("Milestone.reached", mapOf("step" to step.wire, "install_age" to installAge))

    /** `via` is how the feature was reached and `surface` where. */
    fun featureUsed(feature: Feature, via: Via? = null, surface: Surface? = null) = signal(
        "Feature.used",
        buildMap {
            put("feature", feature.wire)
            via?.let { put("via", it.wire) }
            surface?.let { put("surface", it.wire) }
        }
    )

    /** Also reaches the FIRST_THEME_SEND milestone. */
    fun themeSent(surface: ThemeSurface) =
        signal("Theme.sent", mapOf("surface" to surface.wire))
            .also { Milestones.reach(Milestones.Step.FIRST_THEME_SEND) }

    fun themeSourceOpened(sourceFound: Boolean) =
        signal("Theme.sourceOpened", mapOf("found" to flag(sourceFound)))

    /** The reader toolbar's set of shown buttons changed: how many are on and off. */
    fun toolbarConfigured(on: Int, off: Int) =
        signal("Toolbar.configured", mapOf("on" to on.toString(), "off" to off.toString()))

    /** Event families of [event]. */
    enum class Cat(val wire: String) { UI("ui") }

    /** A named event of family [cat]; the values are sent as text. */
    fun event(cat: Cat, name: String, values: Map<String, Any?> = emptyMap()) =
        signal(name, values.mapValues { it.value.toString() } + ("category" to cat.wire))

    fun pdfAddSucceeded(
        itemType: String,
        source: String,
        seconds: Double,
        bytes: Long,
        state: String,
        via: AddVia? = null,
    ) {
        signal(
            "PDFAdd.succeeded",
            buildMap {
                put("item_type", itemType)
                put("source", source)
                put("seconds", UsageMeter.Band.seconds(seconds))
                put("size", bytesBand(bytes))
                put("state", state)
                via?.let { put("via", it.wire) }
            }
        )
    }

    /** `stage` is where the attempt failed. */
    fun pdfAddFailed(stage: String, reason: FailureReason, itemType: String, state: String, via: AddVia? = null) =
        signal(
            "PDFAdd.failed",
            buildMap {
                put("stage", stage)
                put("reason", reason.wire)
                put("item_type", itemType)
                put("state", state)
                via?.let { put("via", it.wire) }
            }
        )

    /** A half-finished add left on the server was cleaned up ([outcome]: deleted or failed). */
    fun pdfAddOrphanCleanup(trigger: String, outcome: String) =
        signal("PDFAdd.orphanCleanup", mapOf("trigger" to trigger, "outcome" to outcome))

    /**
     * Thresholds are decimal megabytes. For example, 999_999 gives "<1MB" and 10_000_000 gives
     * "10-50MB". Negative sizes fall into "<1MB".
     */
    fun bytesBand(bytes: Long): String = when {
        bytes < 1_000_000 -> "<1MB"; bytes < 10_000_000 -> "1-10MB"
        bytes < 50_000_000 -> "10-50MB"; else -> "50MB+"
    }

    private fun signal(named: Pair<String, Map<String, String>>) {
        signal(named.first, named.second)
    }

    /** Every purchase signal carries the store. */
    private fun purchase(name: String, parameters: Map<String, String> = emptyMap()) =
        signal(name, parameters + ("store" to store.wire))

    private fun flag(value: Boolean): String = if (value) "1" else "0"

    /**
     * The local recorders receive every signal, even before analytics is ready; only the SDK call
     * waits on readiness. The edition is added for the SDK alone, so recorders see the map without
     * it.
     */
    fun signal(name: String, parameters: Map<String, String> = emptyMap(), floatValue: Double? = null) {
        val full = withCommonParameters(parameters)
        recorder?.invoke(name, full)
        if (floatValue != null) {
            floatRecorder?.invoke(name, floatValue)
        }
        if (!Observability.isAnalyticsReady) return
        // A failing SDK never breaks the caller.
        runCatching {
            GalraTix.signal(name, withEdition(full), floatValue, null)
        }
    }

    internal fun withEdition(parameters: Map<String, String>): Map<String, String> =
        if (parameters.containsKey("edition")) parameters
        else parameters + ("edition" to BradaniaEdition.current.serverName)

    /**
     * Adds the tier and account unless the signal carries its own. A provider
     * that throws only loses its own field.
     */
    internal fun withCommonParameters(parameters: Map<String, String>): Map<String, String> {
        var full = parameters
        // A caller-supplied tier or account always wins; the provider is asked only when the key
        // is absent.
        if (!full.containsKey("tier")) {
            // A null or throwing provider leaves the key out rather than failing the signal.
            runCatching { tier?.invoke() }.getOrNull()?.let {
                full = full + ("tier" to it.wire)
            }
        }
        if (!full.containsKey("account")) {
            runCatching { account?.invoke() }.getOrNull()?.let {
                full = full + ("account" to it.wire)
            }
        }
        return full
    }

    /**
     * Only the first owned resolution stamps the ownership start; later calls keep the earliest
     * time until a revocation clears it.
     */
    fun proResolved(owned: Boolean) {
        if (!owned) return
        val kept = Retention.storage ?: return
        // Check and write happen under one lock so concurrent resolutions cannot both stamp the
        // start.
        synchronized(Retention) {
            if (kept.long("bradania.purchase.ownedSince") == null) {
                kept.setLong("bradania.purchase.ownedSince", Retention.now())
            }
        }
    }

    fun proRevokedBy(source: Store) {
        val kept = Retention.storage ?: return
        // Nothing is recorded or cleared while the gate is closed, so a revocation seen then can
        // still be sent later.
        if (!Retention.gateOpen()) return
        // Sent once; the recorded ownership start is taken and cleared with it.
        val since = synchronized(Retention) {
            // Returns from proRevokedBy itself, since the lambda is inlined; no signal is sent on
            // repeats.
            if (kept.long("bradania.analytics.revokedSent") != null) return
            kept.setLong("bradania.analytics.revokedSent", 1L)
            kept.long("bradania.purchase.ownedSince").also {
                kept.setLong("bradania.purchase.ownedSince", null)
            }
        }
        purchase(
            "Purchase.revoked",
            buildMap {
                put("source", source.wire)
                since?.let {
                    put(
                        "days_owned",
                        RetentionBand.daysOwned((Retention.now() - it).coerceAtLeast(0L) / 86_400_000L),
                    )
                }
                // The prior tier is always reported as pro, since this path only follows an owned
                // purchase.
                put("tier_before", TierBefore.PRO.wire)
            },
        )
    }

    /** Maps a pro_source value ("apple" | "google" | "paddle") to its store. */
    fun storeOfProSource(proSource: String?): Store? =
        when (proSource) {
            "apple"  -> Store.APP_STORE
            "google" -> Store.PLAY
            "paddle" -> Store.PADDLE
            else     -> null
        }

    /** The completion facts: which store held the subscription, days since
     *  install and, when there was a trial, how much of it was used — in
     *  bands. */
    private fun completedFacts(
        source: Store,
        trialStartedAt: Long?,
    ): Map<String, String> {
        val facts = buildMap<String, String> {
            put("source", source.wire)
            put("days_since_install", Milestones.installAge())
            trialStartedAt?.let {
                // Whole days, rounded down. For example, 2.5 days (216,000,000 ms) gives 2. A
                // start time later than now is clamped to 0 days.
                val days = (Retention.now() - it).coerceAtLeast(0L) / 86_400_000L
                put("trial_days_used", RetentionBand.trialDaysUsed(days))
            }
        }
        return facts
    }

    // -- engagement --------------------------------------------------------

    /** Where support was opened from. */
    enum class SupportFrom(val wire: String) {
        SETTINGS("settings"),
        PAYWALL("paywall"),
        ERROR_SHEET("error_sheet"),
        TRIAL_EXPIRED("trial_expired"),
    }

    /**
     * The from value is limited to the SupportFrom wire names.
     */
    fun supportOpened(from: SupportFrom) =
        signal("Support.opened", mapOf("from" to from.wire))

    fun diagnosticsSent() =
        signal("Diagnostics.sent")

    /** Where the library came from on this device. */
    enum class LibrarySource(val wire: String) {
        ZOTERO("zotero"), LOCAL("local"), WEBDAV("webdav")
    }

    /** Size of the first library load of the day. */
    fun libraryLoaded(
        items: Int,
        pdfs: Int,
        collections: Int,
        source: LibrarySource,
    ) {
        // At most one Library.loaded per day. Its key is separate from the trial-day key, so the
        // two daily limits never block each other.
        if (!Retention.firstToday("bradania.analytics.libraryLoadedLastSent")) return
        signal("Library.loaded", mapOf(
            "items" to RetentionBand.library(items),
            "pdfs" to RetentionBand.library(pdfs),
            "collections" to RetentionBand.library(collections),
            "source" to source.wire,
        ))
    }

    /** Which empty state was shown — told only once, guarded by
     *  Retention.emptyTold. */
    enum class LibraryEmptyReason(val wire: String) {
        NO_ITEMS("no_items"),
        NO_PDFS("no_pdfs"),
        NOT_SYNCED("not_synced"),
        WEBDAV_NOT_CONFIGURED("webdav_not_configured"),
    }

    fun libraryEmptyShown(reason: LibraryEmptyReason) {
        if (!Retention.gateOpen()) return
        // The check and the set happen under one lock, so two callers racing on the first empty
        // state send only one signal. The gate is checked first, so a closed gate never uses up
        // the once-only flag.
        synchronized(Retention) {
            if (Retention.emptyTold) return
            Retention.emptyTold = true
        }
        signal("Library.empty_shown", mapOf("reason" to reason.wire))
    }

    fun paperOpenAttempted(via: OpenAttemptVia) =
        signal("Paper.openAttempted", mapOf("via" to via.wire))

    /** Paywall presented: arms the showing for the later action and returns
     *  the show-side facts; the lifetime nth count is recorded here. */
    private fun paywallCameUp(context: String, gate: PaywallGate?): Map<String, String> {
        // The showing is armed before storage is checked, so a later paywallAction still reports
        // even when storage is absent. Only the nth facts are dropped in that case.
        synchronized(Retention) { Retention.showing = Retention.Showing(context, gate, Retention.now()) }
        val kept = Retention.storage ?: return emptyMap()
        // Read, increment and write run under the lock so that two paywalls shown at once cannot
        // both read the same count and lose one.
        val nth = synchronized(Retention) {
            val count = (kept.long("bradania.analytics.paywallShownCount") ?: 0L) + 1L
            kept.setLong("bradania.analytics.paywallShownCount", count)
            count
        }
        return mapOf(
            "nth" to RetentionBand.nth(nth),
            "days_since_install" to Milestones.installAge(),
        )
    }

    /** What was pressed on the paywall; the action carries the gate and
     *  context of the showing it was pressed on. */
    enum class PaywallAction(val wire: String) {
        START_TRIAL("start_trial"),
        BUY("buy"),
        RESTORE("restore"),
        CLOSE("close"),
        LATER("later"),
        LEARN_MORE("learn_more"),
        SIGN_IN_FIRST("sign_in_first"),
    }

    fun paywallAction(action: PaywallAction) {
        // The showing is snapshotted under the lock and the signal is sent outside it. Without a
        // showing, the press is not reported.
        val shown = synchronized(Retention) {
            val own = Retention.showing
            // Only a close disarms the sheet; any other press leaves it armed.
            if (action == PaywallAction.CLOSE) Retention.showing = null
            own
        } ?: return
        val facts = buildMap<String, String> {
            put("action", action.wire)
            shown.gate?.let { put("gate", it.wire) }
            put("context", shown.context)
            // Decision latency in seconds, banded.
            val seconds = (Retention.now() - shown.at).coerceAtLeast(0L) / 1000.0
            put("seconds_open", UsageMeter.Band.webPage(seconds))
        }
        purchase("Purchase.paywallAction", facts)
    }

    /** Trial-start sheet resolved. A `STARTED` result also checks the
     *  trial's day-N signal. */
    enum class TrialSheetResult(val wire: String) {
        STARTED("started"),
        CANCELLED("cancelled"),
        FAILED("failed"),
        NEEDS_SIGN_IN("needs_sign_in"),
    }

    fun trialSheetResult(result: TrialSheetResult) {
        purchase("Purchase.trialSheetResult", mapOf("result" to result.wire))
        // The sheet result is always sent first. The day-N check then follows only on STARTED.
        if (result == TrialSheetResult.STARTED) trialDayIfDue()
    }

    // -- the session clock -------------------------------------------------
    // One clock drives the session summary: it starts once, counts papers
    // and annotations, and is sent and cleared when the session ends.

    fun sessionStarted() {
        synchronized(Retention) {
            // A session that is already running is kept, so repeated starts never reset startedAt
            // or the counts.
            if (Retention.session == null) Retention.session = Retention.Session(Retention.now())
        }
        // Check the trial's day as the session starts.
        trialDayIfDue()
    }

    fun sessionEnded() {
        // The session is taken and cleared in one locked step, so a second sessionEnded returns
        // early instead of sending the summary twice.
        val ended = synchronized(Retention) {
            val own = Retention.session
            Retention.session = null
            own
        } ?: return
        val seconds = (Retention.now() - ended.startedAt).coerceAtLeast(0L) / 1000.0
        signal("Session.ended", mapOf(
            "seconds" to UsageMeter.Band.seconds(seconds),
            "papers" to UsageMeter.Band.count(ended.papers),
            "annotations" to UsageMeter.Band.count(ended.annotations),
        ))
    }

    /** One more paper opened in the current session — and the lifetime
     *  papers_opened count, when storage is available. */
    private fun paperCounted() {
        synchronized(Retention) {
            Retention.session?.let { it.papers += 1 }
            // The lifetime count rises even when no session is running, as long as storage exists.
            Retention.storage?.let { kept ->
                kept.setLong("bradania.analytics.papersOpened", (kept.long("bradania.analytics.papersOpened") ?: 0L) + 1L)
            }
        }
    }

    /** One more annotation written in the current session. */
    internal fun annotationCounted() {
        // An annotation made with no running session is not counted anywhere.
        synchronized(Retention) { Retention.session?.let { it.annotations += 1 } }
    }

    /** Counts another day of an active trial, at most once a day, together
     *  with the lifetime papers opened so far. */
    private fun trialDayIfDue() {
        val now = Retention.now()
        // Reading the entitlements may throw; the day-N signal is never worth
        // a crash.
        val rights = try {
            Retention.entitlements?.invoke()
        } catch (_: Throwable) {
            null
        }?.copy(now = now)
        rights ?: return
        val since = rights.trialStartedAt ?: return
        if (rights.state !is Entitlements.State.TrialActive) return
        if (!Retention.firstToday("bradania.analytics.trialDayLastSent")) return
        // "N": the ordinal day, 1-based.
        val day = ((now - since).coerceAtLeast(0L) / 86_400_000L + 1L).toInt()
        val papers = Retention.storage?.long("bradania.analytics.papersOpened") ?: 0L
        purchase("Purchase.trialDay", mapOf(
            "day" to RetentionBand.trialDay(day),
            "papers_so_far" to UsageMeter.Band.count(papers.coerceAtMost(Int.MAX_VALUE.toLong()).toInt()),
        ))
    }

    // -- the AI launch facts -----------------------------------------------
    // Which engine this device will reach for — and, on a key install,
    // which provider — plus how the Android offload stands.

    /** The AI engine facts read at launch. */
    data class AILaunchFacts(
        val engine: AIEngine,
        val provider: String?,
        /** null when not on Android — no offload there. */
        val pairedPC: Boolean?,
    ) {
        companion object {
            /**
             * isAndroid is a parameter that defaults to the platform check, so callers may pass
             * the platform themselves.
             */
            fun current(isAndroid: Boolean = ClientPlatform.isAndroid): AILaunchFacts {
                val provider = OwnKey.live?.providerInUse()
                return AILaunchFacts(
                    // Own key when the live key has a provider in use,
                    // otherwise this device.
                    engine = if (provider == null) AIEngine.THIS_DEVICE else AIEngine.OWN_KEY,
                    provider = provider?.let { providerWord(it) },
                    pairedPC = if (isAndroid) TranslationOffload.isPaired() else null,
                )
            }

            /** The provider word, bucketed to the named presets + "other" —
             *  never the host. */
            fun providerWord(provider: OwnKeyProvider): String =
                if (OwnKeyProvider.PRESETS.any { it.id == provider.id }) provider.id else "other"
        }
    }

    enum class AddVia(val wire: String) {
        ADD_BUTTON("add_button"),
        KEY("key"),
        DROP("drop"),
        SHARE("share"),
        WATCH_FOLDER("watch_folder"),
    }

    enum class AfterCancelAction(val wire: String) {
        SHOWN("shown"),
        SAMPLE("sample"),
        SIGN_IN("sign_in"),
    }

    /**
     * Each count defaults to null, so a field that is not passed stays distinct from a real count
     * of zero.
     */
    data class CrossPaperHits(
        val text: Int? = null,
        val notes: Int? = null,
        val ink: Int? = null,
    )

    enum class Feature(val wire: String) {
        COPY_WITH_PAGE("copy_with_page"),
        COPY_BIBTEX("copy_bibtex"),
        COPY_CITATION_KEY("copy_citation_key"),
        COPY_CITATION("copy_citation"),
        CITATION_CARD("citation_card"),
        CITATION_HOVER("citation_hover"),
        MANUSCRIPT_OPEN("manuscript_open"),
        NOTES_FOLDER_SET("notes_folder_set"),
        NOTES_FOLDER_WRITE("notes_folder_write"),
        THEME_CREATED("theme_created"),
        THEME_COLUMN_SHOWN("theme_column_shown"),
        THEME_OUTLINE_MOVED("theme_outline_moved"),
        SHELF_OPENED("shelf_opened"),
        TAG_FILTER("tag_filter"),
        COLLECTION_FILTER("collection_filter"),
        OUTLINE_OPENED("outline_opened"),
        THUMBNAILS_OPENED("thumbnails_opened"),
        BOOKMARK_ADDED("bookmark_added"),
        HISTORY_RESTORE("history_restore"),
        TOOLBAR_CUSTOMIZED("toolbar_customized"),
        TOOL_RAIL_MORE("tool_rail_more"),
        TOOLBAR_CUSTOMIZE_OPENED("toolbar_customize_opened"),
        FIGURE_SLOT_OPENED("figure_slot_opened"),
        FIGURE_COPIED("figure_copied"),
        LOCAL_SHELF_OPENED("local_shelf_opened"),
        RENAME_APPLIED("rename_applied"),
        TRANSLATE("translate"),
        TEXT_ANNOTATION("text_annotation"),
        IMAGE_ANNOTATION("image_annotation"),
        HL_PEN("hl_pen"),
        STICKY_PANEL_OPENED("sticky_panel_opened"),
        EINK_MODE("eink_mode"),
        OPEN_IN_APP("open_in_app"),
        NOTE_ORGANIZE("note_organize"),
        NOTE_ORGANIZE_SAVED("note_organize_saved"),
        PAPER_CARDS("paper_cards"),
        PAPER_CARDS_TO_ZOTERO("paper_cards_to_zotero"),
        NOTES_FOLDER_LINK("notes_folder_link"),
        PDF_SWITCH("pdf_switch"),
        STRUCTURE_LIST("structure_list"),
        STRUCTURE_OPEN("structure_open"),
        STICKY_HANDWRITING("sticky_handwriting"),
        COLLECTION_SEARCH("collection_search"),
        COLLECTION_FOLD("collection_fold"),
        SUBCOLLECTION_OPEN("subcollection_open"),
        ANNOTATIONS_HIDDEN("annotations_hidden"),
        ANNOTATIONS_SHOWN("annotations_shown"),
        OWN_PDF_FOLDER_CREATED("own_pdf_folder_created"),
        OWN_PDF_MOVED("own_pdf_moved"),
        OWN_PDF_RENAMED("own_pdf_renamed"),
        OWN_PDF_FAVORITED("own_pdf_favorited"),
        OWN_PDF_DELETED("own_pdf_deleted"),
        OWN_PDF_RESTORED("own_pdf_restored"),
        OWN_PDF_SORTED("own_pdf_sorted"),
        DOCUMENT_SCANNED("document_scanned"),
        STUDY_RECORD_EXPORTED("study_record_exported"),
        MEMORY_SHEET("memory_sheet"),
        HIDDEN_TEXT_OPENED("hidden_text_opened"),
    }

    enum class HandwritingUnavailable(val wire: String) {
        NO_ENGINE("no_engine"),
        LANGUAGE_MISSING("language_missing"),
        FAILED("failed"),
    }

    /**
     * Each function returns a Pair of the event name and a String-to-String parameter map, and
     * builds nothing beyond that. Non-string arguments are turned into text, and enums are passed
     * by their wire value.
     */
    object Help {
        /**
         * The hint identifier is passed through as given, with no check for empty or duplicate
         * values.
         */
        fun hintShown(hint: String) = "Help.hintShown" to mapOf("hint" to hint)

        fun hintClosed(hint: String, how: HintClose) =
            "Help.hintClosed" to mapOf("hint" to hint, "how" to how.wire)

        /**
         * The Boolean becomes "true" or "false".
         */
        fun hintsToggled(on: Boolean) = "Help.hintsToggled" to mapOf("on" to on.toString())

        /**
         * The release number is sent as decimal text, so 3 becomes "3". The via parameter records
         * whether What's New was reached at launch or from settings.
         */
        fun whatsNewShown(release: Int, via: WhatsNewVia) =
            "Help.whatsNewShown" to mapOf("release" to release.toString(), "via" to via.wire)

        fun whatsNewCardOpened(card: String) = "Help.whatsNewCardOpened" to mapOf("card" to card)

        fun faqOpened(item: String) = "Help.faqOpened" to mapOf("item" to item)

        /**
         * This event carries no parameters. An empty map is returned rather than null, so callers
         * always get a map.
         */
        fun iconLegendOpened() = "Help.iconLegendOpened" to emptyMap<String, String>()

        fun guideOpened(slug: String) = "Help.guideOpened" to mapOf("slug" to slug)
    }

    enum class ImportKind(val wire: String) {
        ARCHIVE("archive"),
        PACKAGE("package"),
    }

    enum class ImportOutcome(val wire: String) {
        OK("ok"),
        PARTIAL("partial"),
        FAILED("failed"),
        CANCELLED("cancelled"),
    }

    /** Where an open attempt started. */
    enum class OpenAttemptVia(val wire: String) {
        LIBRARY("library"), SEARCH("search"), RECENT("recent"), HANDOFF("handoff");

        companion object {
            // Searching wins over recent; otherwise the library.
            fun of(searching: Boolean, recent: Boolean): OpenAttemptVia =
                if (searching) SEARCH else if (recent) RECENT else LIBRARY
        }
    }

    /** Content-free naming categories for why something failed. */
    enum class OpenFailureCause(val wire: String) {
        NO_ATTACHMENT("no_attachment"), STORAGE("storage"), WEBDAV("webdav"),
        LINKED("linked"), LOCAL("local"), OTHER("other"),
    }

    /** The open-failure guide choices; enum tokens only. */
    enum class OpenGuideChoice(val wire: String) {
        WEBDAV("webdav"), CHOOSE_FOLDER("choose_folder"), LOCATE("locate"),
        OPEN_LOCAL("open_local"), DESKTOP("desktop"), RETRY("retry"),
        SETTINGS("settings"), LATER("later"),
    }

    /**
     * Tracks one open-failure guide sheet: at most one closing choice is
     * recorded, and a sheet that disappears without one counts as "later".
     * [guideOpened] records the desktop guide separately, once.
     */
    class OpenGuideTally(val cause: OpenFailureCause) {
        private var openedGuide = false
        var isFinished = false
            private set

        /**
         * Returns true only for the first closing call on this tally, whether that was choose() or
         * disappeared().
         */
        fun choose(choice: OpenGuideChoice): Boolean {
            if (isFinished) return false
            // Set before recording, so a second choose() or a later disappeared() records nothing;
            // the false return tells the caller its choice was ignored.
            isFinished = true
            // Once the guide was opened (already recorded as DESKTOP),
            // a closing "later" is not recorded again.
            if (choice != OpenGuideChoice.LATER || !openedGuide) {
                // A LATER close after guideOpened() is dropped, so a sheet where the desktop guide
                // was opened records DESKTOP once and no later LATER; any other closing choice is
                // still recorded alongside it.
                openGuideChosen(cause, choice)
            }
            return true
        }

        /**
         * Does not check isFinished, so the desktop guide can still be recorded after a closing
         * choice, though only once per tally.
         */
        fun guideOpened() {
            if (openedGuide) return
            openedGuide = true
            openGuideChosen(cause, OpenGuideChoice.DESKTOP)
        }

        /**
         * Only counts when no choice was made first; calling it after choose() does nothing.
         */
        fun disappeared() {
            if (isFinished) return
            isFinished = true
            // Mirrors choose(LATER): a sheet dismissed after the desktop guide was opened adds no
            // extra LATER.
            if (!openedGuide) Analytics.openGuideChosen(cause, OpenGuideChoice.LATER)
        }
    }

    /** Where an open came from — by UI affordance, never by content. */
    enum class OpenVia(val wire: String) {
        LIBRARY("library"), SHELF("shelf"), LOCAL("local"), DROP("drop"),
        WATCH_FOLDER("watch_folder"), CROSS_PAPER("cross_paper"),
        RELATED("related"), THEME_SOURCE("theme_source"),
        PAPER_CARD("paper_card"), CITATION("citation"), MANUSCRIPT("manuscript"),
        SAMPLE("sample"), RESTORE("restore"), SWIPE("swipe"),
        EXTERNAL("external"), SEARCH("search"), ADD("add"),
        NOTES_LINK("notes_link"),
        PDF_SWITCH("pdf_switch"),
        WIDGET("widget"),
        REMINDER("reminder"),
    }

    /** Steps of setting up an own API key. */
    enum class OwnKeySetupStep(val wire: String) {
        STARTED("started"), AGREED("agreed"), PROVIDER("provider"),
        KEY_PAGE("key_page"), KEY("key"), FORMAT("format"),
        VERIFIED("verified"), FAILED("failed"), IN_USE("in_use"),
        STOPPED("stopped"),
    }

    /**
     * Day-based kinds (DAY1, DAY3) sit beside TIP, OFFER and ENDING in one set of tokens.
     */
    enum class ReminderKind(val wire: String) { TIP("tip"), OFFER("offer"), ENDING("ending"), DAY1("day1"), DAY3("day3") }

    enum class PurchaseFailureReason(val wire: String) {
        CANCELLED("cancelled"),
        STORE_CANCELLED("store_cancelled"),
        NETWORK("network"),
        STORE_SYSTEM("store_system"),
        STORE_UNKNOWN("store_unknown"),
        STORE_OTHER("store_other"),
        NOT_AVAILABLE_IN_STOREFRONT("not_available_in_storefront"),
        NOT_ENTITLED("not_entitled"),
        UNSUPPORTED("unsupported"),
        PAYMENT_METHOD_BINDING_REQUIRED("payment_method_binding_required"),
        PURCHASE_NOT_ALLOWED("purchase_not_allowed"),
        PRODUCT_UNAVAILABLE("product_unavailable"),
        INELIGIBLE_FOR_OFFER("ineligible_for_offer"),
        INVALID_OFFER("invalid_offer"),
        INVALID_QUANTITY("invalid_quantity"),
        VERIFICATION_FAILED("verification_failed"),
        UNKNOWN("unknown"),
    }

    /**
     * The reason is the enum token; detail is optional and may be null.
     */
    data class PurchaseFailure(val reason: PurchaseFailureReason, val detail: String? = null)

    enum class PermissionAnswer(val wire: String) {
        ALLOWED("allowed"), DENIED("denied"), PROVISIONAL("provisional");

        companion object {
            /**
             * Only ever yields ALLOWED or DENIED; PROVISIONAL has to be picked directly.
             */
            fun of(granted: Boolean): PermissionAnswer = if (granted) ALLOWED else DENIED
        }
    }

    enum class NotificationAsk(val wire: String) { TRIAL_START("trial_start"), DOWNLOAD("download"), REMINDERS("reminders"), READING_PLAN("reading_plan") }

    /** Which gated feature or place showed the paywall. */
    enum class PaywallGate(val wire: String) {
        READING_MODE("reading_mode"), TRANSLATION("translation"),
        ANNOTATE("annotate"), INK("ink"), SECOND_PAPER("second_paper"),
        DOWNLOAD("download"), SYNC("sync"), SPLIT("split"),
        THEMES_COLUMN("themes_column"), EXTRACT("extract"), SECTIONS("sections"),
        SIMILAR("similar"), CROSS_PAPER("cross_paper"),
        HANDWRITING_SEARCH("handwriting_search"), ADD_PDF("add_pdf"),
        LOCAL_IMPORT("local_import"), WATCH_FOLDER("watch_folder"),
        HISTORY_RESTORE("history_restore"), SEND_NOTES("send_notes"),
        ARCHIVE_IMPORT("archive_import"), MANUSCRIPT("manuscript"),
        SETTINGS("settings"), BANNER("banner"),
        TRIAL_EXPIRED("trial_expired"),
        NOTE_ORGANIZE("note_organize"), PAPER_CARDS("paper_cards"),
        THEME_SUGGESTIONS("theme_suggestions"),
        REMINDER("reminder"),
        TRIAL_ENDING("trial_ending"), STRUCTURES("structures"),
        FIRST_PAPER_READ("first_paper_read"),
    }

    /** A pencil gesture we acted on. */
    enum class PencilGesture(val wire: String) { ERASER("eraser"), PREVIOUS("previous"), PALETTE("palette") }

    /** Where a knowledge-map seed came from. */
    enum class RelatedSource(val wire: String) { ANNOTATION("annotation"), SELECTION("selection"), KEY("key") }

    /** Why related papers could not be shown. */
    enum class RelatedUnavailable(val wire: String) { MODEL_MISSING("model_missing"), MODEL_FAILED("model_failed"), INDEX_EMPTY("index_empty") }

    object Retention {
        const val KEY_OWNED_SINCE = "bradania.purchase.ownedSince"
        const val KEY_REVOKED_SENT = "bradania.analytics.revokedSent"
        const val KEY_PAYWALLS_SHOWN = "bradania.analytics.paywallShownCount"
        const val KEY_TRIAL_DAY_TOLD = "bradania.analytics.trialDayLastSent"
        const val KEY_PAPERS_OPENED = "bradania.analytics.papersOpened"
        const val KEY_LIBRARY_LOADED_DAY = "bradania.analytics.libraryLoadedLastSent"
        private const val PREFS = "analytics_retention"
        const val DAY_MILLIS = 86_400_000L

        @Volatile
        internal var storage: Storage? = null
            private set

        @Volatile
        internal var gateOpen: () -> Boolean = { Observability.isAnalyticsReady }

        @Volatile
        internal var now: () -> Long = { System.currentTimeMillis() }

        @Volatile
        internal var zone: () -> ZoneId = { ZoneId.systemDefault() }

        @Volatile
        var entitlements: (() -> Entitlements)? = null

        @JvmName("pointEntitlements")
        fun setEntitlements(provider: () -> Entitlements) {
            entitlements = provider
        }

        internal var showing: Showing? = null
        internal var session: Session? = null
        internal var emptyTold: Boolean = false

        fun init(context: Context) {
            // A second call keeps the first storage, so a store set through useStore is not
            // replaced by init.
            if (storage != null) return
            storage = PrefsStorage(
                context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            )
        }

        internal fun useStore(replacement: Storage?) {
            storage = replacement
        }

        internal fun resetForTests() {
            // Cleared under the same lock as firstToday so a reset does not interleave with a
            // check in progress.
            synchronized(this) {
                showing = null
                session = null
                emptyTold = false
            }
        }

        /** True at most once per local calendar day for [key]; records the day when it answers true. */
        internal fun firstToday(key: String): Boolean {
            // With no storage installed (init not yet called) the answer is always false, so
            // nothing is recorded before init.
            val kept = storage ?: return false
            if (!gateOpen()) return false
            // The day is the local calendar day in zone(), counted as days since 1970-01-01; a
            // change of time zone can move it by one, so the same instant may count as a new day.
            val today = Instant.ofEpochMilli(now()).atZone(zone()).toLocalDate().toEpochDay()
            // The read and the write sit under one lock so two callers on the same day cannot both
            // get true; the gate and clock are read outside it.
            synchronized(this) {
                // A missing key reads as null, which never equals a day number, so the first call
                // for a key answers true.
                if (kept.long(key) == today) return false
                kept.setLong(key, today)
                return true
            }
        }

        private class PrefsStorage(private val prefs: SharedPreferences) : Storage {
            override fun long(key: String): Long? =
                if (prefs.contains(key)) prefs.getLong(key, 0L) else null

            override fun setLong(key: String, value: Long?) {
                prefs.edit {
                    // A null value removes the key, so the next long(key) reads null again.
                    if (value == null) remove(key) else putLong(key, value)
                }
            }
        }

        class Session(val startedAt: Long) {
            var papers: Int = 0
            var annotations: Int = 0
        }

        class Showing(val context: String, val gate: PaywallGate?, val at: Long)

        interface Storage {
            fun long(key: String): Long?

            fun setLong(key: String, value: Long?)
        }
    }

    object RetentionBand {
        /** Coarse bands so the events stay groupable instead of one value per day. */
        fun daysOwned(days: Long): String = when {
            // Zero and negative spans both fall in "0"; 3 days gives "1-3", 30 gives "15-30", 31
            // gives "31+".
            days < 1 -> "0"
            days <= 3 -> "1-3"
            days <= 7 -> "4-7"
            days <= 14 -> "8-14"
            days <= 30 -> "15-30"
            else -> "31+"
        }

        /** Days of the trial used, topping out at "14". */
        fun trialDaysUsed(days: Long): String = when {
            // Same cut points as daysOwned up to 7, then 8-13 and everything from 14 up as "14",
            // so a late or overrun trial never leaves the top band.
            days < 1 -> "0"
            days <= 3 -> "1-3"
            days <= 7 -> "4-7"
            days <= 13 -> "8-13"
            else -> "14"
        }

        /** Current trial day: start, early days, mid-trial and the last day. */
        fun trialDay(day: Int): String = when {
            // Day 0 and below count as day "1"; day 14 and anything later read as "14".
            day <= 1 -> "1"
            day <= 3 -> "2-3"
            day <= 7 -> "4-7"
            day <= 13 -> "8-13"
            else -> "14"
        }

        /** An empty library gets its own band; big ones band wide. */
        fun library(n: Int): String = when {
            // Negative counts band with empty as "0"; 10 gives "1-10", 1000 gives "101-1000".
            n < 1 -> "0"
            n <= 10 -> "1-10"
            n <= 100 -> "11-100"
            n <= 1000 -> "101-1000"
            else -> "1001+"
        }

        /** Which occurrence this is: the first few apart, the rest lumped together. */
        fun nth(n: Long): String = when {
            // Zero and below read as the first occurrence; 4 gives "4-9", 10 gives "10+".
            n <= 1 -> "1"
            n <= 3 -> "2-3"
            n <= 9 -> "4-9"
            else -> "10+"
        }
    }

    /**
     * The wire strings are sent as event values, so renaming one splits existing data; the enum
     * names can change freely.
     */
    enum class ReviewTrigger(val wire: String) {
        PURCHASE("purchase"),
        ENGAGEMENT("engagement"),
    }

    object Search {
        /**
         * Every search builder uses the same event name, "Search.run"; they differ only in their
         * parameters.
         */
        fun plain(scope: String, words: Int, hits: Int): Pair<String, Map<String, String>> =
            "Search.run" to base(scope, words, hits)

        fun inPaper(
            words: Int,
            hits: Int,
            surface: Surface,
            scope: String = "reader",
        ): Pair<String, Map<String, String>> =
            "Search.run" to base(scope, words, hits) + mapOf(
                "area" to SearchArea.IN_PAPER.wire,
                "surface" to surface.wire,
            )

        fun crossPaper(
            scope: String,
            words: Int,
            hits: Int,
            byKind: CrossPaperHits,
        ): Pair<String, Map<String, String>> =
            "Search.run" to base(scope, words, hits) + buildMap {
                put("area", SearchArea.CROSS_PAPER.wire)
                // A null count for a kind leaves its key out rather than sending a zero band.
                byKind.text?.let { put("text_hits", UsageMeter.Band.count(it)) }
                byKind.notes?.let { put("note_hits", UsageMeter.Band.count(it)) }
                byKind.ink?.let { put("ink_hits", UsageMeter.Band.count(it)) }
            }

        fun libraryField(words: Int, hits: Int, field: SearchField): Pair<String, Map<String, String>> =
            "Search.run" to base("library", words, hits) + mapOf(
                "area" to SearchArea.LIBRARY_FIELD.wire,
                "field" to field.wire,
            )

        private fun base(scope: String, words: Int, hits: Int): Map<String, String> = mapOf(
            "scope" to scope,
            "words" to Analytics.wordsBand(words),
            "hits" to UsageMeter.Band.count(hits),
        )
    }

    /** Where a search ran: inside one paper, across papers, or in a library field. */
    enum class SearchArea(val wire: String) {
        IN_PAPER("in_paper"),
        CROSS_PAPER("cross_paper"),
        LIBRARY_FIELD("library_field"),
    }

    enum class Setting(val wire: String) {
        SPLIT_DIRECTION("split_direction"),
        DEFAULT_LAYOUT("default_layout"),
        SCROLL_MODE("scroll_mode"),
        PAGE_LAYOUT("page_layout"),
        APPEARANCE("appearance"),
        PDF_DARK("pdf_dark"),
        PAGE_COLOR("page_color"),
        READING_THEME("reading_theme"),
        READING_FONT_SIZE("reading_font_size"),
        TOOLBAR_PRESET("toolbar_preset"),
        FIGURE_SLOT_SIDE("figure_slot_side"),
        HANDWRITING_SEARCH("handwriting_search"),
        WATCH_FOLDER_MODE("watch_folder_mode"),
        NOTES_FOLDER("notes_folder"),
        CITATION_KEY_FORM("citation_key_form"),
        CITATION_STYLE("citation_style"),
        COPY_FORMAT("copy_format"),
        TRANSFER_NOTIFICATIONS("transfer_notifications"),
        TRIAL_REMINDERS("trial_reminders"),
        ICLOUD_BACKUP("icloud_backup"),
        EINK("eink"),
        DEVICE_ROLE("device_role"),
        RENAME_TEMPLATE("rename_template"),
        APP_LANGUAGE("app_language"),
        REORDER("reorder"),
        AI_ENGINE("ai_engine"),
        READING_CLEAN_SCREEN("reading_clean_screen"),
    }

    enum class SignInOrigin(val wire: String) {
        ONBOARDING("onboarding"),
        SIDEBAR("sidebar"),
        ACCOUNT("account"),
        PAYWALL("paywall"),
        TRIAL("trial"),
    }

    enum class SignInPage(val wire: String) {
        LOGIN("login"),
        CONSENT("consent"),
        REGISTER("register"),
        OTHER("other"),
    }

    /** Which account flow a sign-in used — the web flow or a pasted API key. */
    enum class SignInVia(val wire: String) {
        WEB("web"),
        API_KEY("api_key"),
    }

    enum class SplitDirection(val wire: String) {
        HORIZONTAL("horizontal"),
        VERTICAL("vertical"),
    }

    enum class Surface(val wire: String) {
        PDF("pdf"),
        READING("reading"),
        LIBRARY("library"),
        THEME("theme"),
        SHELF("shelf"),
    }

    /**
     * The shape of a sync.
     *
     * [pulled] and [pushed] are separate numbers.
     */
    data class SyncCounts(
        val pulled: Int,
        val pushed: Int,
        val conflicts: Int,
        val pending: Int,
    )

    /** A failed sync: its reason and, when known, its status. */
    data class SyncFailure(
        val reason: FailureReason,
        val status: SyncFailureStatus? = null,
    ) {
        /**
         * Reason and status are both derived from the same error, so the two fields always
         * describe one failure.
         */
        companion object {
            /** The one definition of a failed sync. */
            fun of(error: Throwable) = SyncFailure(classify(error), SyncFailureStatus.of(error))
        }
    }

    enum class ThemeSurface(val wire: String) {
        PDF_SELECTION("pdf_selection"),
        PDF_ANNOTATION("pdf_annotation"),
        READING_SELECTION("reading_selection"),
        READING_MARKUP("reading_markup"),
        TOOLBAR("toolbar"),
        KEY("key"),
    }

    /** What the user actually holds, as a dimension. */
    enum class Tier(val wire: String) {
        FREE("free"),
        TRIAL("trial"),
        TRIAL_EXPIRED("trial_expired"),
        PRO("pro"),
        LEGACY_SURFACE("legacy_surface"),
        ;

        companion object {
            /**
             * This when lists no LEGACY_SURFACE branch, so that tier never comes from entitlements
             * here. A TrialAvailable user has not started a trial and counts as FREE.
             */
            fun of(entitlements: Entitlements): Tier = when (entitlements.state) {
                Entitlements.State.Purchased -> PRO
                is Entitlements.State.TrialActive -> TRIAL
                Entitlements.State.TrialExpired -> TRIAL_EXPIRED
                Entitlements.State.TrialAvailable -> FREE
            }
        }
    }

    /**
     * Reports a translation at most once per surface for the current paper.
     *
     * Moving to a different paper starts over.
     */
    class TranslationRanOnce {
        private var paper: String? = null
        private val sent = HashSet<TranslationSurface>()

        /**
         * Synchronized because the paper check, clear and add must happen together; otherwise two
         * threads could both report the same surface.
         */
        @Synchronized
        fun landed(paper: String, surface: TranslationSurface, engine: TranslationEngine) {
            // A different paper id clears the reported set, so every surface can be reported once
            // again for the new paper.
            if (paper != this.paper) {
                this.paper = paper
                sent.clear()
            }
            // Only a surface not yet reported for this paper is added, so repeat calls for the
            // same paper and surface send nothing.
            if (sent.add(surface)) {
                Analytics.translationRan(surface, engine)
            }
        }

        /** Reports the in-place and twin surfaces of one paint, each only if it was painted. */
        fun paintLanded(paper: String, inPlace: Boolean, twin: Boolean, engine: TranslationEngine) {
            // Each flag is checked on its own, so a paint can report PDF, TWIN, both or neither,
            // and each still goes through the once-per-paper check.
            if (inPlace) {
                landed(paper, TranslationSurface.PDF, engine)
            }
            if (twin) {
                landed(paper, TranslationSurface.TWIN, engine)
            }
        }
    }

    /** Where a translation landed. */
    enum class TranslationSurface(val wire: String) {
        READING("reading"),
        TWIN("twin"),
        PDF("pdf"),
        SELECTION("selection"),
        CARD("card"),
    }

    /**
     * Wire names are the strings sent out, so renaming an enum constant is harmless but changing a
     * wire string changes the reported value.
     */
    enum class UpdateLevel(val wire: String) {
        REQUIRED("required"),
        RECOMMENDED("recommended"),
    }

    /** The side that moves. */
    enum class WebDavUploadKind(val wire: String) {
        PDF("pdf"),
        SIDECAR("sidecar"),
    }

    /** What carried the library this time. */
    enum class WebDavVia(val wire: String) {
        /**
         * ZFS_FALLBACK records that the library came through the fallback path instead of WebDAV
         * for this sync.
         */
        WEBDAV("webdav"),
        ZFS_FALLBACK("zfs_fallback"),
    }

    enum class UpdateAction(val wire: String) {
        UPDATE("update"),
        LATER("later"),
        DISMISSED("dismissed"),
        QUIT("quit"),
    }

    /** How an action was invoked. */
    enum class Via(val wire: String) {
        MENU("menu"),
        KEY("key"),
        TOOLBAR("toolbar"),
        CONTEXT_MENU("context_menu"),
        BUTTON("button"),
        DRAG("drag"),
        MOUSE_BUTTON("mouse_button"),
        SWIPE("swipe"),
        TOOL_RAIL("tool_rail"),
    }
}
