package com.bradania.zotero.translation

import android.util.Log

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.bradania.zotero.observability.Analytics
import com.bradania.mendeley.util.nowIso

import java.io.File
import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import kotlin.coroutines.CoroutineContext
import com.bradania.mendeley.translation.ReadingTranslationEngine
import com.bradania.mendeley.translation.TranslationOffloadProvider
import com.bradania.mendeley.translation.TranslationPrefetch
import com.bradania.mendeley.translation.TranslationShareAdoption

/**
 * Drives translation behind a book: keeps paragraphs ahead of the reader
 * translated, rejects bad output, asks the model for the paper's glossary once.
 */
class ReadingTranslationSession(
    private val state: ReadingTranslationState,
    private val scope: CoroutineScope,
    private val modelFile: () -> File?,
    target: TranslationTargetLanguage = TranslationTarget.current,
    private val openEngine: (File) -> ReadingTranslationEngine = ReadingTranslationEngine.Companion::local,
    private val store: ParagraphTranslationStore? = null,
    // Called with the engine of every unit that landed as a translation.
    private val onLanded: ((Analytics.TranslationEngine) -> Unit)? = null,
    // The platform's on-device translator, or null where there is none.
    private val systemTranslator: SystemTranslationProvider? = SystemTranslation.provider,
) {
    private val paperLanguage = ReadingTranslationSource(state, systemTranslator)

    /**
     * The store key this session saves under: paper content, model and target.
     * Null until [bind].
     */
    var binding: ParagraphTranslationStore.Key? = null
        private set

    private var job: Job? = null

    /**
     * Passes that were cancelled but have not yet returned. The next pass waits
     * for these before it opens anything.
     */
    private var draining: List<Job> = emptyList()

    /**
     * The engine a finished pass left warm for the next one. Guarded by
     * [engineLock].
     */
    private val engineLock = Any()
    private var idleEngine: ReadingTranslationEngine? = null

    /**
     * Bumped by [close]; a pass whose lease carries an older value no longer
     * writes into the state or keeps its engine.
     */
    private var generation = 0

    /**
     * The contents last read from or written to the store under [binding]; a
     * save merges into these.
     */
    private var cached = ParagraphTranslationStore.Contents.EMPTY

    /** The same, under the system translator's model id. */
    private var systemBinding: ParagraphTranslationStore.Key? = null
    private var cachedSystem = ParagraphTranslationStore.Contents.EMPTY

    /**
     * Language pairs already acquired from the system translator. Guarded by
     * [systemPairs]; released by [close].
     */
    private val systemPairs = HashSet<Pair<String, String>>()

    /** The glossary is saved with the paper's contents, so a paper reopened later keeps the one it had. */
    private var glossary: String? = null

    /** The paper the glossary was asked for. */
    private var glossaryFor: String? = null
    private var bindingDocument: String? = null

    /** Trailing save. */
    private var saveJob: Job? = null

    var target: TranslationTargetLanguage = target
        private set

    /** The unit indices on screen; translated first. */
    var visible: IntRange = IntRange.EMPTY

    /** Whether units outside [visible] are translated too. */
    var prefetchOpenDocument: Boolean = true

    @Volatile
    var paused: Boolean = false

    /** A pending request to send the paper to the reader's own key, or null. */
    var ownKeyApproval: OwnKeyApproval? by mutableStateOf(null)
        private set

    /**
     * Start whatever should be running and is not: the glossary, then units in
     * order until the paper is caught up. Safe to call on every layout pass.
     */
    fun pump(
        documentKey: String,
        overview: String,
    ) {
        if (!state.enabled) return
        // The reader asked for translation to stand down.
        if (paused) return
        // One pass at a time; a pass already running picks up new visible ranges and grown papers
        // itself, so returning here loses nothing.
        if (job?.isActive == true) return
        if (sourceHold() != null) return
        val model = modelFile()
        val route = route()
        // Whether anything could serve this route.
        val servable = when (route) {
            TranslationTarget.Route.UNAVAILABLE ->
                TranslationTarget.takesModelWork(target, sourceLanguage()) &&
                    TranslationOffload.current?.isUsable == true
            TranslationTarget.Route.SYSTEM -> systemTranslator != null
            TranslationTarget.Route.ON_DEVICE -> model != null || TranslationOffload.current?.isUsable == true
        }
        if (!servable) return
        // Finished passes are dropped so the list does not grow; the unfinished ones stay for the
        // new lease to join before it takes or opens an engine.
        draining = draining.filterNot { it.isCompleted }
        // The generation is read under the lock so a close racing this call either bumps it first,
        // making the lease stale at once, or after, cancelling the job launched here.
        val lease = Lease(model, draining, synchronized(engineLock) { generation })
        job =
            scope.launch(Dispatchers.IO) {
                var passed = false
                try {
                    pass(lease, documentKey, overview)
                    passed = true
                } finally {
                    // A pass that threw keeps nothing: its engine is closed rather than left warm,
                    // since it may be in an unknown state.
                    lease.end(keep = passed)
                }
            }
    }

    /** Waits for the running pass, if any. */
    suspend fun join() {
        job?.join()
    }

    /**
     * One pass: the glossary if there is none yet, then units until the
     * paper is caught up. The units are re-read each step so a paper that grows
     * underneath the pass is translated too.
     */
    private suspend fun pass(
        lease: Lease,
        documentKey: String,
        overview: String,
    ) {
        var units = state.units
        if (units.isEmpty()) {
            Log.i(TAG, "no units to translate")
            return
        }
        val model = lease.file
        val context = currentCoroutineContext()
        val route = route()
        // Only the on-device route opens the local engine.
        val localEngine: suspend () -> ReadingTranslationEngine? =
            if (route != TranslationTarget.Route.ON_DEVICE) {
                { null }
            } else {
                { lease.engine() }
            }
        val source = sourceLanguage()
        val takesWork = route == TranslationTarget.Route.ON_DEVICE ||
            TranslationTarget.takesModelWork(target, source)
        // An unreachable host is only put to rest when this device has a model to fall back on.
        val restsHostWhenDown = model != null &&
            route == TranslationTarget.Route.ON_DEVICE

        // Checked before the glossary so nothing of the paper leaves for the reader's own key
        // before they say yes.
        if (takesWork && heldForOwnKeyApproval(documentKey, units)) return

        // The glossary is made once per paper; a change of paper within the session makes a new
        // one before any unit is translated.
        if (takesWork && glossaryFor != documentKey) {
            if (
                !glossaryStep(
                    lease = lease,
                    context = context,
                    documentKey = documentKey,
                    overview = overview,
                    localEngine = localEngine,
                    restsHostWhenDown = restsHostWhenDown
                )
            ) {
                // A session that moved on while the glossary was made writes no units either.
                return
            }
        }

        Log.i(TAG, "units=${units.size} visible=$visible")
        var done = 0
        // Failures in a row; a text or a refusal resets the count.
        var roadFailures = 0
        while (true) {
            context.ensureActive()
            if (paused) {
                Log.i(TAG, "pass held: the reader paused translation")
                break
            }
            // Identity, not equality: a new list from the state means the paper changed, and the
            // loop keeps reading from it.
            if (state.units !== units) {
                units = state.units
                Log.i(TAG, "units=${units.size} (the paper grew while the pass ran)")
            }
            // Visible units first, then the rest when prefetching is on.
            val next =
                nextUnit(units) ?: break
            // Checked again every unit because the provider can change or lose its approval
            // mid-pass.
            if (takesWork && heldForOwnKeyApproval(documentKey, units)) break
            val unit = units[next]
            state.begin(unit)

            val outcome = translateUnit(unit, localEngine, restsHostWhenDown, route, source, takesWork)
            val live =
                whileLive(lease, context) {
                    when (outcome) {
                        is Outcome.Text ->
                            state.put(
                                unit,
                                outcome.text,
                                outcome.stoppedBy,
                                outcome.origin,
                                outcome.systemMade,
                            )

                        is Outcome.Failed -> state.failed(unit)

                        Outcome.Refused ->
                            state.failed(
                                unit,
                                true,
                                promptContext(),
                            )
                    }
                }
            // A stale pass must not save or count the unit; abandon undoes the begin above so the
            // unit is not left looking in progress.
            if (!live) {
                state.abandon(unit)
                Log.i(TAG, "unit ${unit.id} came back after the session was closed; dropped")
                return
            }
            // Called outside the lock so a slow listener never holds up close or another pass.
            if (outcome is Outcome.Text) onLanded?.invoke(outcome.engine)
            when (outcome) {
                is Outcome.Text -> roadFailures = 0
                is Outcome.Failed -> {
                    roadFailures++
                    Log.w(TAG, "unit ${unit.id} failed: ${outcome.reason}")
                }

                Outcome.Refused -> {
                    // The unit is marked refused above; not a road failure.
                    roadFailures = 0
                    Log.w(TAG, "unit ${unit.id}: the model's answer is no translation")
                }
            }

            queueSave()

            // Three failures in a row end the pass, so a dead engine or host does not burn through
            // every unit; the next pump starts over with a fresh count.
            if (roadFailures >= ROAD_FAILURES_TO_STOP) {
                Log.w(TAG, "pass stopped: $roadFailures units in a row could not be translated")
                break
            }
            done++
            if (done % 10 == 0) Log.i(TAG, "translated $done of ${units.size}")
        }
        Log.i(TAG, "pass done: $done translated")
    }

    /**
     * Makes the paper's glossary from the start of its text: on the offload when
     * it is usable, otherwise, or after a refusal or failure there, with the local
     * engine. Returns false when the session moved on while it was being made.
     */
    private suspend fun glossaryStep(
        lease: Lease,
        context: CoroutineContext,
        documentKey: String,
        overview: String,
        localEngine: suspend () -> ReadingTranslationEngine?,
        restsHostWhenDown: Boolean,
    ): Boolean {
        val window = overview.take(GLOSSARY_SOURCE_CHARACTERS)

        suspend fun locally(): String? =
            localEngine()?.let { engine ->
                runCatching { preparedGlossary(engine.glossary(window, target)) }.getOrNull()
            }

        val offload = TranslationOffload.current
        val made: String? =
            if (offload?.isUsable == true) {
                try {
                    preparedGlossary(offload.makeGlossary(window, target.english))
                } catch (_: TranslationOffloadProvider.Declined) {
                    // The reader declined; the paper goes without a glossary.
                    Log.w(TAG, "the reader's provider declined the glossary")
                    // A decline is the reader's choice, so no local glossary is made in its place.
                    null
                } catch (refusal: TranslationOffloadProvider.ServerRefusal) {
                    Log.w(TAG, "host refused the glossary: ${refusal.message}; making it here")
                    locally()
                } catch (failure: Exception) {
                    if (failure is CancellationException) throw failure
                    // Only marked unreachable when there is a local model to fall back on;
                    // otherwise the host keeps being tried.
                    if (restsHostWhenDown) offload.noteUnreachable()
                    locally()
                }
            } else {
                locally()
            }
        val current =
            whileLive(lease, context) {
                // Cleared to null when nothing could be made, and still marked as made for this
                // paper so it is not asked for again on every pump.
                glossary = made
                glossaryFor = documentKey
                glossaryChanged()
            }
        if (!current) return false
        // Saved even when empty.
        queueSave()
        Log.i(TAG, "glossary: ${glossary?.lineSequence()?.count() ?: 0} lines for $documentKey")
        return true
    }

    /** Runs [write] under [engineLock] only while [lease] is still current; returns whether it was. */
    private inline fun whileLive(
        lease: Lease,
        context: CoroutineContext,
        write: () -> Unit,
    ): Boolean =
        synchronized(engineLock) {
            // Both checks are needed: cancellation alone misses a close followed by a new pass on
            // the same scope, and the generation alone misses a plain cancel.
            val live = context.isActive && lease.generation == generation
            if (live) write()
            live
        }

    /**
     * One unit, whichever engine serves it, reduced to what happened: the
     * offload first when it is usable, then the system translator or the local
     * engine.
     */
    private suspend fun translateUnit(
        unit: ReadingTranslationUnit,
        localEngine: suspend () -> ReadingTranslationEngine?,
        restsHostWhenDown: Boolean,
        route: TranslationTarget.Route,
        source: String,
        modelWork: Boolean,
    ): Outcome {
        val offload = TranslationOffload.current
        if (modelWork && offload != null && offload.isUsable) {
            try {
                val reply = offload.translate(unit.maskedText, target.english, glossary)
                val restored = TranslationInlineMath.restore(reply, unit.mathMasks.map { it.text })
                // A reply that lost a math mask falls through to the other engines.
                if (restored.missing == 0) {
                    val text = restored.text.trim()
                    if (!isNoTranslation(unit, text)) {
                        val origin = ownKeyOrigin(offload)
                        return Outcome.Text(text, stoppedBy = null, origin = origin, engine = engineOf(offload))
                    }
                }
            } catch (_: TranslationOffloadProvider.Declined) {
                Log.w(TAG, "the reader's provider declined unit ${unit.id}")
                // A decline is returned as a refusal so the unit is not retried and does not count
                // towards stopping the pass.
                return Outcome.Refused
            } catch (refusal: Exception) {
                if (refusal is CancellationException) throw refusal
                if (refusal is TranslationOffloadProvider.ServerRefusal) {
                    Log.w(
                        TAG,
                        "the paired PC refused unit ${unit.id}: ${refusal.message}; translating here"
                    )
                }
                // Any other error, a server refusal included, falls through to the next engine for
                // this same unit. A host that answered with a refusal is not marked unreachable.
                if (restsHostWhenDown && refusal !is TranslationOffloadProvider.ServerRefusal) offload.noteUnreachable()
            }
        }
        if (route == TranslationTarget.Route.SYSTEM) return translateWithSystem(unit, source)
        val engine =
            try {
                localEngine()
            } catch (superseded: Throwable) {
                // Cancellation is rethrown so a cancelled pass ends instead of recording the unit
                // as failed.
                if (superseded is CancellationException) throw superseded
                return Outcome.Failed("the engine did not open: ${superseded.message}")
            }
                ?: return Outcome.Failed("no model on this device, and the PC did not serve the unit")
        val answer =
            try {
                engine.translateUnit(unit, target, glossary)
            } catch (cause: Throwable) {
                if (cause is CancellationException) throw cause
                return Outcome.Failed(cause.message ?: cause::class.simpleName.orEmpty())
            }
        val text = answer.text.trim()
        if (isNoTranslation(unit, text)) return Outcome.Refused
        return Outcome.Text(text, stoppedBy = answer.stoppedBy, origin = null, engine = Analytics.TranslationEngine.THIS_DEVICE)
    }

    /**
     * One unit on the platform's on-device translator. The language pair is
     * acquired once per session and released by [close].
     */
    private suspend fun translateWithSystem(
        unit: ReadingTranslationUnit,
        source: String,
    ): Outcome {
        val system = systemTranslator
            ?: return Outcome.Failed("no system translator on this platform")
        val context = currentCoroutineContext()
        // The lock makes the check and acquire atomic with close, which clears the set under the
        // same lock; a cancelled pass acquires nothing for close to miss.
        synchronized(systemPairs) {
            // A unit begun after close acquires nothing.
            context.ensureActive()
            // Acquired only the first time a pair is seen in this session; close releases each
            // pair once.
            if (systemPairs.add(source to target.code)) {
                system.acquire(source, target.code)
            }
        }
        val text =
            try {
                // One text in, one out; single throws if the translator answers with any other
                // count, and that is caught as a failure.
                (system.translate(listOf(unit.text), source, target.code) ?: emptyList()).single().trim()
            } catch (cause: Throwable) {
                if (cause is CancellationException) throw cause
                return Outcome.Failed("the system translator: ${cause.message ?: cause::class.simpleName.orEmpty()}")
            }
        if (text.isEmpty()) return Outcome.Failed("the system translator answered nothing")
        return Outcome.Text(text, stoppedBy = null, origin = null, engine = Analytics.TranslationEngine.SYSTEM)
    }

    /** Whose translator produced a unit. */
    private fun engineOf(offload: TranslationOffloadProvider): Analytics.TranslationEngine =
        when (offload) {
            is TranslationOffload.OwnKey -> Analytics.TranslationEngine.OWN_KEY
            else -> Analytics.TranslationEngine.PC
        }

    /**
     * The origin recorded for a unit the reader's own key translated; null for
     * any other provider or when the key has no stamp id.
     */
    private fun ownKeyOrigin(
        offload: TranslationOffloadProvider,
    ): TranslationShareAdoption.Origin? {
        val key = offload as? TranslationOffload.OwnKey
        val stampId = key?.stampID ?: return null
        return TranslationShareAdoption.Origin(stampId, 6, nowIso())
    }

    /**
     * Whether the pass must wait for the reader to approve sending [documentKey]
     * to their own key. Raises [ownKeyApproval] with an estimate of the tokens
     * the unsettled units would take.
     */
    private fun heldForOwnKeyApproval(
        documentKey: String,
        units: List<ReadingTranslationUnit>,
    ): Boolean {
        val own = TranslationOffload.current as? TranslationOffload.OwnKey
        if (own == null || !own.isUsable || !own.needsApproval(documentKey)) {
            ownKeyApproval = null
            return false
        }
        // Nothing left to translate, so nothing to ask about.
        if (nextUnit(units) == null) {
            ownKeyApproval = null
            return true
        }
        // The estimate is made once per paper so the prompt is not rebuilt on every layout pass.
        if (ownKeyApproval?.paper != documentKey) {
            val remaining = units.filterNot(state::isSettled).map { it.maskedText }
            ownKeyApproval = OwnKeyApproval(documentKey, own.providerName ?: "", own.estimateTokens(remaining))
            Log.i(TAG, "waiting for the reader's yes before $documentKey goes to their own key")
        }
        return true
    }

    /** The reader approved sending the paper to their own key; resume. */
    fun approveOwnKey(
        documentKey: String,
        overview: String,
    ) {
        val asked = ownKeyApproval ?: return
        (TranslationOffload.current as? TranslationOffload.OwnKey)?.approve(asked.paper)
        ownKeyApproval = null
        // Approval resumes at once rather than waiting for the next layout pass.
        pump(documentKey, overview)
    }

    /** Dismisses the pending approval. */
    fun declineOwnKey() {
        ownKeyApproval = null
    }

    /** An empty reply, or one [TranslationChecks] rejects, is no translation. */
    private fun isNoTranslation(
        unit: ReadingTranslationUnit,
        text: String,
    ): Boolean {
        if (text.isEmpty()) return true
        return TranslationChecks.rejection(unit.text, text) != null
    }

    /**
     * The next unit to translate: the first unsettled one in [visible] order,
     * then, when prefetching, the rest in prefetch order.
     */
    private fun nextUnit(units: List<ReadingTranslationUnit>): Int? {
        // Out of range indices count as not wanted, since visible may be ahead of a paper still
        // being built.
        fun wanted(index: Int): Boolean = units.getOrNull(index)?.let { !state.isSettled(it) } == true
        TranslationPrefetch.visibleFirst(units.size, visible).firstOrNull(::wanted)?.let { return it }
        if (!prefetchOpenDocument) return null
        return TranslationPrefetch.order(units.size, visible.lastOrNull()).firstOrNull(::wanted)
    }

    private fun preparedGlossary(text: String?): String? =
        text?.let { TranslationGlossary.prepared(it, target, state.units.map { unit -> unit.text }) }

    private fun promptContext(): String = promptContextDigest(glossary)

    /** Lets refusals made under another glossary be retried. */
    private fun glossaryChanged() {
        state.takeUpRefusalsNotMadeUnder(promptContext())
    }

    fun sourceLanguage(): String = paperLanguage.language()

    fun route(): TranslationTarget.Route = paperLanguage.route(target)

    val sharesWork: Boolean
        get() = paperLanguage.sharesWork(target)

    fun sourceHold(): SourceHold? = paperLanguage.hold(target)

    /**
     * Binds the session to the store key of this paper's content and restores
     * what was saved under it.
     */
    suspend fun bind(
        contentSha1: String,
        modelId: String,
        documentKey: String,
    ) {
        val store = store ?: return
        if (contentSha1.isEmpty()) return
        val key = ParagraphTranslationStore.Key(contentSha1, modelId, target.code)
        // Same key: only the state is restored from what is held, with no store read or save.
        if (key == binding) {
            restoreFromCache()
            return
        }
        // Pending work is saved under the old key before the binding moves.
        flushSave()
        // System-made texts are kept under a model id of their own.
        val systemKey = key.copy(modelId = "system").takeIf { systemTranslator != null && it != key }
        val (contents, system) =
            withContext(Dispatchers.IO) {
                store.load(key) to (systemKey?.let { store.load(it) } ?: ParagraphTranslationStore.Contents.EMPTY)
            }
        binding = key
        systemBinding = systemKey
        bindingDocument = documentKey
        cached = contents
        cachedSystem = system
        restoreFromCache()
    }

    fun restoreFromCache() {
        if (binding == null) return
        // Texts made against other math masks would restore the wrong formulas, so they are
        // dropped, and from the cache too so a later save does not write them back.
        val own = ReadingTranslationUnits.droppingTextsMadeForOtherMasks(cached, state.units)
        cached = own
        state.restore(
            own.entries,
            own.sources,
            { ParagraphTranslationStore.sourceHash(it) },
            own.origins,
            own.stops,
            own.refused,
            own.refusedWith,
        )
        systemBinding?.let {
            val bounded = ReadingTranslationUnits.droppingTextsMadeForOtherMasks(cachedSystem, state.units)
            cachedSystem = bounded
            state.restore(
                bounded.entries,
                bounded.sources,
                { ParagraphTranslationStore.sourceHash(it) },
                systemMade = true,
            )
        }
        // A glossary already in memory, made or adopted, wins over the stored one.
        if (glossary == null) {
            val prepared = preparedGlossary(own.glossary)
            if (prepared != null) {
                glossary = prepared
                glossaryFor = bindingDocument
            }
        }
        // Refusals stored under a different glossary are released for retry under the current one.
        glossaryChanged()
    }

    fun queueSave() {
        if (store == null || binding == null) return
        // Each call restarts the delay, so a run of units is saved once, two seconds after the
        // last.
        saveJob?.cancel()
        saveJob =
            scope.launch {
                delay(SAVE_DELAY_MILLIS)
                flushSave()
            }
    }

    fun flushSave() {
        saveJob?.cancel()
        saveJob = null
        val store = store ?: return
        val key = binding ?: return
        val snapshot = state.snapshotForStore()
        val current = state.units.mapTo(HashSet()) { it.id }
        // System-made texts go under their own key, never the model's.
        val systemMade = snapshot.systemMade
        systemBinding?.let { systemKey ->
            val contents =
                ParagraphTranslationStore.Contents(
                    entries = snapshot.texts.filterKeys { it in systemMade },
                    sources = sourceHashes(snapshot.sources.filterKeys { it in systemMade }),
                )
            // Skipped when both the new and the held contents are empty, so an untouched paper
            // gets no store entry; once something was held, an emptied state is written to clear
            // it.
            if (!contents.isEmpty || !cachedSystem.isEmpty) {
                val kept = keepingUnbuilt(contents, cachedSystem, current)
                cachedSystem = kept
                store.save(systemKey, kept)
            }
        }
        val contents =
            ParagraphTranslationStore.Contents(
                entries = snapshot.texts - systemMade,
                glossary = glossary,
                sources = sourceHashes(snapshot.sources - systemMade),
                origins = snapshot.origins - systemMade,
                stops = snapshot.stops - systemMade,
                // Hashes, never the prompts.
                refused = sourceHashes(snapshot.refused),
                refusedWith = snapshot.refusedWith,
            )
        // The same rule for the model's own key.
        if (contents.isEmpty && cached.isEmpty) return
        val settled = keepingUnbuilt(contents, cached, current)
        cached = settled
        store.save(key, settled)
    }

    /**
     * Saved entries and refusals for units the state does not have ([live]),
     * carried over into [made] along with their sidecars.
     */
    private fun keepingUnbuilt(
        made: ParagraphTranslationStore.Contents,
        cached: ParagraphTranslationStore.Contents,
        live: Set<String>,
    ): ParagraphTranslationStore.Contents {
        // Units the state does not have yet, for a paper still being built, keep their saved text
        // instead of being wiped by a save that never saw them.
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
            savedUnderAst = if (kept.isEmpty()) made.savedUnderAst else cached.savedUnderAst,
        )
    }

    private fun sourceHashes(texts: Map<String, String>): Map<String, String> =
        texts.mapValues { ParagraphTranslationStore.sourceHash(it.value) }

    fun redo(
        documentKey: String,
        overview: String,
    ) {
        // Cleared and saved first so the stored texts are gone before the pass starts over.
        state.clear()
        flushSave()
        pump(documentKey, overview)
    }

    /**
     * Adopt a glossary that came with this paper's shared notes. Never replaces
     * a glossary this paper already has.
     */
    fun adoptSharedGlossary(
        text: String?,
        documentKey: String,
    ) {
        if (glossary != null || text == null) return
        // Through the same filter every glossary passes.
        val prepared = preparedGlossary(text) ?: return
        glossary = prepared
        glossaryFor = documentKey
        glossaryChanged()
        queueSave()
    }

    /** The glossary this paper has, for a share to carry. */
    fun glossaryForShare(): String? = glossary

    /**
     * Point the session at another target language: closes the session, clears
     * the state and unbinds from the store.
     */
    fun retarget(language: TranslationTargetLanguage) {
        if (language == target) return
        // Close comes first so the running pass is stale before the target changes under it.
        close()
        state.clear()
        target = language
        binding = null
        systemBinding = null
        bindingDocument = null
        cached = ParagraphTranslationStore.Contents.EMPTY
        cachedSystem = ParagraphTranslationStore.Contents.EMPTY
    }

    /**
     * Close the paper: cancel the drive, give the engine back, save what is
     * pending and release the system translator's language pairs.
     */
    fun close() {
        val kept =
            synchronized(engineLock) {
                // Leases of running passes are stale from here on.
                generation++
                idleEngine.also { idleEngine = null }
            }
        flushSave()
        job?.let { inFlight ->
            if (inFlight.isActive) {
                inFlight.cancel()
                // Remembered so the next pass waits for it before opening an engine.
                draining = draining.filterNot { it.isCompleted } + inFlight
            }
        }
        job = null
        // Closed after the job is cancelled; the running pass's own engine is closed by its lease,
        // not here.
        kept?.close()
        glossary = null
        glossaryFor = null
        ownKeyApproval = null
        val pairs =
            synchronized(systemPairs) {
                systemPairs.toList().also { systemPairs.clear() }
            }
        for ((source, language) in pairs) systemTranslator?.release(source, language)
    }

    /**
     * One claim on the paper's engine: [end] either keeps it warm for a later
     * pass or closes it.
     */
    private inner class Lease(
        val file: File?,
        private val earlier: List<Job>,
        val generation: Int,
    ) {
        private var engine: ReadingTranslationEngine? = null
        private var waited = false

        /**
         * The engine for this lease, opened at most once: after the earlier
         * passes have finished, taking the idle engine if there is one.
         */
        suspend fun engine(): ReadingTranslationEngine? {
            engine?.let { return it }
            // Earlier passes are joined only once per lease, so two engines are never open on the
            // same model at the same time.
            if (!waited) {
                earlier.forEach { it.join() }
                waited = true
            }
            engine =
                synchronized(engineLock) {
                    // A warm engine is reused before a new one is opened from the file; with no
                    // file and none warm, the result is null.
                    idleEngine.also { idleEngine = null }
                } ?: file?.let(openEngine)
            return engine
        }

        /** Put the engine back warm, or close it. */
        fun end(keep: Boolean) {
            val held = engine ?: return
            engine = null
            val warm =
                keep &&
                    synchronized(engineLock) {
                        // Only a pass of the current generation keeps the engine, and only into an empty cell.
                        (generation == this@ReadingTranslationSession.generation && idleEngine == null)
                            .also {
                                if (it) idleEngine = held
                            }
                    }
            if (!warm) held.close()
        }
    }

    private sealed interface Outcome {
        data class Text(
            val text: String,
            val stoppedBy: String?,
            val origin: TranslationShareAdoption.Origin?,
            val engine: Analytics.TranslationEngine,
        ) : Outcome {
            val systemMade: Boolean get() = engine == Analytics.TranslationEngine.SYSTEM
        }

        data class Failed(
            val reason: String,
        ) : Outcome

        /** The model's answer is no translation — see [isNoTranslation]. */
        data object Refused : Outcome
    }

    /**
     * A pending request to send a paper to the reader's own key; [tokens] is an
     * estimate.
     */
    data class OwnKeyApproval(
        /** The document key. */
        val paper: String,
        val providerName: String,
        val tokens: Int,
    )

    companion object {
        private const val TAG = "BradaniaTranslate"

        /** How much of the paper's start the glossary is made from. */
        const val GLOSSARY_SOURCE_CHARACTERS = 2_500

        /** Quiet time before the state is saved to the store. */
        const val SAVE_DELAY_MILLIS = 2000L

        /** Failures in a row that end a pass. */
        const val ROAD_FAILURES_TO_STOP = 3

        /** ASCII unit separator, appended after the glossary in [promptContextDigest]. */
        private val UNIT_SEPARATOR = '\u001F'.toString()

        /** The first headings and paragraphs, capped. */
        fun overview(blocks: List<TranslationSourceBlock>): String =
            buildString {
                for (block in blocks) {
                    if (block.type != "heading" && block.type != "paragraph") continue
                    val text = block.text?.trim().orEmpty()
                    if (text.isEmpty()) continue
                    append(text).append('\n')
                    if (length >= GLOSSARY_SOURCE_CHARACTERS) break
                }
            }

        /**
         * A digest of the glossary a prompt carries, stored with refusals so
         * they can be retried under a different glossary.
         */
        fun promptContextDigest(glossary: String?): String =
            ParagraphTranslationStore.sourceHash((glossary.orEmpty()) + UNIT_SEPARATOR)
    }
}
