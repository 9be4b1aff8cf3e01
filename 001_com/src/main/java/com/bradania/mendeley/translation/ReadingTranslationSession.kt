/*
 * Translates the units of a paper one pass at a time and keeps the results in a per-paper store.
 * pump starts a pass on the IO dispatcher with a Lease. The pass picks units screen-first through
 * nextUnit, tries the offload provider, then falls back to the device engine or the system
 * translator. It writes each outcome into state only while whileLive confirms that the pass's
 * generation still matches the session's. close raises that generation under engineLock, so stale
 * passes stop writing and close their engine instead of parking it, and a new pass joins the
 * cancelled ones before it takes the engine. Results reach the store through queueSave and
 * flushSave, which merge into the contents that bind loaded.
 */
package com.bradania.mendeley.translation

import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.bradania.mendeley.observability.Analytics
import com.bradania.mendeley.util.nowIso
import java.io.File
import java.util.Collections
import java.util.WeakHashMap
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.selects.select
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

// Translates the units of the open paper into the reader's target language,
// keeping one engine across papers and caching the results per paper.
class ReadingTranslationSession(
    internal val state: ReadingTranslationState,
    private val scope: CoroutineScope,
    private val modelFile: () -> File?,
    target: TranslationTargetLanguage = TranslationTarget.current,
    private val openEngine: (File) -> ReadingTranslationEngine =
        ReadingTranslationEngine.Companion::local,
    private val store: ParagraphTranslationStore? = null,
    // Told which engine made each text that landed.
    internal val onLanded: ((Analytics.TranslationEngine) -> Unit)? = null,
    private val systemTranslator: SystemTranslationProvider? = SystemTranslation.provider,
) {
    /**
     * Guards generation and idleEngine. whileLive also runs state writes under it, so a close
     * cannot fall between the liveness check and the write.
     */
    internal val engineLock = Any()
    /**
     * Raised only by close. Each Lease records the value seen at pump time. For example, if pump
     * runs at 3 and close then raises it to 4, that pass's writes and its engine parking are
     * refused.
     */
    internal var generation = 0

    /**
     * Changed only through retarget. That function drops every binding, because store keys include
     * target.code.
     */
    var target: TranslationTargetLanguage = target
        private set

    // Units on screen: they are translated first.
    var visible: IntRange = IntRange.EMPTY

    // When on, the pass goes on past the screen to the rest of the paper.
    var prefetchOpenDocument: Boolean = true

    /**
     * Passes on IO threads read this between units, so a pass that sees it stops before the next
     * unit. pump also refuses to start while it is set.
     */
    @Volatile
    var paused: Boolean = false

    // Set while a paper waits for the reader's consent to use their own key.
    var ownKeyApproval: OwnKeyApproval? by mutableStateOf(null)
        private set

    /**
     * The current pass. pump will not launch another while this one is active.
     */
    private var job: Job? = null

    // Cancelled passes that may still hold the engine; a new pass waits for them.
    private var draining: List<Job> = emptyList()

    // The engine parked between passes.
    private var idleEngine: ReadingTranslationEngine? = null

    /**
     * The store key that cached was loaded under. While it is null, restoreFromCache,
     * takenFromFile, queueSave and flushSave do nothing.
     */
    var binding: ParagraphTranslationStore.Key? = null
        private set
    /**
     * The contents last loaded or saved under binding. flushSave merges new texts into it, and
     * takenFromFile reads units from it.
     */
    private var cached: ParagraphTranslationStore.Contents = ParagraphTranslationStore.Contents.EMPTY

    // Companion cache for the texts made by the system translator.
    private var systemBinding: ParagraphTranslationStore.Key? = null
    private var cachedSystem: ParagraphTranslationStore.Contents = ParagraphTranslationStore.Contents.EMPTY
    /**
     * Language pairs acquired from systemTranslator. They are guarded by this set's own monitor
     * and released in close.
     */
    private val systemPairs = HashSet<Pair<String, String>>()
    private val readingLanguage = ReadingTranslationSource(state, systemTranslator)

    /**
     * The documentKey from the last bind. restoreFromCache credits a glossary loaded from the
     * store to this document.
     */
    private var bindingDocument: String? = null

    private var saveJob: Job? = null

    /**
     * The prepared term list passed to each translation call. Its digest, via promptContext, tags
     * refusals, so a change of glossary reopens refusals made under another one.
     */
    private var glossary: String? = null

    // The document the glossary was made for.
    private var glossaryFor: String? = null

    val sharesWork: Boolean get() = readingLanguage.sharesWork(target)

    // Starts a pass for [documentKey] unless one is running or nothing could translate it.
    fun pump(documentKey: String, overview: String) {
        // A finished job does not block a new pass; only an active one does.
        if (!state.enabled || paused || job?.isActive == true) return
        if (sourceHold() != null) return
        val file = modelFile()
        val route = route()
        // Each route needs something able to do the work. UNAVAILABLE needs model work plus a
        // usable offload provider. ON_DEVICE needs a model file or a usable offload provider.
        // SYSTEM needs a system translator.
        val runnable = when (route) {
            TranslationTarget.Route.UNAVAILABLE ->
                TranslationTarget.takesModelWork(target, sourceLanguage()) &&
                    TranslationOffload.current?.isUsable == true
            TranslationTarget.Route.ON_DEVICE -> file != null || TranslationOffload.current?.isUsable == true
            TranslationTarget.Route.SYSTEM -> systemTranslator != null
        }
        if (!runnable) return
        // Cancelled passes that are still running become this pass's predecessors. Lease.engine
        // joins them before it takes or opens the engine.
        draining = draining.filter { !it.isCompleted }
        val predecessors = draining
        // Read under the lock so that it orders cleanly against the increment in close.
        val gen = synchronized(engineLock) { generation }
        val lease = Lease(file, predecessors, gen)
        // passed becomes true only when pass returns normally, so Lease.end parks the engine only
        // after a clean finish.
        job = scope.launch(Dispatchers.IO) {
            var passed = false
            try {
                pass(lease, documentKey, overview)
                passed = true
            } finally {
                // A pass that threw or was cancelled keeps nothing: its engine is closed rather
                // than parked.
                lease.end(passed)
            }
        }
    }

    suspend fun join() {
        job?.join()
    }

    private suspend fun pass(lease: Lease, documentKey: String, overview: String) {
        // Kept by reference: the loop compares by identity to notice when state swaps in a new
        // list.
        var units = state.units
        if (units.isEmpty()) {
            Log.i(TAG, "no units to translate")
            return
        }
        val file = lease.file
        val context = currentCoroutineContext()
        val route = route()
        // Only the ON_DEVICE route ever opens the device engine. On other routes the lambda yields
        // null, so translateHere reports a missing model, or goes to the system translator on
        // SYSTEM.
        val localEngine: suspend () -> ReadingTranslationEngine? = if (route != TranslationTarget.Route.ON_DEVICE) {
            { null }
        } else {
            { lease.engine() }
        }
        val source = sourceLanguage()
        // Only when this is true are the offload provider, the own-key consent and the glossary
        // used.
        val modelWork = route == TranslationTarget.Route.ON_DEVICE || TranslationTarget.takesModelWork(target, source)
        // A host that fails is rested only when this device can take over.
        val restsHostWhenDown = file != null && route == TranslationTarget.Route.ON_DEVICE
        // If the own key needs consent, the pass ends at once and ownKeyApproval carries the
        // prompt. approveOwnKey pumps again.
        if (modelWork && heldForOwnKeyApproval(documentKey, units)) return
        val ownKey = TranslationOffload.current as? TranslationOffload.OwnKey
        // A parallelism of 1 stays on the sequential loop below.
        if (modelWork && ownKey != null && ownKey.isUsable && ownKey.parallelism > 1) {
            ownKeyPass(lease, context, documentKey, overview, localEngine, restsHostWhenDown, route, source, ownKey)
            return
        }
        // The glossary is made once per document. A false result means the session was closed
        // meanwhile, so the pass ends.
        if (modelWork && glossaryFor != documentKey &&
            !glossaryStep(lease, context, documentKey, overview, localEngine, restsHostWhenDown)
        ) {
            return
        }
        Log.i(TAG, "units=" + units.size + " visible=" + visible)
        var done = 0
        var roadFailures = 0
        while (true) {
            // Checked between units, so a cancelled pass stops before starting another unit.
            currentCoroutineContext().ensureActive()
            if (paused) {
                Log.i(TAG, "pass held: the reader paused translation")
                break
            }
            // When the paper grows, state holds a new list. The indexes from nextUnit always refer
            // to the current one.
            if (state.units !== units) {
                units = state.units
                Log.i(TAG, "units=" + units.size + " (the paper grew while the pass ran)")
            }
            // With prefetchOpenDocument off, the loop ends once the visible range is settled.
            val index = nextUnit(units) ?: break
            // Checked again before every unit, because TranslationOffload.current is read afresh
            // each time.
            if (modelWork && heldForOwnKeyApproval(documentKey, units)) break
            val unit = units[index]
            // A unit filled from the cache is settled without any translate call and does not
            // count toward done.
            if (takenFromFile(unit)) continue
            state.begin(unit)
            val outcome = translateUnit(unit, localEngine, restsHostWhenDown, route, source, modelWork)
            // The write is dropped when close or retarget ran during the call. The unit begun
            // above is then abandoned and the pass returns without touching state again.
            val kept = whileLive(lease, context) {
                when (outcome) {
                    is Outcome.Text ->
                        state.put(unit, outcome.text, outcome.stoppedBy, outcome.origin, outcome.systemMade)
                    is Outcome.Failed -> state.failed(unit)
                    // A refusal is remembered with the prompt context it was made under.
                    Outcome.Refused -> state.failed(unit, true, promptContext())
                }
            }
            if (!kept) {
                state.abandon(unit)
                Log.i(TAG, "unit ${unit.id} came back after the session was closed; dropped")
                return
            }
            if (outcome is Outcome.Text) onLanded?.invoke(outcome.engine)
            // Only consecutive Failed outcomes count; Text and Refused reset the count. For
            // example, Failed, Failed, Text, Failed leaves 1. Three Failed in a row reach
            // ROAD_FAILURES_TO_STOP and end the pass.
            when (outcome) {
                is Outcome.Text -> roadFailures = 0
                is Outcome.Failed -> {
                    Log.w(TAG, "unit ${unit.id} failed: ${outcome.reason}")
                    roadFailures++
                }
                Outcome.Refused -> {
                    roadFailures = 0
                    Log.w(TAG, "unit ${unit.id}: the model's answer is no translation")
                }
            }
            // Debounced: a run of units saves once, SAVE_DELAY_MILLIS after the last one.
            queueSave()
            if (roadFailures >= ROAD_FAILURES_TO_STOP) {
                Log.w(TAG, "pass stopped: $roadFailures units in a row could not be translated")
                break
            }
            // done counts every kept outcome, failures and refusals included. Progress is logged
            // every tenth.
            if (++done % 10 == 0) Log.i(TAG, "translated $done of ${units.size}")
        }
        Log.i(TAG, "pass done: $done translated")
    }

    // Own-key pass: several units in flight at once, results gathered on a channel.
    private suspend fun ownKeyPass(
        lease: Lease,
        context: CoroutineContext,
        documentKey: String,
        overview: String,
        localEngine: suspend () -> ReadingTranslationEngine?,
        restsHostWhenDown: Boolean,
        route: TranslationTarget.Route,
        source: String,
        ownKey: TranslationOffload.OwnKey,
    ) {
        // The workers and the glossary async are children of this scope. It returns only after
        // they finish, and a failure in one cancels the rest.
        coroutineScope {
            var units = state.units
            // Keeps work that falls back to this device one at a time.
            val fallbackTurn = Mutex()
            // Unlimited, so finished workers never suspend on send. This loop is the only
            // receiver, and only it touches inFlight, state writes and the counters.
            val landed = Channel<Pair<ReadingTranslationUnit, Outcome>>(Channel.UNLIMITED)
            // Keyed by unit id and passed to nextUnit as the skip set, so no unit is handed out
            // twice.
            val inFlight = LinkedHashMap<String, ReadingTranslationUnit>()
            // The glossary is made alongside the units and holds one seat. Units launched before
            // it lands use the glossary value current at launch.
            val glossaryJob = if (glossaryFor != documentKey) {
                async { glossaryStep(lease, context, documentKey, overview, localEngine, restsHostWhenDown, fallbackTurn) }
            } else null
            var glossaryPending = glossaryJob != null
            // Once set, no new unit starts, but the loop keeps receiving until in-flight work
            // lands, so every begun unit is written or abandoned.
            var stopping = false
            var done = 0
            var roadFailures = 0
            Log.i(TAG, "units=" + units.size + " visible=" + visible + " (own key, several at once)")
            try {
                while (true) {
                    context.ensureActive()
                    if (!stopping && paused) {
                        Log.i(TAG, "pass held: the reader paused translation")
                        stopping = true
                    }
                    if (state.units !== units) {
                        units = state.units
                        Log.i(TAG, "units=" + units.size + " (the paper grew while the pass ran)")
                    }
                    // Recomputed each round, and a provider that becomes unusable drops to one
                    // seat. For example, parallelism 4 with the glossary pending allows 3 units in
                    // flight.
                    val seats = if (ownKey.isUsable) maxOf(1, ownKey.parallelism) else 1
                    while (!stopping && inFlight.size + (if (glossaryPending) 1 else 0) < seats) {
                        // While the glossary is pending, only visible units are started.
                        val index = nextUnit(units, inFlight.keys, glossaryPending) ?: break
                        if (heldForOwnKeyApproval(documentKey, units)) {
                            stopping = true
                            break
                        }
                        val unit = units[index]
                        // A unit filled from the cache frees its slot at once, and the loop picks
                        // the next one.
                        if (takenFromFile(unit)) continue
                        state.begin(unit)
                        inFlight[unit.id] = unit
                        val terms = glossary
                        launch {
                            landed.send(
                                unit to translateUnit(
                                    unit, localEngine, restsHostWhenDown, route, source, true, terms, fallbackTurn,
                                ),
                            )
                        }
                    }
                    // The loop exits normally only here, after every worker and the glossary have
                    // finished.
                    if (inFlight.isEmpty() && !glossaryPending) break
                    val glossaryAwaited = if (glossaryPending) glossaryJob else null
                    // Waits for whichever comes first: a landed unit or the glossary. onAwait is
                    // registered only while the glossary is still pending.
                    select<Unit> {
                        landed.onReceive { (unit, outcome) ->
                            inFlight.remove(unit.id)
                            val kept = whileLive(lease, context) {
                                when (outcome) {
                                    is Outcome.Text ->
                                        state.put(unit, outcome.text, outcome.stoppedBy, outcome.origin, outcome.systemMade)
                                    is Outcome.Failed -> state.failed(unit)
                                    Outcome.Refused -> state.failed(unit, true, promptContext())
                                }
                            }
                            // Sets stopping instead of returning, so the other in-flight results
                            // are still received and abandoned in turn.
                            if (!kept) {
                                state.abandon(unit)
                                Log.i(TAG, "unit ${unit.id} came back after the session was closed; dropped")
                                stopping = true
                            } else {
                                if (outcome is Outcome.Text) onLanded?.invoke(outcome.engine)
                                when (outcome) {
                                    is Outcome.Text -> roadFailures = 0
                                    is Outcome.Failed -> {
                                        Log.w(TAG, "unit ${unit.id} failed: ${outcome.reason}")
                                        roadFailures++
                                    }
                                    Outcome.Refused -> {
                                        roadFailures = 0
                                        Log.w(TAG, "unit ${unit.id}: the model's answer is no translation")
                                    }
                                }
                                queueSave()
                                if (roadFailures >= ROAD_FAILURES_TO_STOP) {
                                    Log.w(TAG, "pass stopped: $roadFailures units in a row could not be translated")
                                    stopping = true
                                } else if (++done % 10 == 0) {
                                    Log.i(TAG, "translated $done of ${units.size}")
                                }
                            }
                        }
                        if (glossaryAwaited != null) {
                            glossaryAwaited.onAwait { made ->
                                glossaryPending = false
                                // A false result means the pass is no longer live.
                                if (!made) stopping = true
                            }
                        }
                    }
                }
            } finally {
                // Matters only when an exception leaves the loop; on a normal exit inFlight is
                // already empty.
                for (unit in inFlight.values) state.abandon(unit)
            }
            Log.i(TAG, "pass done: $done translated")
        }
    }

    // Makes the paper's glossary; false when the pass died meanwhile.
    internal suspend fun glossaryStep(
        lease: Lease,
        context: CoroutineContext,
        documentKey: String,
        overview: String,
        localEngine: suspend () -> ReadingTranslationEngine?,
        restsHostWhenDown: Boolean,
        fallbackTurn: Mutex? = null,
    ): Boolean {
        // The glossary is built from the first GLOSSARY_SOURCE_CHARACTERS characters of the
        // overview.
        val head = overview.take(GLOSSARY_SOURCE_CHARACTERS)

        // Errors from the engine's glossary call become a null glossary. A null engine, on routes
        // other than ON_DEVICE, also gives null.
        suspend fun locallyNow(): String? =
            localEngine()?.let { engine ->
                runCatching { preparedGlossary(engine.glossary(head, target)) }.getOrNull()
            }

        // In the own-key pass, local glossary work takes its turn with the device fallback
        // translations.
        suspend fun locally(): String? =
            if (fallbackTurn == null) locallyNow() else fallbackTurn.withLock { locallyNow() }

        val provider = TranslationOffload.current
        // Declined gives no glossary and no local attempt. ServerRefusal falls back to the device
        // without marking the host. Other errors mark the host unreachable only when
        // restsHostWhenDown is true, then fall back. Cancellation is rethrown.
        val made = if (provider != null && provider.isUsable) {
            try {
                preparedGlossary(provider.makeGlossary(head, target.english))
            } catch (declined: TranslationOffloadProvider.Declined) {
                Log.w(TAG, "the reader's provider declined the glossary")
                null
            } catch (refusal: TranslationOffloadProvider.ServerRefusal) {
                Log.w(TAG, "host refused the glossary: ${refusal.message}; making it here")
                locally()
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                if (restsHostWhenDown) provider.noteUnreachable()
                locally()
            }
        } else {
            locally()
        }
        // A null glossary is also adopted with glossaryFor set, so the same document is not asked
        // for a glossary again until close clears it.
        val adopted = whileLive(lease, context) {
            glossary = made
            glossaryFor = documentKey
            glossaryChanged()
        }
        if (!adopted) return false
        queueSave()
        Log.i(TAG, "glossary: ${glossary?.lineSequence()?.count() ?: 0} lines for $documentKey")
        return true
    }

    // Runs [write] only while the pass is still the session's current one.
    private inline fun whileLive(lease: Lease, context: CoroutineContext, write: () -> Unit): Boolean =
        synchronized(engineLock) {
            // Both conditions must hold: the coroutine is active and no close ran since pump.
            val live = context.isActive && lease.generation == generation
            if (live) write()
            live
        }

    // Tries the offload provider first when model work is wanted, then this device.
    internal suspend fun translateUnit(
        unit: ReadingTranslationUnit,
        localEngine: suspend () -> ReadingTranslationEngine?,
        restsHostWhenDown: Boolean,
        route: TranslationTarget.Route,
        source: String,
        modelWork: Boolean,
        glossary: String? = this.glossary,
        fallbackTurn: Mutex? = null,
    ): Outcome {
        val provider = TranslationOffload.current
        if (modelWork && provider != null && provider.isUsable) {
            try {
                // The masked text is sent and the math masks are put back afterwards. A missing
                // mask or a non-translation falls through to the device instead of refusing. For
                // example, two masks with one lost gives missing 1, so the unit is translated
                // here.
                val raw = provider.translate(unit.maskedText, target.english, glossary)
                val restored = TranslationInlineMath.restore(raw, unit.mathMasks.map { it.text })
                if (restored.missing == 0) {
                    val text = restored.text.trim()
                    if (!isNoTranslation(unit, text)) {
                        return Outcome.Text(text, null, ownKeyOrigin(provider), engineOf(provider))
                    }
                }
            } catch (declined: TranslationOffloadProvider.Declined) {
                // A decline refuses the unit outright, without trying the device.
                Log.w(TAG, "the reader's provider declined unit ${unit.id}")
                return Outcome.Refused
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                if (e is TranslationOffloadProvider.ServerRefusal) {
                    Log.w(TAG, "the paired PC refused unit ${unit.id}: ${e.message}; translating here")
                }
                // A host that answered with a refusal is not marked unreachable.
                if (restsHostWhenDown && e !is TranslationOffloadProvider.ServerRefusal) provider.noteUnreachable()
            }
        }
        // A fallbackTurn is passed only by the own-key pass, where it keeps device work to one
        // unit at a time.
        if (fallbackTurn == null) return translateHere(unit, localEngine, route, source, glossary)
        return fallbackTurn.withLock { translateHere(unit, localEngine, route, source, glossary) }
    }

    private suspend fun translateHere(
        unit: ReadingTranslationUnit,
        localEngine: suspend () -> ReadingTranslationEngine?,
        route: TranslationTarget.Route,
        source: String,
        glossary: String?,
    ): Outcome {
        // The SYSTEM route never touches the device engine or the glossary.
        if (route == TranslationTarget.Route.SYSTEM) return translateWithSystem(unit, source)
        // An error while opening the engine and the lack of a model both become Failed, which
        // counts toward roadFailures.
        val engine = runCatching { localEngine() }.getOrElse {
            if (it is CancellationException) throw it
            return Outcome.Failed("the engine did not open: " + it.message)
        } ?: return Outcome.Failed("no model on this device, and the PC did not serve the unit")
        val answer = runCatching { engine.translateUnit(unit, target, glossary) }.getOrElse {
            if (it is CancellationException) throw it
            // The reason falls back to the exception's class name, then to an empty string.
            return Outcome.Failed(it.message ?: it::class.simpleName ?: "")
        }
        val text = answer.text.trim()
        // An empty answer, or one that TranslationChecks rejects, becomes Refused.
        if (isNoTranslation(unit, text)) return Outcome.Refused
        return Outcome.Text(text, answer.stoppedBy, null, Analytics.TranslationEngine.THIS_DEVICE)
    }

    private suspend fun translateWithSystem(unit: ReadingTranslationUnit, source: String): Outcome {
        val system = systemTranslator
            ?: return Outcome.Failed("no system translator on this platform")
        val context = currentCoroutineContext()
        // Each language pair is acquired once and released on close.
        synchronized(systemPairs) {
            context.ensureActive()
            // add is true only the first time, so each pair is acquired once until close clears
            // the set. The active check inside the lock keeps a cancelled pass from acquiring a
            // pair.
            if (systemPairs.add(source to target.code)) system.acquire(source, target.code)
        }
        val text = runCatching {
            // single() accepts exactly one answer for the one text. Any other count throws and
            // becomes Failed.
            system.translate(listOf(unit.text), source, target.code).single().trim()
        }.getOrElse {
            if (it is CancellationException) throw it
            return Outcome.Failed("the system translator: " + (it.message ?: it::class.simpleName ?: ""))
        }
        // An empty answer here is Failed, not Refused, so it counts toward stopping the pass.
        if (text.isEmpty()) return Outcome.Failed("the system translator answered nothing")
        return Outcome.Text(text, null, null, Analytics.TranslationEngine.SYSTEM)
    }

    /**
     * Any provider that is not OwnKey is reported as PC.
     */
    private fun engineOf(provider: TranslationOffloadProvider): Analytics.TranslationEngine =
        if (provider is TranslationOffload.OwnKey) Analytics.TranslationEngine.OWN_KEY
        else Analytics.TranslationEngine.PC

    /**
     * An origin is made only for an OwnKey provider that has a stampID.
     */
    private fun ownKeyOrigin(provider: TranslationOffloadProvider): TranslationShareAdoption.Origin? =
        (provider as? TranslationOffload.OwnKey)?.stampID
            ?.let { TranslationShareAdoption.Origin(it, 7, nowIso()) }

    // True while the paper waits for the reader's consent to use their own key.
    private fun heldForOwnKeyApproval(documentKey: String, units: List<ReadingTranslationUnit>): Boolean {
        // Without an own key that needs consent, any stale prompt is cleared and the pass
        // continues.
        val own = TranslationOffload.current as? TranslationOffload.OwnKey
        if (own == null || !own.isUsable || !own.needsApproval(documentKey)) {
            if (ownKeyApproval != null) ownKeyApproval = null
            return false
        }
        // Nothing is left to send, so the pass still stops but shows no prompt.
        if (nextUnit(units) == null) {
            if (ownKeyApproval != null) ownKeyApproval = null
            return true
        }
        // The prompt is built once per paper, with tokens estimated over the masked text of every
        // unsettled unit.
        if (ownKeyApproval?.paper != documentKey) {
            val remaining = units.filter { !state.isSettled(it) }.map { it.maskedText }
            ownKeyApproval = OwnKeyApproval(
                paper = documentKey,
                providerName = own.providerName ?: "",
                tokens = own.estimateTokens(remaining),
            )
            Log.i(TAG, "waiting for the reader's yes before $documentKey goes to their own key")
        }
        return true
    }

    fun approveOwnKey(documentKey: String, overview: String) {
        // Without a pending prompt, nothing happens. Otherwise the paper named in the prompt is
        // approved and a pass starts.
        val approval = ownKeyApproval ?: return
        (TranslationOffload.current as? TranslationOffload.OwnKey)?.approve(approval.paper)
        ownKeyApproval = null
        pump(documentKey, overview)
    }

    fun declineOwnKey() {
        // Only the prompt is cleared, so the next pump for the same paper asks again.
        ownKeyApproval = null
    }

    private fun isNoTranslation(unit: ReadingTranslationUnit, text: String): Boolean =
        text.isEmpty() || TranslationChecks.rejection(unit.text, text) != null

    // The next unit to translate: the screen first, then the rest of the paper.
    private fun nextUnit(
        units: List<ReadingTranslationUnit>,
        skip: Set<String> = emptySet(),
        screenOnly: Boolean = false,
    ): Int? {
        // A unit is wanted when it is unsettled and not already in flight. Indexes past the list's
        // end are skipped.
        fun wanted(index: Int): Boolean {
            val unit = units.getOrNull(index) ?: return false
            return !state.isSettled(unit) && unit.id !in skip
        }
        // The visible range is searched first. When it is empty, lastOrNull is null, and
        // TranslationPrefetch.order gets no anchor.
        val onScreen = TranslationPrefetch.visibleFirst(units.size, visible).firstOrNull(::wanted)
        if (onScreen != null) return onScreen
        if (!prefetchOpenDocument || screenOnly) return null
        return TranslationPrefetch.order(units.size, visible.lastOrNull()).firstOrNull(::wanted)
    }

    private fun preparedGlossary(raw: String?): String? =
        raw?.let { TranslationGlossary.prepared(it, target, state.units.map { u -> u.text }) }

    internal fun promptContext(): String = promptContextDigest(glossary)

    // Refusals made under another glossary may be tried again.
    private fun glossaryChanged() {
        // state reopens the refusals whose stored digest differs from the current one.
        state.takeUpRefusalsNotMadeUnder(promptContext())
    }

    fun sourceLanguage(): String = readingLanguage.language()

    fun route(): TranslationTarget.Route = readingLanguage.route(target)

    fun sourceHold(): SourceHold? = readingLanguage.hold(target)

    suspend fun bind(contentSha1: String, modelId: String, documentKey: String) {
        // An empty content hash leaves the session unbound.
        if (contentSha1.isEmpty()) return
        bind(ParagraphTranslationStore.Key(contentSha1, modelId, target.code), documentKey)
    }

    suspend fun bindPaper(contentSha1: String, fileId: String, modelId: String, documentKey: String = fileId) {
        // With no content hash, the paper is bound by its file id under an open-paper key.
        if (contentSha1.length > 0) bind(contentSha1, modelId, documentKey) else bindOpenPaper(fileId, modelId)
    }

    suspend fun bindOpenPaper(fileId: String, modelId: String) {
        if (fileId.isEmpty()) return
        bind(ParagraphTranslationStore.Key.openPaper(fileId, modelId, target.code), fileId)
    }

    private suspend fun bind(key: ParagraphTranslationStore.Key, documentKey: String) {
        val store = this.store ?: return
        // Binding the same key again only reapplies the cache to the current units.
        if (key == binding) {
            restoreFromCache()
            return
        }
        // A pending save goes out under the old key before the binding changes.
        flushSave()
        // The system translator's texts live under a companion key.
        val systemKey = key.copy(modelId = "system").takeIf {
            systemTranslator != null && it != key
        }
        // Both records are loaded off the caller's thread, and all fields are assigned before the
        // restore.
        val (contents, system) = withContext(Dispatchers.IO) {
            store.load(key) to (systemKey?.let { store.load(it) } ?: ParagraphTranslationStore.Contents.EMPTY)
        }
        binding = key
        systemBinding = systemKey
        bindingDocument = documentKey
        cached = contents
        cachedSystem = system
        restoreFromCache()
    }

    // Puts the cached texts of the bound paper into the state.
    fun restoreFromCache() {
        if (binding == null) return
        // The cache is filtered against the current masks and the older pipeline, then written
        // back, so later saves start from the cleaned set.
        val contents = ReadingTranslationUnits.judgingTextsOfAnOlderPipeline(
            ReadingTranslationUnits.droppingTextsMadeForOtherMasks(cached, state.units),
            state.units,
            target.code,
        )
        cached = contents
        state.restore(
            contents.entries,
            contents.sources,
            ParagraphTranslationStore.Companion::sourceHash,
            contents.origins,
            contents.stops,
            contents.refused,
            contents.refusedWith,
        )
        if (systemBinding != null) {
            val system = ReadingTranslationUnits.droppingTextsMadeForOtherMasks(cachedSystem, state.units)
            cachedSystem = system
            state.restore(
                system.entries,
                system.sources,
                ParagraphTranslationStore.Companion::sourceHash,
                system = true,
            )
        }
        // A stored glossary is taken only when the session has none. glossaryChanged runs either
        // way.
        if (glossary == null) {
            preparedGlossary(contents.glossary)?.let {
                glossary = it
                glossaryFor = bindingDocument
            }
        }
        glossaryChanged()
    }

    // True when the unit's text could be taken from the cache instead of translating it.
    private fun takenFromFile(unit: ReadingTranslationUnit): Boolean {
        if (binding == null) return false
        val held = cached
        val heldSystem = if (systemBinding != null) cachedSystem else null
        // Returns early when neither cache has the id, so no restore work is done.
        if (!held.entries.containsKey(unit.id) && heldSystem?.entries?.containsKey(unit.id) != true) return false
        val one = listOf(unit)
        val contents = ReadingTranslationUnits.judgingTextsOfAnOlderPipeline(
            ReadingTranslationUnits.droppingTextsMadeForOtherMasks(held, one),
            one,
            target.code,
        )
        state.restore(
            contents.entries.filterKeys { it == unit.id },
            contents.sources,
            ParagraphTranslationStore.Companion::sourceHash,
            contents.origins,
            contents.stops,
        )
        if (heldSystem != null) {
            val system = ReadingTranslationUnits.droppingTextsMadeForOtherMasks(heldSystem, one)
            state.restore(
                system.entries.filterKeys { it == unit.id },
                system.sources,
                ParagraphTranslationStore.Companion::sourceHash,
                system = true,
            )
        }
        // A cached entry dropped by the mask or pipeline checks gives false, and the unit is then
        // translated.
        return state.has(unit)
    }

    // Saves after a short quiet spell.
    fun queueSave() {
        // Each call cancels the previous timer, so saves are debounced. Registering in waiting
        // lets flushWaitingSaves save early.
        if (store == null || binding == null) return
        saveJob?.cancel()
        synchronized(waiting) { waiting.add(this) }
        saveJob = scope.launch {
            delay(SAVE_DELAY_MILLIS)
            flushSave()
        }
    }

    /**
     * Saves on the calling thread. Ids the snapshot marks as system-made go under the companion
     * key, and the rest under binding.
     */
    fun flushSave() {
        saveJob?.cancel()
        saveJob = null
        synchronized(waiting) { waiting.remove(this) }
        val store = this.store ?: return
        val binding = this.binding ?: return
        val snapshot = state.snapshotForStore()
        val live = state.units.mapTo(HashSet()) { it.id }
        val system = snapshot.systemMade
        systemBinding?.let { systemKey ->
            val made = ParagraphTranslationStore.Contents(
                entries = snapshot.texts.filterKeys { it in system },
                sources = sourceHashes(snapshot.sources.filterKeys { it in system }),
            )
            // When both the new texts and the cache are empty, nothing is written under the
            // companion key.
            if (!made.isEmpty || !cachedSystem.isEmpty) {
                val mergedSystem = keepingUnbuilt(made, cachedSystem, live)
                cachedSystem = mergedSystem
                store.save(systemKey, mergedSystem)
            }
        }
        val contents = ParagraphTranslationStore.Contents(
            entries = snapshot.texts - system,
            glossary = glossary,
            sources = sourceHashes(snapshot.sources - system),
            origins = snapshot.origins - system,
            stops = snapshot.stops - system,
            refused = sourceHashes(snapshot.refused),
            refusedWith = snapshot.refusedWith,
        )
        // When there is nothing new and nothing cached, no empty record is written.
        if (contents.isEmpty && cached.isEmpty) return
        val merged = keepingUnbuilt(contents, cached, live)
        cached = merged
        store.save(binding, merged)
    }

    // Keeps the cached entries of units that the paper no longer builds.
    private fun keepingUnbuilt(
        made: ParagraphTranslationStore.Contents,
        cached: ParagraphTranslationStore.Contents,
        live: Set<String>,
    ): ParagraphTranslationStore.Contents {
        // Entries for units the paper no longer builds are carried over. For example, if the cache
        // holds a, b and c and the paper now builds a and b, then c comes from the cache and a and
        // b from the snapshot.
        val kept = cached.entries.filterKeys { it !in live }
        val keptRefused = cached.refused.filterKeys { it !in live }
        if (kept.isEmpty() && keptRefused.isEmpty()) return made
        return made.copy(
            entries = made.entries + kept,
            sources = made.sources + cached.sources.filterKeys { it in kept },
            origins = made.origins + cached.origins.filterKeys { it in kept },
            stops = made.stops + cached.stops.filterKeys { it in kept },
            refused = made.refused + keptRefused,
            refusedWith = made.refusedWith + cached.refusedWith.filterKeys { it in keptRefused },
            savedUnderAst = made.savedUnderAst.takeIf { kept.isEmpty() } ?: cached.savedUnderAst,
            unjudged = (made.unjudged + cached.unjudged.filter { it in kept }),
        )
    }

    private fun sourceHashes(texts: Map<String, String>): Map<String, String> =
        texts.mapValues { ParagraphTranslationStore.Companion.sourceHash(it.value) }

    fun redo(documentKey: String, overview: String) {
        // After clear, the flush saves an empty snapshot. The merge keeps only unbuilt units, so
        // the stored texts of current units are wiped and the next pass translates them again.
        state.clear()
        flushSave()
        pump(documentKey, overview)
    }

    // Takes a shared glossary only when the session has none.
    fun adoptSharedGlossary(text: String?, documentKey: String) {
        // Kept only when the session has no glossary of its own, and only if preparation yields a
        // result.
        if (glossary == null && text != null) {
            preparedGlossary(text)?.let {
                glossary = it
                glossaryFor = documentKey
                glossaryChanged()
                queueSave()
            }
        }
    }

    fun glossaryForShare(): String? = glossary

    fun retarget(language: TranslationTargetLanguage) {
        if (language == target) return
        // close saves under the old key before the target changes. A new bind is needed
        // afterwards.
        close()
        state.clear()
        target = language
        binding = null
        systemBinding = null
        bindingDocument = null
        cached = ParagraphTranslationStore.Contents.EMPTY
        cachedSystem = ParagraphTranslationStore.Contents.EMPTY
    }

    fun close() {
        // A new generation keeps running passes from parking their engine again.
        val idle = synchronized(engineLock) {
            generation++
            idleEngine.also { idleEngine = null }
        }
        // The flush runs while binding is still set.
        flushSave()
        // A cancelled pass may still hold the engine; the next pass waits for it.
        job?.takeIf { it.isActive }?.let {
            it.cancel()
            draining = draining.filter { j -> !j.isCompleted } + it
        }
        job = null
        idle?.close()
        glossary = null
        glossaryFor = null
        ownKeyApproval = null
        // Pairs are copied out under the lock and released outside it.
        val held = synchronized(systemPairs) {
            systemPairs.toList().also { systemPairs.clear() }
        }
        for ((source, language) in held) {
            systemTranslator?.release(source, language)
        }
    }

    internal sealed interface Outcome {
        data class Text(
            val text: String,
            val stoppedBy: String?,
            val origin: TranslationShareAdoption.Origin?,
            val engine: Analytics.TranslationEngine,
        ) : Outcome {
            /**
             * Tells state.put and flushSave to file the text under the companion key.
             */
            val systemMade: Boolean get() = (engine == Analytics.TranslationEngine.SYSTEM)
        }

        data class Failed(val reason: String) : Outcome

        // The model answered with something that is no translation.
        data object Refused : Outcome
    }

    /**
     * tokens holds the own key's estimate for the units still unsettled when the prompt was built.
     */
    data class OwnKeyApproval(val paper: String, val providerName: String, val tokens: Int)

    // A pass's hold on the engine: waits for earlier passes, then takes the
    // idle engine or opens one.
    internal inner class Lease(
        val file: File?,
        private val earlier: List<Job>,
        val generation: Int,
    ) {
        /**
         * Cached, so repeated engine() calls in one pass return the same engine.
         */
        private var held: ReadingTranslationEngine? = null
        private var waited = false

        suspend fun engine(): ReadingTranslationEngine? {
            held?.let { return it }
            if (!waited) {
                // Predecessors are joined only once per lease.
                for (job in earlier) job.join()
                waited = true
            }
            // A parked engine is reused; otherwise one is opened from the file. With no file, the
            // result is null.
            val engine = synchronized(engineLock) {
                idleEngine.also { idleEngine = null }
            } ?: file?.let(openEngine)
            held = engine
            return engine
        }

        // Parks the engine for the next pass if this lease is still current; closes it otherwise.
        fun end(keep: Boolean) {
            val toClose = held ?: return
            held = null
            // An engine is parked only when the pass ended normally, its generation is current and
            // no engine is parked yet. Otherwise it is closed.
            val kept = keep && synchronized(engineLock) {
                if (generation == this@ReadingTranslationSession.generation && idleEngine == null) {
                    idleEngine = toClose
                    true
                } else {
                    false
                }
            }
            if (!kept) toClose.close()
        }
    }

    companion object {
        private const val TAG = "PaperTranslate"

        // Sessions with a save still pending.
        private val waiting: MutableSet<ReadingTranslationSession> = Collections.newSetFromMap(WeakHashMap())

        const val GLOSSARY_SOURCE_CHARACTERS = 2500
        const val SAVE_DELAY_MILLIS = 2000L
        const val ROAD_FAILURES_TO_STOP = 3

        /**
         * Appended to the glossary before hashing, so a null glossary and an empty one give the
         * same digest.
         */
        private val UNIT_SEPARATOR = '\u001F'.toString()

        fun flushWaitingSaves() {
            // Copied under the lock, because each flushSave removes its session from the set.
            val sessions = synchronized(waiting) { waiting.toList() }
            for (session in sessions) session.flushSave()
        }

        // The paper's headings and paragraphs, up to the glossary's source length.
        fun overview(blocks: List<TranslationSourceBlock>): String = buildString {
            // Only heading and paragraph blocks with non-blank trimmed text are used, one per
            // line. The check comes after appending, so the result can run past the limit by one
            // block. glossaryStep then trims it.
            for (block in blocks) {
                if (block.type != "heading" && block.type != "paragraph") continue
                val text = block.text?.trim() ?: ""
                if (text.isEmpty()) continue
                append(text).append('\n')
                if (length >= GLOSSARY_SOURCE_CHARACTERS) break
            }
        }

        /**
         * Hashed with the same function used for source texts.
         */
        fun promptContextDigest(glossary: String?): String =
            ParagraphTranslationStore.Companion.sourceHash((glossary ?: "") + UNIT_SEPARATOR)
    }
}
