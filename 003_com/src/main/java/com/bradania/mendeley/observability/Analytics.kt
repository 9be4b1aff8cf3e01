package com.bradania.mendeley.observability

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import com.bradania.mendeley.ai.AIEngine
import com.bradania.mendeley.ai.OwnKey
import com.bradania.mendeley.ai.OwnKeyProvider
import com.bradania.mendeley.billing.Entitlements
import com.bradania.mendeley.billing.StudentUpgradeEligibility
import com.bradania.mendeley.library.PaperWebPage
import com.bradania.mendeley.onboarding.FirstStepsChecklist
import com.bradania.mendeley.help.DesktopLink
import com.bradania.mendeley.mendeley.MendeleyApiException
import com.bradania.mendeley.sync.DeviceNetwork
import com.bradania.mendeley.webdav.WebDavError
import com.galratix.sdk.GalraTix
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InterruptedIOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.nio.file.FileSystemException
import java.time.Instant
import java.time.ZoneId
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import javax.net.ssl.SSLException
import org.json.JSONException

/**
 * App behaviour events, sent to GalraTix.
 *
 * Parameters are low-cardinality strings: enum wires, flags and UsageMeter bands.
 * Counts go in as bands, never raw.
 *
 * Every event reaches [recorder] first. Dispatch to GalraTix happens only once
 * Observability reports analytics ready, and a failing dispatch never throws into the caller.
 */
object Analytics {

    /**
     * Current subscription tier, stamped onto every event as `tier`.
     *
     * Read per dispatch, so it follows entitlement changes mid-session. While null,
     * or when it throws, no `tier` is stamped.
     */
    @Volatile var tier: (() -> Tier)? = null

    /**
     * A label for the active account, stamped onto every event as `account`.
     *
     * Read per dispatch like [tier]. While null, or when it throws or yields null,
     * no `account` is stamped.
     */
    @Volatile var account: (() -> String?)? = null

    /** Points [tier] at [provider]. */
    @JvmName("pointTier")
    fun setTier(provider: () -> Tier) {
        tier = provider
    }

    /** Points [account] at [provider]; the account kind is stamped by its wire. */
    @JvmName("pointAccount")
    fun setAccount(provider: () -> Account) {
        account = { provider().wire }
    }

    /** Item type and metadata source reported for Mendeley papers. */
    const val MENDELEY_ITEM_TYPE = "document"

    /**
     * This value is sent as-is in the `source` parameter of PDFAdd events.
     */
    const val MENDELEY_METADATA_SOURCE = "server"

    /**
     * A DOI is 10.(4-9 digits)/(suffix), behind an optional
     * doi: or resolver prefix.
     */
    private val DOI_QUERY = Regex(
        """^(doi:\s*|https?://(dx\.)?doi\.org/)?10\.\d{4,9}/\S+$""",
        RegexOption.IGNORE_CASE
    )

    /** Stable wires for Paper.openFailed's reason. */
    const val REASON_NOT_FOUND = "not_found"

    /**
     * This value is sent as-is in the `reason` parameter of Paper.openFailed.
     */
    const val REASON_UNREADABLE = "unreadable"

    /** Paper keys an open failure has already been signalled for in this process. */
    private val failedToOpen: MutableSet<String> = ConcurrentHashMap.newKeySet()

    /** Cold starts longer than this are not reported. */
    const val COLD_START_CEILING_MS: Long = 60_000

    /**
     * Test hook: receives every event with its full parameters.
     *
     * Runs before the readiness check, regardless of configuration. Null unless set.
     */
    @Volatile var recorder: ((String, Map<String, String>) -> Unit)? = null

    /** Test hook: receives the float value of an event, when it has one. Null unless set. */
    @Volatile var floatRecorder: ((String, Double) -> Unit)? = null

    /** Keys this object attaches itself rather than taking from callers. */
    val commonParameterKeys: Set<String> = setOf("tier", "account", "store")

    /**
     * Records the event, then sends it to GalraTix once analytics is ready.
     * A failing send is swallowed.
     */
    fun signal(
        name: String,
        parameters: Map<String, String> = emptyMap(),
        floatValue: Double? = null
    ) {
        // Common parameters are added before the recorder runs, so test hooks see the same `tier`
        // and `account` that GalraTix would get.
        val cleaned = withCommonParameters(parameters)
        // The recorder runs before the readiness check, so tests capture events even when
        // analytics is not configured.
        recorder?.invoke(name, cleaned)
        floatValue?.let { floatRecorder?.invoke(name, it) }
        // Events signalled before analytics is ready are not queued. They reach only the recorders
        // and are lost for GalraTix.
        if (!Observability.isAnalyticsReady) return
        // runCatching keeps any exception from the SDK out of the caller. The failure is dropped
        // without a retry.
        runCatching { GalraTix.signal(name, cleaned, floatValue, null) }
    }

    /** The store purchases go through; this build sells through Paddle. */
    val store: Store
        get() = Store.PADDLE

    /**
     * `library` is the banded saved-paper count; `accounts` the banded number of
     * accounts on this install; `groups` the banded group count and `ai` the engine facts.
     */
    fun appLaunched(
        libraryCount: Int? = null,
        accounts: Int? = null,
        groups: Int? = null,
        ai: AILaunchFacts? = null
    ) = signal("App.launched", buildMap {
        // A null count leaves the key out, instead of sending a band for zero.
        libraryCount?.let { put("library", UsageMeter.Band.library(it)) }
        accounts?.let { put("accounts", UsageMeter.Band.accounts(it)) }
        groups?.let { put("groups", UsageMeter.Band.groups(it)) }
        // Only the engine is always sent within the AI facts.
        ai?.let {
            put("ai", it.engine.analyticsWire)
            it.provider?.let { p -> put("ai_provider", p) }
            it.pairedPC?.let { pc -> put("pc", pc.flag()) }
        }
    })

    /** The surface, never the paper. `via` is only sent for the reader. */
    fun screen(screen: Screen, via: OpenVia? = null) = signal("Screen.viewed", buildMap {
        put("name", screen.wire)
        // A `via` passed for any other screen is dropped.
        if (screen == Screen.READER) via?.let { put("via", it.wire) }
    })

    /** `signIn` is how sign-in ended during onboarding; durations and counts are banded. */
    fun onboardingCompleted(
        signIn: OnboardingSignIn,
        reason: FailureReason? = null,
        durationMs: Long? = null,
        pagesSeen: Int? = null,
        webPageMs: Long? = null,
        cancels: Int = 0,
    ) = signal("Onboarding.completed", buildMap {
        put("signIn", signIn.wire)
        reason?.let { put("reason", it.wire) }
        // Milliseconds become fractional seconds before banding. For example, 2_500 gives 2.5.
        durationMs?.let { put("duration", UsageMeter.Band.seconds(it / 1000.0)) }
        pagesSeen?.let { put("pages_seen", pagesBand(it)) }
        webPageMs?.let { put("web", UsageMeter.Band.webPage(it / 1000.0)) }
        // Back-outs from sign-in during this onboarding run, when there were any.
        if (cancels > 0) put("cancels", cancels.toString())
    })

    /** A paper's reading-mode layout fingerprint, sent only with the reader's consent. */
    fun layoutFingerprint(fingerprint: com.bradania.mendeley.reading.LayoutFingerprint) =
        signal("Reading.layoutFingerprint", fingerprint.signalParameters)

    /** Onboarding pages seen, exact below ten and "10+" from there. */
    fun pagesBand(pages: Int): String = if (pages >= 10) "10+" else pages.coerceAtLeast(0).toString()

    fun authSignedIn(origin: SignInOrigin, webPageMs: Long? = null) = signal("Auth.signed_in", buildMap {
        put("from", origin.wire)
        webPageMs?.let { put("web", UsageMeter.Band.webPage(it / 1000.0)) }
    })

    fun authSignedOut() = signal("Auth.signed_out")

    fun authFailed(reason: FailureReason, origin: SignInOrigin, webPageMs: Long? = null) = signal("Auth.failed", buildMap {
        put("reason", reason.wire)
        put("from", origin.wire)
        webPageMs?.let { put("web", UsageMeter.Band.webPage(it / 1000.0)) }
    })

