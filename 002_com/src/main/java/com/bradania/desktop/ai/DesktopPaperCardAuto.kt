/*
 * Runs a background ticker that builds one paper card at a time for downloaded papers opened since
 * auto cards were switched on. run stores the reading check and calls tick every five minutes.
 * tick takes the working flag, evaluates mayRun on fresh inputs and, only if that passes, launches
 * makeNext. makeNext picks a candidate through nextCandidate, marks it tried, counts own-key runs
 * and calls makeCard to build and keep the card. working is the shared state: only tick sets it,
 * and only tick's refusal path or the launched job's finally clears it.
 */
package com.bradania.desktop.ai

import com.bradania.desktop.export.PaperCardBatch
import com.bradania.desktop.platform.DesktopPlatform
import com.bradania.desktop.translation.PowerSource
import com.bradania.desktop.workspace.OpenPaper
import com.bradania.mendeley.ai.AIEngine
import com.bradania.mendeley.ai.OnDeviceAI
import com.bradania.zotero.ai.OwnKey
import com.bradania.mendeley.ai.OwnKeyPrefs
import com.bradania.mendeley.ai.PaperCardAuto
import com.bradania.mendeley.ai.PaperCardAvailability
import com.bradania.zotero.ai.PaperCardBuilder
import com.bradania.zotero.ai.PaperCardLocalStore
import com.bradania.zotero.ai.PaperCardSidecar
import com.bradania.zotero.billing.BillingStore
import com.bradania.zotero.observability.Analytics
import com.bradania.zotero.observability.DiagnosticLog
import com.bradania.mendeley.translation.TranslationPrefetch
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Automatic paper cards: in the background, make a card for papers opened
 * since auto was switched on, one at a time.
 *
 * [PaperCardAuto] holds the settings and the throttle, [mayRun] is the pure
 * rule for when background work may start.
 */
object DesktopPaperCardAuto {

    /**
     * Tag for the single DiagnosticLog line that makeNext writes per run.
     */
    private const val TAG = "ai-cards-auto"

    /** Settings and throttle, kept in the "ai_own_key" preferences. */
    val auto: PaperCardAuto by lazy {
        // Mode 0 means private preferences. The file is shared with the own-key settings.
        PaperCardAuto(OwnKeyPrefs.Shared(DesktopPlatform.context.getSharedPreferences("ai_own_key", 0)))
    }

    /** Whether the app is in front. Set from the UI; auto cards only run while it is. */
    @Volatile var inFront = false

    /**
     * Until run replaces it, this says the user is always reading, so mayRun refuses every tick
     * made before run starts.
     */
    @Volatile private var reading: () -> Boolean = { true }

