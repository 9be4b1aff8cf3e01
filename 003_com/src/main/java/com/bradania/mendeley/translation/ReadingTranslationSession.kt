package com.bradania.mendeley.translation

import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.bradania.mendeley.util.nowIso
import java.io.File
import java.util.concurrent.CancellationException
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Drives the translation of one open paper: runs passes over its units,
 * keeps the glossary they are translated with, and saves the results to
 * the store.
 */
class ReadingTranslationSession(
    private val state: ReadingTranslationState,
    private val scope: CoroutineScope,
    /** The model on disk, or null when this device has none. */
    private val modelFile: () -> File?,
    initialTarget: TranslationTargetLanguage = TranslationTarget.current,
    private val openEngine: (File) -> ReadingTranslationEngine = ReadingTranslationEngine::open,
    /** Where translations live between runs. Null in tests and previews. */
    private val store: ParagraphTranslationStore? = null,
) {
    // --- The translation job and its engine ------------------------------------------------

    /** What this paper translates into. Changeable; [retarget] exists because a change has to throw away done work. */
    var target: TranslationTargetLanguage = initialTarget
        private set

    private var job: Job? = null
    /** Passes cancelled by [close] that may still be running; the next pass waits for them before taking an engine. */
    private var draining: List<Job> = emptyList()
    private val engineLock = Any()
    private var idleEngine: ReadingTranslationEngine? = null

    /**
     * Bumped every time the session stops pass engines for good: on
     * close and each [retarget]. A pass remembers the generation it was
     * started in and stops writing results when it moves on.
     */
    private var generation = 0

    // --- Cache and the save slot -----------------------------------------------------------

    /** The store key the session is bound to; see [bind]. */
    var binding: ParagraphTranslationStore.Key? = null
        private set
    /** What is stored for the bound key, as last read or written. The save overwrites the file whole, so preserving anything means knowing it. */
    private var cached: ParagraphTranslationStore.Contents = ParagraphTranslationStore.Contents.EMPTY
    /** The document [binding] was made for. */
    private var bindingDocument: String? = null
    private var saveJob: Job? = null

    // --- The glossary this paper is translated against ---------------------------------------

    /** The glossary the passes translate with, and the document it was made for. */
    private var glossary: String? = null
    private var glossaryFor: String? = null

    // --- What the paper is doing -------------------------------------------------------------

    /** The units the reader is on. A pass takes them first; see [TranslationPrefetch]. */
    var visible: IntRange = IntRange.EMPTY
    /** Whether a pass goes on to units the reader is not looking at. */
    var prefetchOpenDocument: Boolean = true
    /**
     * Set when the reader pauses translation. A running pass is not
     * cancelled; it stops before its next unit.
     */
    @Volatile var paused: Boolean = false

    /** The question a reader with their own key answers before a paper is sent to it. */
    var ownKeyApproval: OwnKeyApproval? by mutableStateOf(null)
        private set

    suspend fun join() { job?.join() }

    /**
     * Start a pass unless one is running. Returns at once, and a later
     * call picks up whatever is not yet translated.
     */
    fun pump(documentKey: String, overview: String) {
        if (!state.enabled || paused) return
        if (job?.isActive == true) return
        val file = modelFile()
        if (file == null && TranslationOffload.current?.isUsable != true) return
        draining = draining.filter { !it.isCompleted }
        // The earlier passes are captured now, so this pass waits only for those cancelled before
        // it started, not for ones that come after.
        val earlier = draining
        // Read under the lock so the epoch matches what close and retarget bump; a pass started
        // after close carries the new generation and may write.
        val epoch = synchronized(engineLock) { generation }
        val lease = Lease(file, earlier, epoch)
        job = scope.launch(Dispatchers.IO) {
            try {
                pass(lease, documentKey, overview)
            } catch (cancelled: CancellationException) {
                // Cancellation is rethrown so the job ends as cancelled; every other failure is
                // logged and the pass simply ends.
                throw cancelled
            } catch (throwable: Throwable) {
                Log.w(TAG, "translation pass stopped", throwable)
            } finally {
                // The engine is never kept at the end of a pass, since keep is false here; it is
                // closed, whether the pass finished, failed or was cancelled.
                lease.end(keep = false)
            }
        }
    }

    /**
     * The body of a pass, on the IO dispatcher. Each unit goes to a
     * usable offload provider first and to this device's engine
     * otherwise.
     */
    private suspend fun pass(lease: Lease, documentKey: String, overview: String) {
        val units = state.units
        if (units.isEmpty()) {
            Log.i(TAG, "no units to translate")
            return
        }
        val file = lease.file
        val hasModel = file != null
        // Only when this device can translate by itself is an unreachable provider noted as such.
        val offloadsHost = hasModel && TranslationTarget.route(target) == TranslationTarget.Route.ON_DEVICE
        val localEngine: suspend () -> ReadingTranslationEngine? = { lease.engine() }
        if (heldForOwnKeyApproval(documentKey, units)) return
        // The glossary is made once per paper, from its opening passage.
        if (glossaryFor != documentKey) {
            val made = overview.take(GLOSSARY_SOURCE_CHARACTERS).let { paper ->
                val provider = TranslationOffload.current
                if (provider != null && provider.isUsable) {
                    try {
                        preparedGlossary(provider.makeGlossary(paper, target.english))
                    } catch (declined: TranslationOffloadProvider.Declined) {
                        Log.w(TAG, "the reader's provider declined the glossary")
                        null
                    } catch (refusal: TranslationOffloadProvider.ServerRefusal) {
                        // The host refused this document; the glossary is made on this device instead.
                        Log.w(TAG, "host refused the glossary: ${refusal.message}; making it here")
                        passLocally(localEngine, paper)
                    } catch (unreachable: Exception) {
                        if (unreachable is CancellationException) throw unreachable
                        if (offloadsHost) provider.noteUnreachable()
                        passLocally(localEngine, paper)
                    }
                } else {
                    passLocally(localEngine, paper)
                }
            }
            // If the pass went stale while the glossary was being made, it returns without storing
            // it or queueing a save.
            if (!whileLive(lease, currentCoroutineContext()) {
                // A glossary that arrives after the session was closed is not kept.
                glossary = made
                glossaryFor = documentKey
                // Refusals made under another glossary get another try.
                glossaryChanged()
            }) return
            queueSave()
            Log.i(TAG, "glossary: ${glossary?.lineSequence()?.count() ?: 0} lines for $documentKey")
        }
        Log.i(TAG, "units=${units.size} visible=$visible")
        var translated = 0
        var stopped = 0
        while (true) {
            currentCoroutineContext().ensureActive()
            if (paused) { Log.i(TAG, "pass held: the reader paused translation"); break }
            val next = nextUnit(units) ?: break
            // Approval is checked again before every unit.
            if (heldForOwnKeyApproval(documentKey, units)) break
            val unit = units[next]
            state.begin(unit)
            val outcome = translateUnit(unit, localEngine, offloadsHost)
            // A result that arrives after close is not written into the state.
            val kept = whileLive(lease, currentCoroutineContext()) { when (outcome) {
                is Outcome.Text ->
                    state.put(unit, outcome.text, outcome.stoppedBy, outcome.origin)
                is Outcome.Failed -> state.failed(unit)
                // A refusal records the current glossary digest, which is what glossaryChanged
                // later compares against.
                Outcome.Refused -> state.failed(unit, refuse = true, context = promptContext())
            } }
            // Once a result cannot be written, the unit is handed back to the state and the pass
            // ends, so a later pass can take it up.
            if (!kept) {
                state.abandon(unit)
                Log.i(TAG, "unit ${unit.id} came back after the session was closed; dropped")
                return
            }
            when (outcome) {
                is Outcome.Text -> stopped = 0
                is Outcome.Failed -> {
                    Log.w(TAG, "unit ${unit.id} failed: ${outcome.reason}")
                    // Only technical failures count towards stopping; a text or a refusal resets
                    // the run, so three failures must come one after another.
                    stopped++
                }
                Outcome.Refused -> {
                    stopped = 0
                    Log.w(TAG, "unit ${unit.id}: the model's answer is no translation")
                }
            }
            queueSave()
            // With a limit of 3, units that fail, fail, succeed, fail keep the pass running; fail,
            // fail, fail stops it.
            if (stopped >= ROAD_FAILURES_TO_STOP) {
                // Several failures in a row point to one broken route rather than to the units.
                Log.w(TAG, "pass stopped: $stopped units in a row could not be translated")
                break
            }
            // Counts every unit the pass handled, refused or failed ones included, not only those
            // translated.
            if (++translated % 10 == 0) {
                Log.i(TAG, "translated $translated of ${units.size}")
            }
        }
        Log.i(TAG, "pass done: $translated translated")
    }

    /**
     * Write under the engine lock, and only if the pass is still the
     * one running. [close] takes the same lock to bump the generation,
     * so either the write lands on a session that is alive, or it does
     * not happen at all.
     */
    private fun whileLive(lease: Lease, context: CoroutineContext, write: () -> Unit): Boolean =
        synchronized(engineLock) {
            // Both checks are needed: cancellation alone misses a pass started before close that
            // has not yet been cancelled, and the generation alone misses a pass cancelled by its
            // own scope.
            val live = context.isActive && lease.generation == generation
            if (live) write()
            live
        }

    /**
     * Translates one unit: through a usable offload provider first, then
     * with this device's engine, judging both answers the same way.
     */
    private suspend fun translateUnit(
        unit: ReadingTranslationUnit,
        localEngine: suspend () -> ReadingTranslationEngine?,
        restsHostWhenDown: Boolean,
    ): Outcome {
        val provider = TranslationOffload.current
        if (provider != null && provider.isUsable) {
            try {
                val raw = provider.translate(unit.maskedText, target.english, glossary)
                val answer = TranslationInlineMath.restore(raw, unit.mathMasks.map(TranslationInlineMath.Mask::text))
                // An answer that lost any masked math is not used; the unit falls through to this
                // device's engine, as does an empty or rejected answer.
                if (answer.missing == 0) {
                    val text = answer.text.trim()
                    if (!isNoTranslation(unit, text)) return Outcome.Text(text, stoppedBy = null, origin = ownKeyOrigin(provider))
                }
            } catch (declined: TranslationOffloadProvider.Declined) {
                Log.w(TAG, "the reader's provider declined unit ${unit.id}")
                return Outcome.Refused
            } catch (failure: Exception) {
                if (failure is CancellationException) throw failure
                // Any other failure falls through to this device's engine.
                if (failure is TranslationOffloadProvider.ServerRefusal) {
                    Log.w(TAG, "the paired PC refused unit ${unit.id}: ${failure.message}; translating here")
                }
                // The provider is marked unreachable only when this device has a model and the
                // target is routed on device, and not when it answered with a refusal.
                if (restsHostWhenDown && failure !is TranslationOffloadProvider.ServerRefusal) provider.noteUnreachable()
            }
        }
        // The model is opened only when a unit actually needs it.
        val engine = try {
            localEngine()
        } catch (cant: Throwable) {
            // Cancellation passes through; any other error opening or running the engine becomes a
            // failed outcome for this unit only.
            if (cant is CancellationException) throw cant
            return Outcome.Failed("the engine did not open: ${cant.message}")
        } ?: return Outcome.Failed("no model on this device, and the PC did not serve the unit")
        val answer = try { engine.translateUnit(unit, target, glossary) }
        catch (cant: Throwable) {
            if (cant is CancellationException) throw cant
            return Outcome.Failed(cant.message ?: cant::class.simpleName ?: "")
        }
        val text = answer.text.trim()
        if (isNoTranslation(unit, text)) return Outcome.Text(text, stoppedBy = answer.stoppedBy).let { Outcome.Refused }
        return Outcome.Text(text, stoppedBy = answer.stoppedBy)
    }

    /**
     * The origin a translation made with the reader's own key is stamped
     * with, or null for other providers and keys without a stamp.
     */
    private fun ownKeyOrigin(provider: TranslationOffloadProvider): TranslationShareAdoption.Origin? =
        (provider as? TranslationOffload.OwnKey)?.stampID
            ?.let { TranslationShareAdoption.Origin(it, 6, nowIso()) }

    /**
     * Holds the pass until the reader approves sending this paper to
     * their own key. Nothing is asked while no unit is left to translate.
     */
    private fun heldForOwnKeyApproval(documentKey: String, units: List<ReadingTranslationUnit>): Boolean {
        val provider = TranslationOffload.current as? TranslationOffload.OwnKey
        if (provider == null || !provider.isUsable || !provider.needsApproval(documentKey)) {
            if (ownKeyApproval != null) ownKeyApproval = null
            return false
        }
        // With nothing left to translate, the pass is held without asking the reader, and any open
        // question is withdrawn.
        if (nextUnit(units) == null) {
            if (ownKeyApproval != null) ownKeyApproval = null
            return true
        }
        // The question is set once per paper, so checking again before each unit does not replace
        // the token estimate.
        if (ownKeyApproval?.paper != documentKey) {
            ownKeyApproval = OwnKeyApproval(
                paper = documentKey,
                providerName = provider.providerName.orEmpty(),
                tokens = provider.estimateTokens(units.filterNot(state::isSettled).map(ReadingTranslationUnit::maskedText)),
            )
            Log.i(TAG, "waiting for the reader's yes before $documentKey goes to their own key")
        }
        return true
    }

    /** The reader said yes: approves the held paper for their own key and starts the pass. */
    fun approveOwnKey(documentKey: String, overview: String) {
        // Without a pending question this does nothing; the paper approved is the one held, not
        // necessarily documentKey.
        if (ownKeyApproval == null) return
        (TranslationOffload.current as? TranslationOffload.OwnKey)?.approve(ownKeyApproval!!.paper)
        ownKeyApproval = null
        pump(documentKey, overview)
    }

    /** The reader said no; the question is dropped. */
    fun declineOwnKey() { ownKeyApproval = null }

    /**
     * An empty answer, or one [TranslationChecks] rejects against the
     * source, is no translation.
     */
    private fun isNoTranslation(unit: ReadingTranslationUnit, text: String): Boolean {
        if (text.isEmpty()) return true
        return TranslationChecks.rejection(unit.text, text) != null
    }

    private fun nextUnit(units: List<ReadingTranslationUnit>): Int? {
        // Visible units are offered first; the rest follow only when prefetching the open document
        // is on.
        TranslationPrefetch.visibleFirst(units.size, visible)
            .firstOrNull { nextUnitWanted(units, it) }?.let { return it }
        // The rest of the paper goes in prefetch order, from the end of what the reader sees.
        if (!prefetchOpenDocument) return null
        // visible.lastOrNull() is null for an empty range, and the order then starts without a
        // reader position.
        return TranslationPrefetch.order(units.size, visible.lastOrNull())
            .firstOrNull { nextUnitWanted(units, it) }
    }

    private fun nextUnitWanted(units: List<ReadingTranslationUnit>, index: Int): Boolean {
        val unit = units.getOrNull(index) ?: return false
        return !state.isSettled(unit)
    }

    // --- The glossary --------------------------------------------------------------------------

    private fun preparedGlossary(candidate: String?): String? =
        candidate?.let { TranslationGlossary.prepared(it, target, state.units.map(ReadingTranslationUnit::text)) }

    private suspend fun passLocally(localEngine: suspend () -> ReadingTranslationEngine?, paper: String): String? {
        val engine = localEngine() ?: return null
        return try { preparedGlossary(engine.glossary(paper, target)) } catch (_: Throwable) { null }
    }

    /** Everything a translation had to be decided with, boiled down to what a row carries. */
    private fun promptContext(): String = promptContextDigest(glossary)

    private fun glossaryChanged() {
        state.takeUpRefusalsNotMadeUnder(promptContext())
    }

    // --- The paper's translations ------------------------------------------------------------------

    /**
     * Find out which translations already exist for this paper, and
     * resume them. The key covers the content, the model and the target
     * language; [documentKey] records which document the bound file was
     * loaded for.
     */
    suspend fun bind(contentSha1: String, modelId: String, documentKey: String) {
        val store = store ?: return
        // An empty content hash leaves the session unbound, and later saves do nothing.
        if (contentSha1.isEmpty()) return
        val key = ParagraphTranslationStore.Key(contentSha1, modelId, target.code)
        if (key != binding) {
            // Flushed before binding changes so the pending state is written under the old key,
            // not the new one.
            flushSave()  // The old paper's translations belong to the old paper
            val contents = withContext(Dispatchers.IO) { store.load(key) }
            binding = key
            bindingDocument = documentKey
            cached = contents
        }
        restoreFromCache()
    }

    /**
     * Put whatever the store has for the bound paper into the state, and
     * take up its glossary when none is set yet.
     */
    fun restoreFromCache() {
        if (binding == null) return
        cached.let { contents ->
            state.restore(
                contents.entries, contents.sources, ParagraphTranslationStore::sourceHash,
                contents.origins, contents.stops, contents.refused, contents.refusedWith,
            )
            // A glossary already set, for instance by a share or a pass, is not replaced by the
            // stored one.
            if (this.glossary == null) {
                this.glossary = preparedGlossary(contents.glossary)?.also { this.glossaryFor = bindingDocument }
            }
            // Refusals made under another glossary get another try.
            glossaryChanged()
        }
    }

    /**
     * Write the current translations after [SAVE_DELAY_MILLIS] of quiet;
     * each call restarts the wait.
     */
    fun queueSave() {
        if (store == null || binding == null) return
        saveJob?.cancel()
        // Each call cancels the previous timer, so a steady stream of results saves two seconds
        // after the last one.
        saveJob = scope.launch { delay(SAVE_DELAY_MILLIS); flushSave() }
    }

    /** Write now, cancelling any queued save. */
    fun flushSave() {
        saveJob?.cancel()
        saveJob = null
        val store = store ?: return
        val key = binding ?: return
        val translated = state.snapshotForStore()
        val contents = ParagraphTranslationStore.Contents(
            entries = translated.texts,
            glossary = this.glossary,
            sources = sourceHashes(translated.sources),
            origins = translated.origins,
            stops = translated.stops,
            refused = sourceHashes(translated.refused),
            refusedWith = translated.refusedWith,
        )
        // Nothing is written when both the state and the store are empty, so an empty file is
        // never created.
        if (contents.isEmpty && cached.isEmpty) return
        // Stored entries for units that are not in the current set are kept.
        val inUnits = state.units.mapTo(HashSet()) { it.id }
        // The save replaces the whole file, so entries for units outside the current set would be
        // lost unless carried over from cached.
        val stale = cached.entries.filterKeys { it !in inUnits }
        val staleRefused = cached.refused.filterKeys { it !in inUnits }
        val merged = if (stale.isEmpty() && staleRefused.isEmpty()) contents else contents.copy(
            entries = contents.entries + stale,
            sources = contents.sources + cached.sources.filterKeys(stale::containsKey),
            origins = contents.origins + cached.origins.filterKeys(stale::containsKey),
            stops = contents.stops + cached.stops.filterKeys(stale::containsKey),
            refused = contents.refused + staleRefused,
            refusedWith = contents.refusedWith + cached.refusedWith.filterKeys { it in staleRefused },
        )
        // cached follows every write, so the next merge starts from what is actually on disk.
        cached = merged
        store.save(key, merged)
    }

    /** The hash of each source text, under the same keys. */
    private fun sourceHashes(sources: Map<String, String>): Map<String, String> =
        sources.mapValues { ParagraphTranslationStore.sourceHash(it.value) }

    /** Drop this paper's translations and translate it again. */
    fun redo(documentKey: String, overview: String) {
        // Cleared state is saved before the pass, so the old translations are dropped from the
        // store too, except entries for units outside the current set.
        state.clear()
        flushSave()
        pump(documentKey, overview)
    }

    /**
     * Take on the glossary that came with a share of this paper. A share
     * never overwrites a glossary that is already set.
     */
    fun adoptSharedGlossary(text: String?, documentKey: String) {
        if (this.glossary != null) return
        this.glossary = preparedGlossary(text ?: return) ?: return
        this.glossaryFor = documentKey
        glossaryChanged()
        queueSave()
    }

    /** The glossary to carry in a share: what the shared units were translated with. */
    fun glossaryForShare(): String? = glossary

    /**
     * Switch the language the paper is read in. Translations in the old
     * language are cleared and the store binding is dropped, since the
     * key includes the target language.
     */
    fun retarget(language: TranslationTargetLanguage) {
        if (language == target) return
        // close bumps the generation and saves under the old key before the state is cleared and
        // the key changes.
        close()  // An old pass may not write into the new target's state
        state.clear()
        target = language
        // The binding is dropped, so nothing is saved until bind is called again for the new
        // language.
        binding = null
        bindingDocument = null
        cached = ParagraphTranslationStore.Contents.EMPTY
    }

    fun close() {
        // Under the same lock each pass checks [generation] against —
        // a unit in flight must not go on writing into a session that
        // no longer exists.
        val toClose = synchronized(engineLock) {
            // The bump happens under the lock each pass reads it under, so a pass that saw the old
            // generation in whileLive has finished its write before close goes on, and any later
            // check fails.
            generation++
            idleEngine.also { idleEngine = null }
        }
        // Everything decided so far is saved.
        flushSave()
        // A running pass is cancelled but not waited for; the next pass
        // waits for it before taking an engine.
        job?.takeIf(Job::isActive)?.let { it.cancel(); draining = draining.filter { d -> !d.isCompleted } + it }
        // The cancelled job goes to draining, so the next pump can start at once while the old one
        // winds down.
        job = null
        toClose?.close()
        // The glossary is cleared, so the next pass makes it again or takes it from the store.
        glossary = null
        glossaryFor = null
        ownKeyApproval = null
    }

    /**
     * One pass's right to a model: waits for the passes that ran before
     * it to finish before the model is taken or opened at all.
     */
    private inner class Lease(val file: File?, private val earlier: List<Job>, val generation: Int) {
        private var waited = false
        private var engine: ReadingTranslationEngine? = null

        suspend fun engine(): ReadingTranslationEngine? {
            engine?.let { return it }
            // Joining before any engine is taken means two passes never hold a model at once, even
            // when close cancelled the earlier one without waiting.
            if (!waited) { for (pass in earlier) pass.join(); waited = true }
            // A fresh pass reuses an idle model instead of reloading it.
            val engine = synchronized(engineLock) { idleEngine.also { idleEngine = null } }
                ?: file?.let(openEngine)
            this.engine = engine
            return engine
        }

        /**
         * Let the model go — into the idle slot when asked and still
         * current, otherwise closed.
         */
        fun end(keep: Boolean) {
            val engine = engine ?: return
            this.engine = null
            val reused = keep && synchronized(engineLock) {
                // An engine from before a close or retarget is closed rather than parked, and a
                // second engine is closed if the slot is already full.
                val current = generation == this@ReadingTranslationSession.generation && idleEngine == null
                if (current) idleEngine = engine
                current
            }
            if (!reused) engine.close()
        }
    }

    /** How a unit's single prompt went: a decided result, a technical failure, or a decision that the source stays as it is. */
    private sealed interface Outcome {
        data class Text(val text: String, val stoppedBy: String?, val origin: TranslationShareAdoption.Origin? = null) : Outcome
        data class Failed(val reason: String) : Outcome
        data object Refused : Outcome
    }

    /**
     * The question put to a reader with their own key before [paper] is
     * sent to [providerName]; [tokens] is the estimate for what is left.
     */
    data class OwnKeyApproval(val paper: String, val providerName: String, val tokens: Int)

    companion object {
        private const val TAG = "BradaniaTranslate"
        /** How much of a paper's opening a glossary is made from. */
        const val GLOSSARY_SOURCE_CHARACTERS = 2_500
        const val SAVE_DELAY_MILLIS = 2_000L
        /** Failures in a row before a pass stands down. */
        const val ROAD_FAILURES_TO_STOP = 3

        /**
         * The opening passage a glossary is made against — headings and
         * paragraphs from the top, capped.
         */
        fun overview(blocks: List<TranslationSourceBlock>): String = buildString {
            for (block in blocks) {
                if (block.type != "heading" && block.type != "paragraph") continue
                val text = block.text?.trim().orEmpty()
                if (text.isEmpty()) continue
                append(text).append('\n')
                // The check comes after appending, so the text can run past 2,500 characters by up
                // to one block; the pass then cuts it to that length.
                if (length >= GLOSSARY_SOURCE_CHARACTERS) break
            }
        }

        /**
         * What a refusal was decided with: a digest of the glossary in
         * use, which changes whenever the glossary does.
         */
        fun promptContextDigest(glossary: String?): String =
            ParagraphTranslationStore.sourceHash((glossary ?: "") + UNIT_SEPARATOR)

        /**
         * The separator keeps the digest of an absent glossary defined, and it is the same as for
         * an empty one.
         */
        private val UNIT_SEPARATOR = 0x1F.toChar().toString()
    }
}