    /**
     * One completed sync. Any scope other than the library also reaches the
     * FIRST_SYNC milestone.
     */
    fun syncSucceeded(
        scope: SyncScope? = null,
        trigger: SyncTrigger? = null,
        counts: SyncCounts? = null
    ) = signal("Sync.succeeded", buildMap {
        scope?.let { put("scope", it.wire) }
        trigger?.let { put("trigger", it.wire) }
        // All four counts are sent together or not at all.
        counts?.let {
            put("pulled", UsageMeter.Band.count(it.pulled))
            put("pushed", UsageMeter.Band.count(it.pushed))
            put("conflicts", UsageMeter.Band.count(it.conflicts))
            put("pending", UsageMeter.Band.count(it.pending))
        }
    }).also {
        // A null scope is not LIBRARY, so an unscoped sync also reaches FIRST_SYNC.
        if (scope != SyncScope.LIBRARY) Milestones.reach(Milestones.Step.FIRST_SYNC)
    }

    /**
     * `status` narrows the reason where the error allows it. No message and no
     * response body are sent.
     */
    fun syncFailed(
        reason: FailureReason,
        scope: SyncScope? = null,
        trigger: SyncTrigger? = null,
        status: SyncFailureStatus? = null
    ) {
        signal(
            "Sync.failed",
            buildMap {
                put("reason", reason.wire)
                scope?.let { put("scope", it.wire) }
                trigger?.let { put("trigger", it.wire) }
                status?.let { put("status", it.wire) }
            }
        )
    }

    /**
     * Splits a precomputed failure into reason and status.
     */
    fun syncFailed(failure: SyncFailure, scope: SyncScope? = null, trigger: SyncTrigger? = null) =
        syncFailed(failure.reason, scope, trigger, failure.status)

    /**
     * The error is reduced to a reason and a status. Its message is never sent.
     */
    fun syncFailed(error: Throwable, scope: SyncScope? = null, trigger: SyncTrigger? = null) =
        syncFailed(SyncFailure.of(error), scope, trigger)

    /** Counts are banded. Also reaches the FIRST_EXPORT milestone. */
    fun exportCompleted(
        kind: ExportKind,
        scope: ExportScope? = null,
        papers: Int? = null,
        items: Int? = null,
        empty: Boolean? = null,
        copied: Boolean? = null,
        allFound: Boolean? = null,
    ) {
        signal(
            "Export.completed",
            buildMap {
                put("kind", kind.wire)
                scope?.let { put("scope", it.wire) }
                papers?.let { put("papers", UsageMeter.Band.count(it)) }
                items?.let { put("items", UsageMeter.Band.count(it)) }
                // Null leaves the key out, so "0" always means an explicit false.
                empty?.let { put("empty", it.flag()) }
                copied?.let { put("copied", it.flag()) }
                allFound?.let { put("all_found", it.flag()) }
            }
        )
        // The milestone is reached after the event, so Export.completed is signalled first.
        Milestones.reach(Milestones.Step.FIRST_EXPORT)
    }

    fun trialStarted() = purchase("Purchase.trialStarted")

    fun trialExpired() = purchase("Purchase.trialExpired")

    /** `seen` is where the expiry was first seen: at open or later in the session. */
    fun trialExpired(seen: TrialExpirySeen) = purchase("Purchase.trialExpired", mapOf("seen" to seen.wire))

    /** `context` is what triggered the paywall; `gate` the gated feature, when known. */
    fun paywallShown(context: String, gate: PaywallGate? = null, paper: PaywallPaper? = null) =
        purchase("Purchase.paywallShown", buildMap {
            // The context string is sent verbatim, with no band or enum.
            put("context", context)
            gate?.let { put("gate", it.wire) }
            paper?.let { put("paper", it.wire) }
            // The showing is armed for a later paywallAction; the lifetime nth count rides along.
            putAll(paywallCameUp(context, gate))
        })

    fun paywallDismissed(context: String, gate: PaywallGate? = null, paper: PaywallPaper? = null) =
        purchase("Purchase.paywallDismissed", buildMap {
            put("context", context)
            gate?.let { put("gate", it.wire) }
            paper?.let { put("paper", it.wire) }
        })

    /** Without a `source` the event carries no facts. */
    fun purchaseCompleted(source: Store? = null, trialStartedAt: Long? = null) =
        purchase("Purchase.completed", source?.let { completedFacts(it, trialStartedAt) } ?: emptyMap())

    /** `detail` is sent only when the failure carries one. */
    fun purchaseFailed(
        kind: String,
        failure: PurchaseFailure,
        product: String? = null,
        gate: PaywallGate? = null
    ) = purchase(
        "Purchase.failed",
        buildMap {
            put("kind", kind)
            put("reason", failure.reason.wire)
            // The detail is a free string, such as the class name from classifyPurchase.
            failure.detail?.let { put("detail", it) }
            product?.let { put("product", it) }
            gate?.let { put("gate", it.wire) }
        }
    )

    /** Convenience for failures described only by a [FailureReason]. */
    fun purchaseFailed(kind: String, reason: FailureReason, product: String? = null, gate: PaywallGate? = null) =
        purchaseFailed(kind, PurchaseFailure(PurchaseFailureReason.of(reason)), product, gate)

    fun purchaseRestored(outcome: RestoreOutcome) =
        purchase("Purchase.restored", parameters = mapOf("outcome" to outcome.wire))

    /** Every purchase signal carries the store. */
    private fun purchase(name: String, parameters: Map<String, String> = emptyMap()) =
        signal(name, parameters + ("store" to store.wire))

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

    fun themeSourceOpened(found: Boolean) =
        signal("Theme.sourceOpened", mapOf("found" to found.flag()))

    /** `tag` and `collection` say what the run wrote; counts are banded. */
    fun themeOrganized(
        tag: Boolean,
        collection: Boolean,
        papers: Int,
        refused: Int,
        stopped: Boolean
    ) = signal(
        "Theme.organized",
        mapOf(
            "tag" to tag.flag(),
            "collection" to collection.flag(),
            "papers" to UsageMeter.Band.count(papers),
            "refused" to UsageMeter.Band.count(refused),
            "stopped" to stopped.flag()
        )
    )

