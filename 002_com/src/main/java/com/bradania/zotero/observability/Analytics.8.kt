package com.bradania.zotero.observability

import com.bradania.zotero.ai.AIEngine
import com.bradania.zotero.ai.OwnKey
import com.bradania.zotero.ai.OwnKeyProvider
import com.bradania.zotero.billing.Entitlements
import com.bradania.zotero.translation.TranslationOffload
import com.bradania.zotero.util.ClientPlatform

// Analytics: the wire names of the signals, plus the plumbing that sends
// them. Aggregate counters and bands only — never a title, author, DOI,
// file name, note text, or any other identifying word.
object Analytics {
    enum class Store(val wire: String) {
        APP_STORE("app_store"), PLAY("play"), PADDLE("paddle")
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
    private fun paywallCameUp(context: String, gate: PaywallGate): Map<String, String> {
        // The showing is armed before storage is checked, so a later paywallAction still reports
        // even when storage is absent. Only the nth facts are dropped in that case.
        synchronized(Retention) { Retention.showing = Retention.Showing(context, gate, Retention.now()) }
        val kept = Retention.storage ?: return emptyMap()
        // Read, increment and write run under the lock so that two paywalls shown at once cannot
        // both read the same count and lose one.
        val nth = synchronized(Retention) {
            val count = (kept.long_("bradania.analytics.paywallShownCount") ?: 0L) + 1L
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
                kept.setLong("bradania.analytics.papersOpened", (kept.long_("bradania.analytics.papersOpened") ?: 0L) + 1L)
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
        val papers = Retention.storage?.long_("bradania.analytics.papersOpened") ?: 0L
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
            fun current(isAndroid: Boolean = ClientPlatform.isAndroid()): AILaunchFacts {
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

}
