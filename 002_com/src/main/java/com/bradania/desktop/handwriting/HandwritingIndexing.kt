/*
 * Runs handwriting recognition passes that bring a profile's page store in line with its PDFs. The
 * recognizer, store, page sources and pause are supplied as functions. Every pass switches to the
 * given dispatcher and takes one mutex. It counts the stale pages to set a progress pair, then
 * lets HandwritingIndexer.update do the work through a recognizer wrapper that advances that
 * progress. A long-running catch-up loop and per-file debounced jobs are launched in the given
 * scope, and cancel stops both; generation is Compose state, incremented whenever a pass actually
 * changes the index.
 */
package com.bradania.desktop.handwriting

import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.bradania.zotero.handwriting.HandwritingIndexer
import com.bradania.mendeley.handwriting.HandwritingRecognizing
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Keeps the handwriting search index up to date, running recognition on [dispatcher] with one
 * pass at a time.
 *
 * Entry points:
 *
 * 1. [inkDidChange] — the document's ink changed; refreshes that PDF after a debounce.
 * 2. [refresh] — an unbudgeted pass over one PDF.
 * 3. [sweep] / [catchUp] — budgeted passes over the whole profile.
 */
class HandwritingIndexing(
    private val scope: CoroutineScope,
    private val dispatcher: CoroutineDispatcher,
    /**
     * Supplies the recognizer for a pass and is handed [pause]. Returning null skips the pass.
     */
    private val recognizer: suspend (pause: suspend () -> Unit) -> HandwritingRecognizing?,
    private val store: (profileId: String) -> HandwritingIndexer.PageStore,
    private val sources: (profileId: String, onePdf: File?) -> List<HandwritingIndexer.PageSource>,
    internal val pause: suspend () -> Unit,
    /** Delay between the last ink change and the refresh it triggers. */
    private val debounceMillis: Long = DEBOUNCE_MILLIS,
) {
    companion object {
        /** Default delay before an ink change triggers a refresh. */
        const val DEBOUNCE_MILLIS = 4_000L
        private const val TAG = "BradaniaHandwriting"
    }

    /** `(done, total)` while a pass is active; null when nothing is recognising. */
    var progress by mutableStateOf<Pair<Int, Int>?>(null)
        internal set

    /** Bumped after a pass that changed the index. */
    var generation by mutableIntStateOf(0)
        /**
         * Only pass increments it, and only after update reports recognised or removed pages.
         */
        private set

    /** Serialises the passes. */
    private val mutex = Mutex()
    /**
     * The running catch-up loop. It is kept so a repeated catchUp call can see that a loop is
     * still active, and so cancel can stop it.
     */
    private var catchUp: Job? = null
    /**
     * Pending debounced refresh jobs keyed by PDF path, guarded by synchronizing on the map
     * itself. A finished job stays in the map until a newer change replaces it or cancel clears
     * the map.
     */
    private val debounced = HashMap<String, Job>()

    /** Unbudgeted pass over the pages of [pdf]. */
    suspend fun refresh(profileId: String, pdf: File): HandwritingIndexer.Summary =
        pass(profileId, sources = { sources(profileId, pdf) }, budget = Int.MAX_VALUE, pruneFiles = false)

    /** Pass over every page of the profile, bounded by [budget], pruning missing files. */
    suspend fun sweep(profileId: String, budget: Int): HandwritingIndexer.Summary =
        pass(profileId, sources = { sources(profileId, null) }, budget = budget, pruneFiles = true)

    /**
     * Starts the background catch-up for [profileId]: [budgetPerPass]-bounded passes separated
     * by [gap], run only while [allowed]. Does nothing while a catch-up is still active.
     */
    fun catchUp(
        profileId: () -> String,
        budgetPerPass: Int = 24,
        gap: Long = 1_000,
        allowed: () -> Boolean = { true },
    ) {
        // A second call while the loop runs is ignored; profileId is read each round, so a profile
        // switch is picked up without restarting.
        if (catchUp?.isActive == true) return
        catchUp =
            scope.launch {
                while (isActive) {
                    // allowed is checked every round, so a disallowed catch-up keeps looping
                    // quietly instead of ending; only cancellation ends it.
                    if (allowed()) {
                        // A failed pass must not end the catch-up; the next round tries again.
                        try {
                            sweep(profileId(), budgetPerPass)
                        } catch (e: Throwable) {
                            // Cancellation is rethrown so cancel() still ends the loop instead of
                            // being logged as a failed pass.
                            if (e is CancellationException) throw e
                            // Only the exception class name is logged, not its message.
                            Log.w(TAG, "catch-up pass failed: ${e::class.simpleName}")
                        }
                    }
                    // The gap also runs after a skipped or failed round, so a disallowed or
                    // failing catch-up does not spin.
                    delay(gap)
                }
            }
    }

    /**
     * The document's ink changed: refreshes [pdf] once no further change arrived for
     * [debounceMillis], unless [allowed] says no at that point.
     */
    fun inkDidChange(
        profileId: String,
        pdf: File,
        allowed: () -> Boolean = { true },
    ) {
        // Access to the map is synchronised because inkDidChange and cancel may be called from
        // different threads.
        synchronized(debounced) {
            // Restarting the delay on every change means only the last change within
            // debounceMillis triggers a refresh; keys are per file path, so different PDFs
            // debounce independently.
            debounced[pdf.path]?.cancel()
            debounced[pdf.path] =
                scope.launch {
                    // A newer change to the same path cancels this job during the delay, which is
                    // how the debounce restarts.
                    delay(debounceMillis)
                    // Checked after the delay, so if the toggle or the entitlement goes away
                    // during the wait, the refresh is skipped.
                    if (!allowed()) return@launch
                    try {
                        refresh(profileId, pdf)
                    } catch (e: Throwable) {
                        // Rethrown so a newer ink change or cancel() can stop this job; only real
                        // failures are logged.
                        if (e is CancellationException) throw e
                        Log.w(TAG, "handwriting refresh failed: ${e::class.simpleName}")
                    }
                }
        }
    }

    /** Stops the catch-up and every pending debounced refresh. */
    fun cancel() {
        // Clearing the field lets the next catchUp call start a fresh loop right away, even if the
        // cancelled job has not finished yet.
        catchUp?.cancel()
        catchUp = null
        synchronized(debounced) {
            debounced.values.forEach { it.cancel() }
            debounced.clear()
        }
    }

    /**
     * Shared body of refresh and sweep. refresh passes a budget of Int.MAX_VALUE and no pruning;
     * sweep passes its own budget and prunes files that are no longer present.
     */
    private suspend fun pass(
        profileId: String,
        sources: () -> List<HandwritingIndexer.PageSource>,
        budget: Int,
        pruneFiles: Boolean,
    ): HandwritingIndexer.Summary = withContext(dispatcher) {
        // The lock makes a refresh wait for a running sweep, so two passes never write the same
        // store concurrently.
        mutex.withLock {
            // A null recognizer ends the pass before any source is read or the progress counter is
            // set.
            val base = recognizer({ pause() }) ?: return@withLock HandwritingIndexer.Summary()
            // Captured here so the stop check passed to update sees cancellation of this pass
            // rather than of the lambda's own context.
            val self = coroutineContext[Job]
            // The sources and the store are fetched inside the lock, so a waiting pass sees the
            // stamps written by the pass that ran before it.
            val pass = sources()
            val stamps = store(profileId)
            // Only pages that will actually be recognised are counted, so the total never exceeds
            // the budget; e.g. 40 stale pages with a budget of 24 gives a total of 24.
            val total = staleCount(pass, stamps, base.signature).coerceAtMost(budget)
            // Only this pass's wrapper touches the counter, and the mutex ensures that no other
            // pass is running at the same time.
            var done = 0
            // Progress stays null when nothing is stale, so no counter appears for an up-to-date
            // index.
            if (total > 0) progress = 0 to total
            // Advances the progress counter for every recognised page.
            val counting = object : HandwritingRecognizing by base {
                // Delegation forwards every other member to base unchanged; only recognize is
                // wrapped. For example, with a total of 24, the third recognised page sets
                // progress to 3 to 24.
                override suspend fun recognize(strokes: List<com.bradania.mendeley.handwriting.InkStroke>) =
                    base.recognize(strokes).also {
                        done += 1
                        progress = done to total
                    }
            }
            try {
                // The trailing lambda reports true once this pass's job is cancelled, which lets
                // update stop between pages.
                val summary = HandwritingIndexer.update(
                    sources = pass,
                    recognizer = counting,
                    index = stamps,
                    budget = budget,
                    pruneFiles = pruneFiles,
                ) { self?.isActive == false }
                // Observers are only notified when pages were recognised or removed, not after a
                // pass that changed nothing.
                if (summary.recognized > 0 || summary.removed > 0) generation += 1
                // The summary goes back to refresh or sweep, and through them to the callers that
                // count recognised pages.
                summary
            } finally {
                // Clear the counter also when the pass fails or is cancelled.
                progress = null
            }
        }
    }

    /** Number of [sources] whose stored stamp or signature no longer matches [system]. */
    private fun staleCount(
        sources: List<HandwritingIndexer.PageSource>,
        store: HandwritingIndexer.PageStore,
        system: String,
    ): Int = sources.groupBy { it.path }.entries.sumOf { (path, group) ->
        val stamps = try {
            // Read once per file path, because all pages of a file share one stamps map keyed by
            // page key.
            store.inkPageStamps(path)
        } catch (_: Throwable) {
            // An unreadable store entry counts every page of that file as stale rather than
            // failing the count.
            emptyMap()
        }
        // A page with no stored entry, a changed stamp or a different recognizer signature is
        // stale.
        group.count { source ->
            stamps[source.key]?.let { it.stamp != source.stamp || it.signature != system } ?: true
        }
    }
}