    /** Time and size are banded. */
    fun pdfAddSucceeded(
        itemType: String,
        source: String,
        seconds: Double,
        bytes: Long,
        state: String,
        via: AddVia? = null,
        edited: Boolean? = null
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
                edited?.let { put("edited", it.flag()) }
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

    /**
     * Thresholds are decimal megabytes. For example, 999_999 gives "<1MB" and 10_000_000 gives
     * "10-50MB". Negative sizes fall into "<1MB".
     */
    fun bytesBand(bytes: Long): String = when {
        bytes < 1_000_000 -> "<1MB"; bytes < 10_000_000 -> "1-10MB"
        bytes < 50_000_000 -> "10-50MB"; else -> "50MB+"
    }

    /** The size band of a file, as [bytesBand] gives it. */
    fun fileSizeBucket(bytes: Long): String = bytesBand(bytes)

    /** A document was saved to the library: where it came from and where it went. */
    fun docAdded(source: String, destination: String) =
        signal("Doc.added", mapOf("source" to source, "destination" to destination))

    /** An added PDF's details were confirmed; the count of same papers already held is banded. */
    fun pdfConfirmed(existingSame: Int, addState: String, differentTitle: Boolean, edited: Boolean) =
        signal(
            "PDFAdd.confirmed",
            mapOf(
                "existing_same" to UsageMeter.Band.count(existingSame),
                "state" to addState,
                "different_title" to differentTitle.flag(),
                "edited" to edited.flag(),
            )
        )

    /** An add ran to its end; [size] is already banded ([fileSizeBucket]), time is banded. */
    fun pdfAddCompleted(tag: String, size: String, timeMs: Long, differentTitle: Boolean, addState: String, via: AddVia? = null) =
        signal(
            "PDFAdd.completed",
            buildMap {
                put("tag", tag)
                put("size", size)
                put("seconds", UsageMeter.Band.seconds(timeMs / 1000.0))
                put("different_title", differentTitle.flag())
                put("state", addState)
                via?.let { put("via", it.wire) }
            }
        )

    /** The reader toolbar's set of shown buttons changed: how many are on and off. */
    fun toolbarConfigured(on: Int, off: Int) =
        signal("Toolbar.configured", mapOf("on" to on.toString(), "off" to off.toString()))

    /** Event families of [event]. */
    enum class Cat(val wire: String) { UI("ui") }

    /** A named event of family [cat]; the values are sent as text. */
    fun event(cat: Cat, name: String, values: Map<String, Any?> = emptyMap()) =
        signal(name, values.mapValues { it.value.toString() } + ("category" to cat.wire))

    /** Counts are banded; the folder itself is never sent. */
    fun watchFolderScanned(found: Int, added: Int, renamed: Int, failed: Int, mode: String) =
        signal(
            "WatchFolder.scanned",
            mapOf(
                "found" to UsageMeter.Band.count(found),
                "added" to UsageMeter.Band.count(added),
                "renamed" to UsageMeter.Band.count(renamed),
                "failed" to UsageMeter.Band.count(failed),
                "mode" to mode
            )
        )

    /** The host is never sent, only the server kind and the scheme. */
    fun webDavConfigured(serverKind: String, scheme: String) =
        signal("WebDAV.configured", mapOf("serverKind" to serverKind, "scheme" to scheme))

    fun webDavVerified(outcome: WebDavVerify, serverKind: String) =
        signal("WebDAV.verified", mapOf("outcome" to outcome.wire, "serverKind" to serverKind))

    /** `items` is how many entries the folder held, banded. */
    fun webDavBrowsed(items: Int, action: WebDavBrowse) =
        signal("WebDAV.browsed", mapOf("items" to UsageMeter.Band.count(items), "action" to action.wire))

    fun webDavDownloaded(outcome: WebDavDownload, bytes: Long? = null) =
        signal(
            "WebDAV.downloaded",
            buildMap {
                put("outcome", outcome.wire)
                bytes?.let { put("size", bytesBand(it)) }
            }
        )

    /** The duration goes both banded and as the float value. */
    fun astBuilt(success: Boolean, pageBand: String, durationMs: Long, source: String, trigger: String = "open") =
        signal(
            "Structure.built",
            mapOf(
                "success" to if (success) "1" else "0",
                "pages" to pageBand,
                "duration_ms" to durationMs.toString(),
                "duration" to UsageMeter.Band.millis(durationMs),
                "source" to source,
                "trigger" to trigger
            ),
            floatValue = durationMs.toDouble()
        )

    fun readingModeUnavailable(stage: String, pageBand: String, source: String, textLayer: String) =
        signal(
            "ReadingMode.unavailable",
            mapOf("stage" to stage, "pages" to pageBand, "source" to source, "text_layer" to textLayer)
        )

    /** Duration and pin count are banded. */
    fun workbenchSplitSession(durationMs: Long, sameDocument: Boolean, figurePins: Int, direction: SplitDirection? = null) =
        signal(
            "Workbench.split",
            buildMap {
                // Milliseconds become fractional seconds before banding. For example, 90_000 gives
                // 90.0.
                put("duration", UsageMeter.Band.seconds(durationMs / 1000.0))
                put("same_document", if (sameDocument) "1" else "0")
                put("figure_pins", UsageMeter.Band.count(figurePins))
                direction?.let { put("direction", it.wire) }
            }
        )

    fun figurePins(count: Int) =
        signal("Workbench.figurePins", mapOf("count" to UsageMeter.Band.count(count)))

    /** `reading_pct` is the reading share of all strokes, in percent. */
    fun inkStrokes(pdf: Int, reading: Int) {
        signal(
            "Ink.strokes",
            mapOf(
                "pdf" to UsageMeter.Band.count(pdf),
                "reading" to UsageMeter.Band.count(reading),
                "reading_pct" to (reading * 100 / maxOf(1, pdf + reading)).toString()
            )
        )
    }

    /** Counts only. Also reaches the FIRST_EXPORT milestone. */
    fun notesExported(count: Int, sectioned: Boolean) {
        signal(
            "Export.notes",
            mapOf(
                "count" to UsageMeter.Band.count(count),
                "sectioned" to if (sectioned) "1" else "0"
            )
        )
        // The milestone is reached after the event, as in exportCompleted.
        Milestones.reach(Milestones.Step.FIRST_EXPORT)
    }

    fun notesSentToMendeley(count: Int) {
        signal("Export.mendeleyNote", mapOf("count" to UsageMeter.Band.count(count)))
        // The milestone is reached after the event, as in exportCompleted.
        Milestones.reach(Milestones.Step.FIRST_EXPORT)
    }

    fun pencilGesture(action: PencilGesture) =
        signal("Pencil.gesture", mapOf("action" to action.wire))

    /** `modes` are sorted and joined with '+', or `none` when there are none. */
    fun readingSession(durationMs: Long, modes: Set<String>, searches: Int, figurePins: Int, tally: ReadingTally? = null) =
        signal(
            "Reading.session",
            buildMap {
                // Milliseconds become fractional seconds before banding, as in the other session
                // events.
                put("duration", UsageMeter.Band.seconds(durationMs / 1000.0))
                // Sorting makes the value independent of set order. For example, {"reading","pdf"}
                // gives "pdf+reading", and an empty set gives "none".
                put("modes", modes.sorted().joinToString("+").ifEmpty { "none" })
                put("searches", UsageMeter.Band.count(searches))
                put("figure_pins", UsageMeter.Band.count(figurePins))
                // putAll runs last, so a tally key with the same name as one above replaces it.
                tally?.let { putAll(it.parameters()) }
            }
        )

    /** Word and hit counts are banded. */
    fun search(scope: String, words: Int, hits: Int) = sendSearch(Search.plain(scope, words, hits))

    fun searchInPaper(
        words: Int, hits: Int,
        surface: Surface,
        scope: String = "reader"
    ) = sendSearch(Search.inPaper(words, hits, surface, scope))

    /** `byKind` splits the hits by text, notes and ink where known. */
    fun searchCrossPaper(
        scope: String,
        words: Int, hits: Int,
        byKind: CrossPaperHits = CrossPaperHits()
    ) = sendSearch(Search.crossPaper(scope, words, hits, byKind))

    fun searchLibraryField(words: Int, hits: Int, field: SearchField) =
        sendSearch(Search.libraryField(words, hits, field))

    /** Every search also reaches the FIRST_SEARCH milestone. */
    private fun sendSearch(search: Pair<String, Map<String, String>>) {
        // The event is sent before the milestone, so Search.run precedes Milestone.reached when
        // FIRST_SEARCH is reached for the first time.
        signal(search)
        Milestones.reach(Milestones.Step.FIRST_SEARCH)
    }

    fun wordsBand(words: Int): String = when {
        // Zero words also give "1". For example, 3 gives "2-3" and 4 gives "4+".
        words <= 1 -> "1"; words <= 3 -> "2-3"; else -> "4+"
    }

    /** Whitespace-separated words; empty tokens are not counted. */
    fun wordCount(query: String): Int = query.trim().split(Regex("\\s+")).count { it.isNotEmpty() }

    /** A '#' prefix means a tag search, a DOI shape a DOI search, anything else text. */
    fun searchField(query: String): SearchField {
        val q = query.trim()
        return when {
            // The '#' check comes first, so a query starting with '#' is a tag search even if the
            // rest looks like a DOI.
            q.startsWith("#") -> SearchField.TAG
            // The whole trimmed query must match. For example, "doi: 10.1000/abc" matches, but
            // "see 10.1000/abc" is TEXT.
            DOI_QUERY.matches(q) -> SearchField.DOI
            else -> SearchField.TEXT
        }
    }

    /** `remapped` says whether the command ran from a rebound key. */
    fun commandUsed(action: String, via: CommandVia, count: Int, remapped: Boolean) =
        signal(
            "Command.used",
            mapOf(
                "action" to action,
                "via" to via.wire,
                "count" to UsageMeter.Band.count(count),
                "remapped" to remapped.flag()
            )
        )

    fun keysRemapped(action: String?, kind: RemapKind) =
        signal("Keys.remapped", buildMap {
            // A null action sends only the kind, as with RESET_ALL.
            action?.let { put("action", it) }
            put("kind", kind.wire)
        })

    fun settingChanged(setting: Setting, value: String) =
        signal("Settings.changed", mapOf("key" to setting.wire, "value" to value))

    fun settingChanged(setting: Setting, on: Boolean) =
        settingChanged(setting, if (on) "on" else "off")

    /** A bucket for the font scale, not the value. */
    fun fontSizeBand(scale: Float): String = when {
        // The bounds are inclusive on the upper side. For example, 0.9 and 1.1 give "m", 1.4 gives
        // "l", and 1.41 gives "xl".
        scale < 0.9f -> "s"; scale <= 1.1f -> "m"; scale <= 1.4f -> "l"; else -> "xl"
    }

    fun accountChanged(action: AccountAction, accounts: Int) =
        signal("Account.changed", mapOf("action" to action.wire, "accounts" to UsageMeter.Band.accounts(accounts)))

    fun emailSignInPrompted(from: EmailSignInOrigin) =
        signal("EmailSignIn.prompted", mapOf("from" to from.wire))

    /** `resend` marks a repeated code request. */
    fun emailSignInCodeRequested(from: EmailSignInOrigin, resend: Boolean) =
        signal("EmailSignIn.codeRequested", mapOf("from" to from.wire, "resend" to resend.flag()))

    fun emailSignInVerified(from: EmailSignInOrigin) =
        signal("EmailSignIn.verified", mapOf("from" to from.wire))

    fun emailSignInFailed(from: EmailSignInOrigin, step: EmailSignInStep, reason: EmailSignInFailure) =
        signal("EmailSignIn.failed", mapOf("from" to from.wire, "step" to step.wire, "reason" to reason.wire))

    fun emailSignInCancelled(from: EmailSignInOrigin, step: EmailSignInStep) =
        signal("EmailSignIn.cancelled", mapOf("from" to from.wire, "step" to step.wire))

    fun emailAccountSignedOut() = signal("EmailSignIn.signedOut")

    fun emailAccountDeleted() = signal("EmailSignIn.deleted")

    fun emailAccountCarried(what: EmailCarried) =
        signal("EmailSignIn.carried", mapOf("what" to what.wire))

    /** The paper count is banded; the file is never sent. */
    fun importCompleted(kind: ImportKind, outcome: ImportOutcome, papers: Int) =
        signal(
            "Import.completed",
            mapOf(
                "kind" to kind.wire,
                "outcome" to outcome.wire,
                "papers" to UsageMeter.Band.count(papers)
            )
        )

    /** With a [paperKey], reported at most once per paper in this process. */
    fun paperOpenFailed(reason: String, via: OpenVia? = null, paperKey: String? = null) {
        // Set.add returns false when the key is already present, so only the first failure per
        // paper gets through. The key is stored even when analytics is not ready, so a later
        // failure for the same paper is not sent either. Calls without a key are always reported.
        if (paperKey != null && !failedToOpen.add(paperKey)) return
        signal("Paper.openFailed", buildMap {
            put("reason", reason)
            via?.let { put("via", it.wire) }
        })
    }

    fun downloadFailed(reason: String, bulk: Boolean) =
        signal("Download.failed", mapOf("reason" to reason, "bulk" to bulk.flag()))

    /** `ready` says whether related search could run. */
    fun relatedSearched(hits: Int, ready: Boolean, source: RelatedSource) =
        signal("Related.searched", mapOf("hits" to UsageMeter.Band.count(hits), "ready" to ready.flag(), "source" to source.wire))

    fun relatedUnavailable(reason: RelatedUnavailable) =
        signal("Related.unavailable", mapOf("reason" to reason.wire))

    /** `beside` says whether the paper opened next to the current one. */
    fun relatedOpened(beside: Boolean) = signal("Related.opened", mapOf("beside" to beside.flag()))

    fun handwritingUnavailable(reason: HandwritingUnavailable) =
        signal("Handwriting.unavailable", mapOf("reason" to reason.wire))

    /** `level` tells an optional prompt from a required one. */
    fun updatePrompted(level: UpdateLevel, action: UpdateAction) =
        signal("Update.prompted", mapOf("level" to level.wire, "action" to action.wire))

    /**
     * Non-positive times and times above [COLD_START_CEILING_MS] are dropped.
     * The duration goes banded, and exactly as the float value.
     */
    fun coldStart(millis: Long) {
        // Zero, negative and over-ceiling values are dropped before anything is recorded, so the
        // test recorders do not see them either.
        if (millis <= 0 || millis > COLD_START_CEILING_MS) return
        signal(
            "Perf.coldStart",
            mapOf("duration" to UsageMeter.Band.millis(millis)),
            floatValue = millis.toDouble()
        )
    }

    /** The duration goes banded, and exactly as the float value. */
    fun paperOpen(millis: Long, pages: Int, via: OpenVia? = null) {
        // Counted for the session and the lifetime total before the signal.
        paperCounted()
        signal(
            "Perf.paperOpen",
            buildMap {
                put("duration", UsageMeter.Band.millis(millis))
                put("pages", UsageMeter.Band.pages(pages))
                via?.let { put("via", it.wire) }
            },
            floatValue = millis.toDouble()
        )
    }

    /**
     * Maps an error to a coarse reason: cancellation, known network types,
     * auth-looking class names or messages, then any other IO error as network.
     */
    fun classify(error: Throwable): FailureReason = when {
        // Cancellation is checked first, so a cancelled call is never counted as a network or auth
        // failure.
        error is CancellationException -> FailureReason.CANCELLED
        // SocketTimeoutException is itself an InterruptedIOException. Both map to NETWORK here,
        // before any auth check on the message.
        error is UnknownHostException ||
            error is SocketTimeoutException ||
            error is ConnectException ||
            error is SSLException ||
            error is InterruptedIOException -> FailureReason.NETWORK
        // Any other IOException from the java.net package counts as network, whatever its message
        // says.
        error is IOException && error::class.java.name.startsWith("java.net.") ->
            FailureReason.NETWORK
        // Auth is guessed from the simple class name or the message. For example, an IOException
        // whose message starts with "HTTP 401" becomes AUTH, because this runs before the generic
        // IOException branch below.
        error.javaClass.simpleName.lowercase()
            .let { it.contains("auth") || it.contains("unauthorized") || it.contains("token") } ||
            error.message?.lowercase()?.let {
                it.startsWith("http 401") || it.startsWith("http 403") ||
                    "unauthorized" in it || "invalid_grant" in it
            } == true -> FailureReason.AUTH
        // Only IOExceptions that did not look like auth reach this branch.
        error is IOException -> FailureReason.NETWORK
        else -> FailureReason.UNKNOWN
    }

    /** An error [classify] calls UNKNOWN carries its class name as the detail. */
    fun classifyPurchase(error: Throwable): PurchaseFailure {
        val reason = classify(error)
        // Known reasons carry no detail, so only UNKNOWN adds a class name.
        if (reason != FailureReason.UNKNOWN) return PurchaseFailure(PurchaseFailureReason.of(reason))
        // Only the simple class name is sent. The message is never included.
        return PurchaseFailure(PurchaseFailureReason.UNKNOWN, detail = error::class.java.simpleName)
    }

    fun hintShown(hint: String) = signal(Help.hintShown(hint))

    fun hintClosed(hint: String, how: HintClose) = signal(Help.hintClosed(hint, how))

    fun hintsToggled(on: Boolean) = signal(Help.hintsToggled(on))

    fun whatsNewShown(release: Int, via: WhatsNewVia) = signal(Help.whatsNewShown(release, via))

    fun whatsNewCardOpened(card: String) = signal(Help.whatsNewCardOpened(card))

    fun faqOpened(item: String) = signal(Help.faqOpened(item))

    fun iconLegendOpened() = signal(Help.iconLegendOpened())

    fun guideOpened(slug: String) = signal(Help.guideOpened(slug))

    /** Where the desktop link was shared from, and how. */
    fun desktopLinkShared(from: DesktopLink.Placement, method: DesktopLink.Method) =
        signal("Desktop.linkShared", mapOf("from" to from.wire, "method" to method.wire))

    fun onboardingChecklist(event: ChecklistEvent, step: FirstStepsChecklist.Step? = null) =
        signal("Onboarding.checklist", buildMap {
            put("event", event.wire)
            step?.let { put("step", it.wire) }
            // Every checklist event carries the install age.
            put("days_since_install", Milestones.installAge())
        })

    fun onboardingTryCard(event: TryCardEvent, feature: TryCardFeature? = null) =
        signal("Onboarding.tryCard", buildMap {
            put("event", event.wire)
            feature?.let { put("feature", it.wire) }
            put("days_since_install", Milestones.installAge())
        })

    fun onboardingAfterCancel(action: AfterCancelAction) =
        signal("Onboarding.afterCancel", mapOf("action" to action.wire))

    /** A term got translated: where the tap came from and which engine answered. */
    fun translationRan(surface: TranslationSurface, engine: TranslationEngine) =
        signal("Translation.ran", mapOf("surface" to surface.wire, "engine" to engine.wire))

    /** A family edition was opened from here; `claimed` tells whether it took the hand-off. */
    fun familyOpened(edition: String, claimed: Boolean) =
        signal("Family.opened", mapOf("edition" to edition, "claimed" to claimed.flag()))

    /** A paper's web page opened in the browser: by URL or DOI, from a tap or the menu. */
    fun webPageOpened(source: PaperWebPage.Source, trigger: PaperWebPage.Trigger) =
        signal("WebPage.opened", mapOf("source" to source.wire, "trigger" to trigger.wire))

    /** A web page was saved as a PDF snapshot. */
    fun webSnapshotMade() = signal("WebSnapshot.made")

    /** A web snapshot was not made; `reason` is the failure's wire, never a message. */
    fun webSnapshotFailed(reason: String) = signal("WebSnapshot.failed", mapOf("reason" to reason))

    /** A free paper was taken; `papers` is the banded count now on the free shelf. */
    fun purchaseFreePaper(papers: Int) =
        purchase("Purchase.freePaper", mapOf("papers" to UsageMeter.Band.count(papers)))

    /** A student upgrade completed. A missing [source] is reported as `none`. */
    internal fun upgradePurchased(source: StudentUpgradeEligibility.Source?) =
        signal("Upgrade.purchased", mapOf("source" to (source?.wire ?: "none")))

    /**
     * Only the first owned resolution stamps the ownership start; later calls keep the earliest
     * time until a revocation clears it.
     */
    fun proResolved(owned: Boolean) {
        if (!owned) return
        val kept = Retention.storage ?: return
        synchronized(Retention) {
            if (kept.long(Retention.KEY_OWNED_SINCE) == null) {
                kept.setLong(Retention.KEY_OWNED_SINCE, Retention.now())
            }
        }
    }

    /** Pro was taken away by [source]; sent once, with the banded days it was owned. */
    fun proRevokedBy(source: Store) {
        val kept = Retention.storage ?: return
        // Nothing is recorded or cleared while the gate is closed.
        if (!Retention.gateOpen()) return
        val since = synchronized(Retention) {
            if (kept.long(Retention.KEY_REVOKED_SENT) != null) return
            kept.setLong(Retention.KEY_REVOKED_SENT, 1L)
            kept.long(Retention.KEY_OWNED_SINCE).also { kept.setLong(Retention.KEY_OWNED_SINCE, null) }
        }
        purchase("Purchase.revoked", buildMap {
            put("source", source.wire)
            since?.let {
                put("days_owned", RetentionBand.daysOwned((Retention.now() - it).coerceAtLeast(0L) / Retention.DAY_MILLIS))
            }
            // This path only follows an owned purchase.
            put("tier_before", Tier.PRO.wire)
        })
    }

    /** Maps a pro_source value ("apple" | "google" | "paddle") to its store. */
    fun storeOfProSource(proSource: String?): Store? = when (proSource) {
        "apple" -> Store.APP_STORE
        "google" -> Store.PLAY
        "paddle" -> Store.PADDLE
        else -> null
    }

    /** The completion facts: the store, days since install and, after a trial, the banded days used. */
    private fun completedFacts(source: Store, trialStartedAt: Long?): Map<String, String> = buildMap {
        put("source", source.wire)
        put("days_since_install", Milestones.installAge())
        trialStartedAt?.let {
            val days = (Retention.now() - it).coerceAtLeast(0L) / Retention.DAY_MILLIS
            put("trial_days_used", RetentionBand.trialDaysUsed(days))
        }
    }

    /** Which empty state was shown; told only once per process. */
    fun libraryEmptyShown(reason: LibraryEmptyReason) {
        if (!Retention.gateOpen()) return
        synchronized(Retention) {
            if (Retention.emptyTold) return
            Retention.emptyTold = true
        }
        signal("Library.empty_shown", mapOf("reason" to reason.wire))
    }

    /** Arms the showing for a later [paywallAction] and returns the nth-showing facts. */
    private fun paywallCameUp(context: String, gate: PaywallGate?): Map<String, String> {
        synchronized(Retention) { Retention.showing = Retention.Showing(context, gate, Retention.now()) }
        val kept = Retention.storage ?: return emptyMap()
        val nth = synchronized(Retention) {
            val count = (kept.long(Retention.KEY_PAYWALLS_SHOWN) ?: 0L) + 1L
            kept.setLong(Retention.KEY_PAYWALLS_SHOWN, count)
            count
        }
        return mapOf("nth" to RetentionBand.nth(nth), "days_since_install" to Milestones.installAge())
    }

    /** What was pressed on the paywall, with the gate and context of the showing it was pressed on. */
    fun paywallAction(action: PaywallAction) {
        val shown = synchronized(Retention) {
            val own = Retention.showing
            // Only a close disarms the showing.
            if (action == PaywallAction.CLOSE) Retention.showing = null
            own
        } ?: return
        purchase("Purchase.paywallAction", buildMap {
            put("action", action.wire)
            shown.gate?.let { put("gate", it.wire) }
            put("context", shown.context)
            val seconds = (Retention.now() - shown.at).coerceAtLeast(0L) / 1000.0
            put("seconds_open", UsageMeter.Band.webPage(seconds))
        })
    }

    /** Trial-start sheet resolved; a started trial also checks the day-N signal. */
    fun trialSheetResult(result: TrialSheetResult) {
        purchase("Purchase.trialSheetResult", mapOf("result" to result.wire))
        if (result == TrialSheetResult.STARTED) trialDayIfDue()
    }

    /** Starts the session clock once; a running session is kept. */
    fun sessionStarted() {
        synchronized(Retention) {
            if (Retention.session == null) Retention.session = Retention.Session(Retention.now())
        }
        trialDayIfDue()
    }

    /** Sends the session summary once and clears the clock. */
    fun sessionEnded() {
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

    /** One more paper opened in the session, and in the lifetime count when storage is there. */
    private fun paperCounted() {
        synchronized(Retention) {
            Retention.session?.let { it.papers += 1 }
            Retention.storage?.let { kept ->
                kept.setLong(Retention.KEY_PAPERS_OPENED, (kept.long(Retention.KEY_PAPERS_OPENED) ?: 0L) + 1L)
            }
        }
    }

    /** One more annotation written in the current session. */
    internal fun annotationCounted() {
        synchronized(Retention) { Retention.session?.let { it.annotations += 1 } }
    }

    /** Counts another day of an active trial, at most once a day, with the lifetime papers opened. */
    private fun trialDayIfDue() {
        val now = Retention.now()
        // Reading the entitlements may throw; the day-N signal is never worth a crash.
        val read = runCatching { Retention.entitlements?.invoke() }.getOrNull() ?: return
        val rights = Entitlements(read.trialStartedAt, read.ownsPro, read.wasRolledBack, now)
        val since = rights.trialStartedAt ?: return
        if (rights.state !is Entitlements.State.TrialActive) return
        if (!Retention.firstToday(Retention.KEY_TRIAL_DAY_TOLD)) return
        // The ordinal day, 1-based.
        val day = ((now - since).coerceAtLeast(0L) / Retention.DAY_MILLIS + 1L).toInt()
        val papers = Retention.storage?.long(Retention.KEY_PAPERS_OPENED) ?: 0L
        purchase("Purchase.trialDay", mapOf(
            "day" to RetentionBand.trialDay(day),
            "papers_so_far" to UsageMeter.Band.count(papers.coerceAtMost(Int.MAX_VALUE.toLong()).toInt()),
        ))
    }

    /**
     * Unpacks the name/parameters pairs built by Help and Search.
     */
    private fun signal(named: Pair<String, Map<String, String>>) =
        signal(named.first, named.second)

    /**
     * Flags are sent as "1" or "0".
     */
    private fun Boolean.flag() = if (this) "1" else "0"

    internal fun withCommonParameters(parameters: Map<String, String>): Map<String, String> {
        // Resolved per dispatch; a failing provider only costs its own key. A key the caller set is left untouched.
        var out = parameters
        if ("tier" !in out) {
            // A caller that already set `tier` keeps its value. A provider that throws or is null
            // leaves the key out without affecting `account`.
            runCatching { tier?.invoke() }.getOrNull()?.let { out = out + ("tier" to it.wire) }
        }
        if ("account" !in out) {
            // A provider returning null and a provider throwing both leave `account` out.
            runCatching { account?.invoke() }.getOrNull()?.let { out = out + ("account" to it) }
        }
        return out
    }

    /** The AI engine facts read at launch: which engine this device reaches for and, on a key, the provider. */
    data class AILaunchFacts(
        val engine: AIEngine,
        val provider: String?,
        /** Null on the desktop: there is no offload to a paired PC here. */
        val pairedPC: Boolean?
    ) {
        companion object {
            fun current(): AILaunchFacts {
                val provider = OwnKey.live?.takeIf { it.activeEngine() == AIEngine.OWN_KEY }?.provider()
                return AILaunchFacts(
                    // Own key when a ready key has a provider, otherwise this device.
                    engine = if (provider == null) AIEngine.THIS_DEVICE else AIEngine.OWN_KEY,
                    provider = provider?.let { providerWord(it) },
                    pairedPC = null
                )
            }

            /** The provider word, bucketed to the named presets + "other", never the host. */
            fun providerWord(provider: OwnKeyProvider): String =
                if (OwnKeyProvider.PRESETS.any { it.id == provider.id }) provider.id else "other"
        }
    }

    /** Which account kind answers for this device. */
    enum class Account(val wire: String) {
        MENDELEY("mendeley"),
        BRADANIA("bradania"),
        NONE("none")
    }

    enum class AccountAction(val wire: String) {
        ADDED("added"),
        SWITCHED("switched"),
        REMOVED("removed"),
        PURCHASE_SHARED("purchase_shared")
    }

    enum class AddStage(val wire: String) {
        READ("read"),
        UPLOAD("upload"),
        CONFIRM("confirm")
    }

    enum class AddVia(val wire: String) {
        ADD_BUTTON("add_button"),
        KEY("key"),
        DROP("drop"),
        SHARE("share"),
        WATCH_FOLDER("watch_folder")
    }

    enum class AfterCancelAction(val wire: String) {
        SHOWN("shown"),
        SAMPLE("sample"),
        SIGN_IN("sign_in")
    }

    /** Which first-steps checklist event fired. */
    enum class ChecklistEvent(val wire: String) {
        SHOWN("shown"),
        DONE("done"),
        TAPPED("tapped"),
        DISMISSED("dismissed"),
        COMPLETED("completed")
    }

    enum class CommandVia(val wire: String) {
        KEY("key"),
        MOUSE_BUTTON("mouse_button"),
        CONTEXT_MENU("context_menu"),
        MENU_BAR("menu_bar")
    }

    data class CrossPaperHits(
        val text: Int? = null,
        val notes: Int? = null,
        val ink: Int? = null
    )

    enum class EmailCarried(val wire: String) {
        PURCHASE("purchase"),
        TRIAL("trial")
    }

    enum class EmailSignInFailure(val wire: String) {
        INVALID("invalid"),
        CODE_INVALID("code_invalid"),
        RATE_LIMITED("rate_limited"),
        MAIL_UNAVAILABLE("mail_unavailable"),
        NETWORK("network"),
        UNKNOWN("unknown")
    }

    enum class EmailSignInOrigin(val wire: String) {
        TRIAL("trial"),
        PURCHASE("purchase"),
        CARRY("carry"),
        SETTINGS("settings")
    }

    enum class EmailSignInStep(val wire: String) {
        EMAIL("email"),
        CODE("code")
    }

    enum class ExportKind(val wire: String) {
        PACKAGE("package"),
        ARCHIVE("archive"),
        FIGURES("figures"),
        SECTIONS("sections"),
        THEME_MARKDOWN("theme_markdown"),
        THEME_DOCX("theme_docx"),
        TRANSLATION("translation")
    }

    enum class ExportScope(val wire: String) {
        PAPER("paper"),
        CARD("card"),
        BATCH("batch"),
        LIBRARY("library")
    }

    enum class FailureReason(val wire: String) {
        NOT_CONFIGURED("not_configured"),
        UNSIGNED("unsigned"),
        UNBOUND("unbound"),
        NETWORK("network"),
        AUTH("auth"),
        CANCELLED("cancelled"),
        PORT_IN_USE("port_in_use"),
        PROBLEM("problem"),
        UNKNOWN("unknown");

        /** Network failures and cancellations are expected and need no crash report. */
        val warrantsCrashReport: Boolean
            get() = this != NETWORK && this != CANCELLED
    }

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
        COLLECTION_SEARCH("collection_search"),
        COLLECTION_FOLD("collection_fold"),
        SUBCOLLECTION_OPEN("subcollection_open"),
        FORMULA_LATEX("formula_latex"),
        MARGIN_COMMENTS("margin_comments")
    }

    enum class HandwritingUnavailable(val wire: String) {
        NO_ENGINE("no_engine"),
        LANGUAGE_MISSING("language_missing"),
        FAILED("failed")
    }

    /** Name and parameters of the help events. */
    object Help {
        fun hintShown(hint: String): Pair<String, Map<String, String>> =
            "Help.hintShown" to mapOf("hint" to hint)

        fun hintClosed(hint: String, how: HintClose): Pair<String, Map<String, String>> =
            "Help.hintClosed" to mapOf("hint" to hint, "how" to how.wire)

        /**
         * This sends "true"/"false", while the events above use "1"/"0" flags.
         */
        fun hintsToggled(on: Boolean): Pair<String, Map<String, String>> =
            "Help.hintsToggled" to mapOf("on" to on.toString())

        fun whatsNewShown(release: Int, via: WhatsNewVia): Pair<String, Map<String, String>> =
            "Help.whatsNewShown" to mapOf("release" to release.toString(), "via" to via.wire)

        fun whatsNewCardOpened(card: String): Pair<String, Map<String, String>> =
            "Help.whatsNewCardOpened" to mapOf("card" to card)

        fun faqOpened(item: String): Pair<String, Map<String, String>> =
            "Help.faqOpened" to mapOf("item" to item)

        fun iconLegendOpened(): Pair<String, Map<String, String>> =
            "Help.iconLegendOpened" to emptyMap()

        fun guideOpened(slug: String): Pair<String, Map<String, String>> =
            "Help.guideOpened" to mapOf("slug" to slug)
    }

    enum class HintClose(val wire: String) {
        OK("ok"),
        OUTSIDE("outside"),
        USED("used"),
        WITHDRAWN("withdrawn")
    }

    enum class ImportKind(val wire: String) {
        ARCHIVE("archive"),
        PACKAGE("package")
    }

    enum class ImportOutcome(val wire: String) {
        OK("ok"),
        PARTIAL("partial"),
        FAILED("failed"),
        CANCELLED("cancelled")
    }

    /** Which empty library state was shown. */
    enum class LibraryEmptyReason(val wire: String) {
        NO_ITEMS("no_items"),
        NO_PDFS("no_pdfs"),
        NOT_SYNCED("not_synced")
    }

    enum class OnboardingSignIn(val wire: String) {
        SUCCESS("success"),
        FAILED("failed"),
        SKIPPED("skipped"),
        ALREADY_SIGNED_IN("already_signed_in"),
        DEMO("demo")
    }

    enum class OpenVia(val wire: String) {
        LIBRARY("library"),
        SHELF("shelf"),
        LOCAL("local"),
        DROP("drop"),
        WATCH_FOLDER("watch_folder"),
        CROSS_PAPER("cross_paper"),
        RELATED("related"),
        THEME_SOURCE("theme_source"),
        PAPER_CARD("paper_card"),
        CITATION("citation"),
        MANUSCRIPT("manuscript"),
        SAMPLE("sample"),
        RESTORE("restore"),
        SWIPE("swipe"),
        EXTERNAL("external"),
        SEARCH("search"),
        ADD("add"),
        NOTES_LINK("notes_link"),
        DOC_PAGE("doc_page")
    }

    enum class PaywallGate(val wire: String) {
        READING_MODE("reading_mode"),
        TRANSLATION("translation"),
        ANNOTATE("annotate"),
        INK("ink"),
        SECOND_PAPER("second_paper"),
        DOWNLOAD("download"),
        SYNC("sync"),
        SPLIT("split"),
        THEMES_COLUMN("themes_column"),
        EXTRACT("extract"),
        SECTIONS("sections"),
        SIMILAR("similar"),
        CROSS_PAPER("cross_paper"),
        HANDWRITING_SEARCH("handwriting_search"),
        ADD_PDF("add_pdf"),
        LOCAL_IMPORT("local_import"),
        WATCH_FOLDER("watch_folder"),
        HISTORY_RESTORE("history_restore"),
        SEND_NOTES("send_notes"),
        ARCHIVE_IMPORT("archive_import"),
        MANUSCRIPT("manuscript"),
        SETTINGS("settings"),
        BANNER("banner"),
        TRIAL_EXPIRED("trial_expired"),
        NOTE_ORGANIZE("note_organize"),
        PAPER_CARDS("paper_cards"),
        THEME_SUGGESTIONS("theme_suggestions"),
        REMINDER("reminder"),
        FORMULA_LATEX("formula_latex"),
        TRIAL_ENDING("trial_ending")
    }

    /** What was pressed on the paywall. */
    enum class PaywallAction(val wire: String) {
        START_TRIAL("start_trial"),
        BUY("buy"),
        RESTORE("restore"),
        CLOSE("close"),
        LATER("later"),
        LEARN_MORE("learn_more"),
        SIGN_IN_FIRST("sign_in_first")
    }

    /** Which paper the paywall was raised on: the one past the free papers. */
    enum class PaywallPaper(val wire: String) {
        FOURTH("fourth")
    }

    enum class PencilGesture(val wire: String) {
        ERASER("eraser"),
        PREVIOUS("previous"),
        PALETTE("palette")
    }

    data class PurchaseFailure(
        val reason: PurchaseFailureReason,
        val detail: String? = null
    )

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
        NOT_CONFIGURED("not_configured"),
        UNSIGNED("unsigned"),
        AUTH("auth"),
        UNKNOWN("unknown");

        companion object {
            /** UNBOUND is reported as UNSIGNED. */
            fun of(reason: FailureReason): PurchaseFailureReason = when (reason) {
                FailureReason.NOT_CONFIGURED -> NOT_CONFIGURED
                // Both unsigned and unbound states collapse to one purchase reason.
                FailureReason.UNSIGNED, FailureReason.UNBOUND -> UNSIGNED
                FailureReason.NETWORK -> NETWORK
                FailureReason.AUTH -> AUTH
                FailureReason.CANCELLED -> CANCELLED
                FailureReason.PORT_IN_USE, FailureReason.PROBLEM, FailureReason.UNKNOWN -> UNKNOWN
            }
        }
    }