    /**
     * The SupervisorJob keeps one failed card run from cancelling the scope, so later ticks can
     * still launch.
     */
    private val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.Default + CoroutineName("bradania-cards-auto")
    )

    /**
     * True while a card run is in flight. compareAndSet in tick makes the check and the take one
     * atomic step, so two racing ticks cannot both launch.
     */
    private val working = AtomicBoolean(false)

    // ---- the runner ------------------------------------------------------------------------

    /** Ticks every five minutes, forever. [reading] says whether the user is reading. */
    suspend fun run(reading: () -> Boolean) {
        // The latest caller's reading check replaces the default, which always says the user is
        // reading.
        this.reading = reading
        while (true) {
            tick()
            // Five minutes, in milliseconds. The first tick comes right away, before the first
            // wait.
            delay(300_000)
        }
    }

    /**
     * Consider making a card. Every gate is checked, and only when all pass is
     * a run launched.
     */
    fun tick() {
        // Checked before the flag is taken, so a disabled feature never touches working.
        if (!auto.isEnabled) return
        // One card at a time.
        if (!working.compareAndSet(false, true)) return
        // Any exception while reading the gates counts as "may not run" rather than escaping the
        // ticker.
        val may = runCatching {
            // Every input is read fresh on each tick, and nowMillis is left at its default
            // wall-clock time. ownKeyHost is null when there is no live own key or it has no ready
            // endpoint.
            mayRun(
                auto = auto,
                unlocked = BillingStore.entitlements.isUnlocked,
                aiReady = DesktopOnDeviceAI.status() == OnDeviceAI.Status.READY,
                inFront = inFront,
                reading = reading(),
                // Never alongside a running batch.
                batchRunning = PaperCardBatch.shared.running,
                ownKeyHost = OwnKey.live?.readyEndpoint()?.host,
                onMains = onMains(PowerSource.current()),
            )
        }.getOrDefault(false)
        // The flag was taken before the gates were checked, so every early exit must hand it back
        // here.
        if (!may) {
            working.set(false)
            return
        }
        // The flag is cleared in finally, so a throw or cancel inside makeNext never leaves auto
        // cards stuck off.
        scope.launch { try { makeNext() } finally { working.set(false) } }
    }

    /** Pure rule for whether a background card run may start. */
    fun mayRun(
        auto: PaperCardAuto,
        unlocked: Boolean,
        aiReady: Boolean,
        inFront: Boolean,
        reading: Boolean,
        batchRunning: Boolean,
        ownKeyHost: String?,
        onMains: Boolean,
        nowMillis: Long = System.currentTimeMillis(),
    ): Boolean {
        // This is checked again here so the rule stays complete when it is called on its own, for
        // example from a test.
        if (!auto.isEnabled) return false
        // Each check only returns false, so their order does not change the answer, and
        // auto.allows is called only when all of them pass.
        if (!unlocked) return false
        if (!aiReady) return false
        if (!inFront) return false
        // Background work gives way while the user is reading.
        if (reading) return false
        if (batchRunning) return false
        // The own-key host, power source and time go to PaperCardAuto's throttle, which has the
        // last word.
        return auto.allows(ownKeyHost, onMains, nowMillis)
    }

    /** Whether [power] counts as mains: anything but battery. */
    fun onMains(power: TranslationPrefetch.Power): Boolean = power != TranslationPrefetch.Power.BATTERY

    // ---- candidates ------------------------------------------------------------------------

    /**
     * The papers worth considering: those whose card may be kept and that have
     * a file id.
     */
    fun candidates(
        papers: List<OpenPaper>,
        arrivedAt: (OpenPaper) -> Long = { it.file.lastModified() },
    ): List<PaperCardAuto.Candidate<OpenPaper>> = papers
        .filter { PaperCardSidecar.keepsCard(it.documentId, false) && !it.fileId.isBlank() }
        .map { PaperCardAuto.Candidate(it.fileId, arrivedAt(it), it) }

    /** Whether a card already exists beside this paper or in the local store. */
    fun hasCard(paper: OpenPaper, local: PaperCardLocalStore?): Boolean =
        PaperCardSidecar.readBeside(paper.file) != null || local?.card(PaperCardSidecar.cardKey(paper.file, paper.documentId)) != null

    // ---- one run ---------------------------------------------------------------------------

    private suspend fun makeNext(nowMillis: Long = System.currentTimeMillis()): Boolean {
        // Without a start time there is nothing to compare against, so nothing counts as opened
        // since auto was switched on.
        val since = auto.sinceMillis ?: return false
        // Fetched before the IO block because nextCandidate takes the store as non-null.
        val local = DesktopPaperCards.localStore()
        // Listing candidates and checking for cards touches files, so it runs on the IO
        // dispatcher.
        val next = withContext(Dispatchers.IO) {
            // A null here means no candidate is due, which ends the run with false before anything
            // is marked or counted.
            nextCandidate(since, local)
        } ?: return false

        // Marked before the work, whatever its outcome.
        auto.markTried(next.fileId)
        // True only when a live own key exists and its active engine is OWN_KEY. With no own key
        // the left side is null, which compares unequal, so the run counts as on this PC.
        val ownKey = OwnKey.live?.activeEngine() == AIEngine.OWN_KEY
        // Only own-key runs are counted against today's allowance; runs on this PC are not
        // counted.
        if (ownKey) auto.countToday(nowMillis)
        // Used only in the log line below.
        val engine = if (ownKey) "own key" else "this PC"
        // makeCard turns every failure except cancellation into false, so the log and analytics
        // lines below run for every outcome that was not cancelled.
        val kept = makeCard(next.paper, nowMillis)

        // One line: outcome and engine only, no title or path.
        DiagnosticLog.record(TAG, if (kept) "card kept · $engine" else "no card · $engine")
        // Analytics counts kept cards only, while the log line above records both outcomes.
        if (kept) Analytics.featureUsed(Analytics.Feature.PAPER_CARDS, Analytics.Via.BUTTON, Analytics.Surface.LIBRARY)
        // tick discards this value inside launch; only the log and analytics lines act on the
        // outcome.
        return kept
    }

    /**
     * Builds a card for [paper] and keeps it beside the PDF. False when the
     * file is missing, no card comes out, or the work fails.
     */
    private suspend fun makeCard(paper: OpenPaper, nowMillis: Long): Boolean {
        // A missing or non-regular file ends the run without building the generator.
        val pdf = paper.file.takeIf { it.isFile } ?: return false
        // Created outside the try, so the finally below only closes a generator that was actually
        // built. An exception from generator() itself propagates to makeNext's caller instead of
        // becoming false.
        val generator = DesktopOnDeviceAI.generator()
        return try {
            val ast = paperStructure(pdf)
            // Paragraph extraction is CPU work and is moved off the IO context onto Default.
            val paragraphs = withContext(Dispatchers.Default) { PaperCardBuilder.paragraphs(ast) }
            // A null card ends with false, and the finally still closes the generator.
            val card = PaperCardBuilder.card(paragraphs, generator) ?: return false
            // keep's Boolean becomes makeCard's result. A blank filehash is passed as null. madeAt
            // takes seconds, so the milliseconds are divided by 1000 with the remainder dropped:
            // 90_500 ms becomes 90.
            PaperCardSidecar.keep(
                pdf, paper.documentId, paper.groupId,
                false, card, paper.filehash?.ifBlank { null }, DesktopPaperCards.keeper(),
                PaperCardAvailability.madeAt(nowMillis / 1000, null),
            )
        } catch (e: CancellationException) {
            // Cancellation is rethrown so a cancelled scope stops here instead of being counted as
            // "no card" by the catch below.
            throw e
        } catch (e: Exception) {
            // Any other exception, from reading the PDF, building paragraphs or keeping the card,
            // reports no card.
            false
        } finally {
            (generator as? AutoCloseable)?.close()
        }
    }
}