    enum class RelatedSource(val wire: String) {
        ANNOTATION("annotation"),
        SELECTION("selection"),
        KEY("key")
    }

    enum class RelatedUnavailable(val wire: String) {
        MODEL_MISSING("model_missing"),
        MODEL_FAILED("model_failed"),
        INDEX_EMPTY("index_empty")
    }

    enum class RemapKind(val wire: String) {
        SET("set"),
        CLEARED("cleared"),
        RESET("reset"),
        RESET_ALL("reset_all")
    }

    enum class RestoreOutcome(val wire: String) {
        RESTORED("restored"),
        NOTHING("nothing"),
        FAILED("failed")
    }

    enum class Screen(val wire: String) {
        LIBRARY("library"),
        READER("reader"),
        ONBOARDING("onboarding")
    }

    /** Name and parameters of the search events; all of them are sent as `Search.run`. */
    /** On-device state behind the retention signals: the session clock, the armed paywall and stored counts. */
    object Retention {
        const val KEY_OWNED_SINCE = "bradania.purchase.ownedSince"
        const val KEY_REVOKED_SENT = "bradania.analytics.revokedSent"
        const val KEY_PAYWALLS_SHOWN = "bradania.analytics.paywallShownCount"
        const val KEY_TRIAL_DAY_TOLD = "bradania.analytics.trialDayLastSent"
        const val KEY_PAPERS_OPENED = "bradania.analytics.papersOpened"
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
            private set

        internal var showing: Showing? = null
        internal var session: Session? = null
        internal var emptyTold: Boolean = false

        /** Opens the on-device store once; later calls keep the first. */
        fun init(context: Context) {
            if (storage != null) return
            storage = PrefsStorage(context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE))
        }

        /** Points the trial day-N check at [provider]. */
        @JvmName("pointEntitlements")
        fun setEntitlements(provider: () -> Entitlements) {
            entitlements = provider
        }

        internal fun useStore(replacement: Storage?) {
            storage = replacement
        }

        /** True at most once per local calendar day for [key]; records the day when it answers true. */
        internal fun firstToday(key: String): Boolean {
            val kept = storage ?: return false
            if (!gateOpen()) return false
            val today = Instant.ofEpochMilli(now()).atZone(zone()).toLocalDate().toEpochDay()
            synchronized(this) {
                if (kept.long(key) == today) return false
                kept.setLong(key, today)
                return true
            }
        }

        private class PrefsStorage(private val prefs: SharedPreferences) : Storage {
            override fun long(key: String): Long? =
                if (prefs.contains(key)) prefs.getLong(key, 0L) else null

            override fun setLong(key: String, value: Long?) {
                // A null value removes the key.
                prefs.edit { if (value == null) remove(key) else putLong(key, value) }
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

    /** Coarse bands for the retention signals. */
    object RetentionBand {
        fun daysOwned(days: Long): String = when {
            days < 1 -> "0"
            days <= 3 -> "1-3"
            days <= 7 -> "4-7"
            days <= 14 -> "8-14"
            days <= 30 -> "15-30"
            else -> "31+"
        }

        fun trialDaysUsed(days: Long): String = when {
            days < 1 -> "0"
            days <= 3 -> "1-3"
            days <= 7 -> "4-7"
            days <= 13 -> "8-13"
            else -> "14"
        }

        fun trialDay(day: Int): String = when {
            day <= 1 -> "1"
            day <= 3 -> "2-3"
            day <= 7 -> "4-7"
            day <= 13 -> "8-13"
            else -> "14"
        }

        fun nth(n: Long): String = when {
            n <= 1 -> "1"
            n <= 3 -> "2-3"
            n <= 9 -> "4-9"
            else -> "10+"
        }
    }

    object Search {
        fun plain(scope: String, words: Int, hits: Int): Pair<String, Map<String, String>> =
            "Search.run" to base(scope, words, hits)

        fun inPaper(
            words: Int,
            hits: Int,
            surface: Surface,
            scope: String = "reader"
        ): Pair<String, Map<String, String>> =
            "Search.run" to base(scope, words, hits) +
                mapOf("area" to SearchArea.IN_PAPER.wire, "surface" to surface.wire)

        fun crossPaper(
            scope: String,
            words: Int,
            hits: Int,
            byKind: CrossPaperHits
        ): Pair<String, Map<String, String>> =
            "Search.run" to base(scope, words, hits) + buildMap {
                put("area", SearchArea.CROSS_PAPER.wire)
                byKind.text?.let { put("text_hits", UsageMeter.Band.count(it)) }
                byKind.notes?.let { put("note_hits", UsageMeter.Band.count(it)) }
                byKind.ink?.let { put("ink_hits", UsageMeter.Band.count(it)) }
            }

        fun libraryField(words: Int, hits: Int, field: SearchField): Pair<String, Map<String, String>> =
            "Search.run" to base("library", words, hits) +
                mapOf("area" to SearchArea.LIBRARY_FIELD.wire, "field" to field.wire)

        private fun base(scope: String, words: Int, hits: Int): Map<String, String> =
            mapOf(
                "scope" to scope,
                "words" to Analytics.wordsBand(words),
                "hits" to UsageMeter.Band.count(hits)
            )
    }

    enum class SearchArea(val wire: String) {
        IN_PAPER("in_paper"),
        CROSS_PAPER("cross_paper"),
        LIBRARY_FIELD("library_field")
    }

    enum class SearchField(val wire: String) {
        TEXT("text"),
        DOI("doi"),
        TAG("tag")
    }

    enum class Setting(val wire: String) {
        SPLIT_DIRECTION("split_direction"),
        DEFAULT_LAYOUT("default_layout"),
        SCROLL_MODE("scroll_mode"),
        PAGE_LAYOUT("page_layout"),
        APPEARANCE("appearance"),
        PDF_DARK("pdf_dark"),
        READING_THEME("reading_theme"),
        READING_FONT_SIZE("reading_font_size"),
        TOOLBAR_PRESET("toolbar_preset"),
        FIGURE_SLOT_SIDE("figure_slot_side"),
        HANDWRITING_SEARCH("handwriting_search"),
        WATCH_FOLDER_MODE("watch_folder_mode"),
        NOTES_FOLDER("notes_folder"),
        CITATION_KEY_FORM("citation_key_form"),
        CITATION_STYLE("citation_style"),
        TRANSFER_NOTIFICATIONS("transfer_notifications"),
        TRIAL_REMINDERS("trial_reminders"),
        ICLOUD_BACKUP("icloud_backup"),
        EINK("eink"),
        DEVICE_ROLE("device_role"),
        RENAME_TEMPLATE("rename_template"),
        APP_LANGUAGE("app_language"),
        REORDER("reorder"),
        PAGE_COLOR("page_color"),
        COPY_FORMAT("copy_format")
    }

    enum class SignInOrigin(val wire: String) {
        ONBOARDING("onboarding"),
        SIDEBAR("sidebar"),
        ACCOUNT("account"),
        PAYWALL("paywall"),
        TRIAL("trial")
    }

    /** Which sign-in web page a failure happened on. */
    enum class SignInPage(val wire: String) {
        LOGIN("login"),
        CONSENT("consent"),
        REGISTER("register"),
        OTHER("other")
    }

    enum class SplitDirection(val wire: String) {
        HORIZONTAL("horizontal"),
        VERTICAL("vertical")
    }

    enum class Store(val wire: String) {
        APP_STORE("app_store"),
        PLAY("play"),
        PADDLE("paddle")
    }

    enum class Surface(val wire: String) {
        PDF("pdf"),
        READING("reading"),
        LIBRARY("library"),
        THEME("theme"),
        SHELF("shelf")
    }

    data class SyncCounts(
        val pulled: Int,
        val pushed: Int,
        val conflicts: Int,
        val pending: Int
    )

    data class SyncFailure(
        val reason: FailureReason,
        val status: SyncFailureStatus? = null
    ) {
        companion object {
            /**
             * Reason and status are derived independently. For example, a 401 MendeleyApiException
             * may give reason UNKNOWN or AUTH and status REFUSED.
             */
            fun of(error: Throwable): SyncFailure =
                SyncFailure(Analytics.classify(error), SyncFailureStatus.of(error))
        }
    }

    enum class SyncFailureStatus(val wire: String) {
        OFFLINE("offline"),
        TIMEOUT("timeout"),
        CONNECTION("connection"),
        RATE_LIMITED("rate_limited"),
        UNAVAILABLE("unavailable"),
        SERVER("server"),
        CONFLICT("conflict"),
        REFUSED("refused"),
        DECODE("decode"),
        LOCKED("locked"),
        PARTIAL("partial");

        companion object {
            /** Null for cancellations, local file errors and errors with nothing to add. */
            fun of(error: Throwable, offline: Boolean = DeviceNetwork.isOffline): SyncFailureStatus? = when (error) {
                is CancellationException -> null
                is MendeleyApiException -> ofStatus(error.code)
                is WebDavError -> ofWebDav(error, offline)
                is JSONException -> DECODE
                is FileNotFoundException, is FileSystemException -> null
                is IOException -> when {
                    // Being offline outranks the exception type, so a timeout while offline is
                    // reported as OFFLINE.
                    offline -> OFFLINE
                    // SocketTimeoutException is an InterruptedIOException, so it lands on TIMEOUT.
                    error is InterruptedIOException -> TIMEOUT
                    else -> CONNECTION
                }
                else -> null
            }

            /**
             * The specific codes must come before the ranges. For example, 409 gives CONFLICT and
             * 503 gives UNAVAILABLE rather than REFUSED or SERVER. Codes outside 400..599 give
             * null.
             */
            fun ofStatus(code: Int): SyncFailureStatus? = when (code) {
                409, 412 -> CONFLICT
                429 -> RATE_LIMITED
                503 -> UNAVAILABLE
                in 500..599 -> SERVER
                in 400..499 -> REFUSED
                else -> null
            }

            /**
             * This mirrors the Mendeley mapping. For example, BadResponse with code 429 gives
             * RATE_LIMITED, and code 302 gives null.
             */
            private fun ofWebDav(error: WebDavError, offline: Boolean): SyncFailureStatus? = when (error) {
                is WebDavError.Unreachable -> when {
                    // Offline is checked before the reason, matching the IOException branch above.
                    offline -> OFFLINE
                    error.reason == WebDavError.Unreachable.Reason.TIMEOUT -> TIMEOUT
                    else -> CONNECTION
                }
                is WebDavError.Tls -> if (error.kind == WebDavError.Tls.Kind.CLEARTEXT) null else CONNECTION
                is WebDavError.RateLimited -> RATE_LIMITED
                is WebDavError.BadResponse -> ofStatus(error.code)
                is WebDavError.Auth,
                is WebDavError.Forbidden,
                is WebDavError.NotFound,
                is WebDavError.InsufficientStorage,
                is WebDavError.TooLarge -> REFUSED
                is WebDavError.InvalidZip,
                is WebDavError.FileNotInZip,
                is WebDavError.HashMismatch -> DECODE
                else -> null
            }
        }
    }

    enum class SyncScope(val wire: String) {
        ANNOTATIONS("annotations"),
        LIBRARY("library"),
        INK("ink")
    }

    enum class SyncTrigger(val wire: String) {
        OPEN("open"),
        MANUAL("manual"),
        BACKGROUND("background"),
        LEAVE("leave"),
        RETRY("retry"),
        EDIT("edit")
    }

    enum class ThemeSurface(val wire: String) {
        PDF_SELECTION("pdf_selection"),
        PDF_ANNOTATION("pdf_annotation"),
        READING_SELECTION("reading_selection"),
        READING_MARKUP("reading_markup"),
        TOOLBAR("toolbar"),
        KEY("key")
    }

    enum class Tier(val wire: String) {
        FREE("free"),
        TRIAL("trial"),
        TRIAL_EXPIRED("trial_expired"),
        PRO("pro"),
        LEGACY_SURFACE("legacy_surface");

        companion object {
            /**
             * The when covers every entitlement state. LEGACY_SURFACE is never returned here.
             */
            fun of(entitlements: Entitlements): Tier = when (entitlements.state) {
                Entitlements.State.Purchased -> PRO
                is Entitlements.State.TrialActive -> TRIAL
                Entitlements.State.TrialExpired -> TRIAL_EXPIRED
                Entitlements.State.TrialAvailable -> FREE
            }
        }
    }

    /** Which engine answered a translation. */
    enum class TranslationEngine(val wire: String) {
        THIS_DEVICE("this_device"),
        PC("pc"),
        OWN_KEY("own_key"),
        SYSTEM("system")
    }

    /** Reports a translation at most once per surface for the current paper; a new paper starts over. */
    class TranslationRanOnce {
        private var paper: String? = null
        private val sent = HashSet<TranslationSurface>()

        @Synchronized
        fun landed(paper: String, surface: TranslationSurface, engine: TranslationEngine) {
            if (paper != this.paper) {
                this.paper = paper
                sent.clear()
            }
            if (sent.add(surface)) Analytics.translationRan(surface, engine)
        }

        /** Reports the in-place and twin surfaces of one paint, each only if it was painted. */
        fun paintLanded(paper: String, inPlace: Boolean, twin: Boolean, engine: TranslationEngine) {
            if (inPlace) landed(paper, TranslationSurface.PDF, engine)
            if (twin) landed(paper, TranslationSurface.TWIN, engine)
        }
    }

    /** Where a translation landed. */
    enum class TranslationSurface(val wire: String) {
        READING("reading"),
        TWIN("twin"),
        PDF("pdf"),
        SELECTION("selection"),
        CARD("card")
    }

    /** Where an expired trial was first seen: at open, or later in the session. */
    enum class TrialExpirySeen(val wire: String) {
        OPEN("open"),
        LATER("later")
    }

    /** How the trial-start sheet resolved. */
    enum class TrialSheetResult(val wire: String) {
        STARTED("started"),
        CANCELLED("cancelled"),
        FAILED("failed"),
        NEEDS_SIGN_IN("needs_sign_in")
    }

    /** What the onboarding try card did. */
    enum class TryCardEvent(val wire: String) {
        SHOWN("shown"),
        TAPPED("tapped"),
        DISMISSED("dismissed")
    }

    /** The feature a try card points at. */
    enum class TryCardFeature(val wire: String) {
        INK("ink"),
        SEARCH("search"),
        EXPORT("export")
    }

    enum class UpdateAction(val wire: String) {
        UPDATE("update"),
        LATER("later"),
        DISMISSED("dismissed"),
        QUIT("quit")
    }

    enum class UpdateLevel(val wire: String) {
        REQUIRED("required"),
        RECOMMENDED("recommended")
    }

    enum class Via(val wire: String) {
        MENU("menu"),
        KEY("key"),
        TOOLBAR("toolbar"),
        CONTEXT_MENU("context_menu"),
        BUTTON("button"),
        DRAG("drag"),
        MOUSE_BUTTON("mouse_button"),
        SWIPE("swipe"),
        TOOL_RAIL("tool_rail")
    }

    enum class WebDavBrowse(val wire: String) {
        OPEN("open"),
        ADD("add"),
        CANCEL("cancel")
    }

    enum class WebDavDownload(val wire: String) {
        OK("ok"),
        NOT_ON_SERVER("not_on_server"),
        AUTH("auth"),
        INVALID_ZIP("invalid_zip"),
        HASH_MISMATCH("hash_mismatch"),
        RATE_LIMITED("rate_limited"),
        NETWORK("network"),
        OTHER("other")
    }

    enum class WebDavVerify(val wire: String) {
        OK("ok"),
        CREATED_DIR("created_dir"),
        AUTH("auth"),
        FORBIDDEN("forbidden"),
        NOT_DAV("not_dav"),
        PARENT_MISSING("parent_missing"),
        TLS("tls"),
        UNREACHABLE("unreachable"),
        NONEXISTENT_EXISTS("nonexistent_exists"),
        MISSING_AFTER_UPLOAD("missing_after_upload"),
        OTHER("other")
    }

    enum class WhatsNewVia(val wire: String) {
        LAUNCH("launch"),
        SETTINGS("settings")
    }
}
