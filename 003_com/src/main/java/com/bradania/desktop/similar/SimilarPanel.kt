package com.bradania.desktop.similar

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.bradania.desktop.reader.ReaderTarget
import com.bradania.mendeley.observability.Analytics
import com.bradania.mendeley.similar.MultilingualOffer
import com.bradania.mendeley.similar.measure
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * The "Similar passages" dialog's model: what was asked, and where the
 * asking stands. The composable only draws this.
 *
 * [find] and [indexer] default to the real implementations and can be
 * substituted, so the panel can be driven without a model on disk.
 */
internal class SimilarPanel(
    val query: SimilarQuery,
    private val from: File,
    private val scope: CoroutineScope,
    private val find: suspend (String, File) -> SimilarPassages.Outcome =
        { text, file -> SimilarPassages.find(text, excluding = file) },
    private val indexer: () -> PassageIndexer = { SimilarPassages.indexer() },
    private val source: Analytics.RelatedSource = Analytics.RelatedSource.SELECTION,
    internal val multilingual: MultilingualOffer? = SimilarPassages.multilingualForPanel(),
) {
    // Starts as Loading so the dialog shows progress before the first load() runs.
    var status by mutableStateOf<Status>(Status.Loading)
        private set

    /** A pass is running — distinct from "loading": there may be nothing to search yet. */
    var indexing by mutableStateOf(false)
        private set

    var offer by mutableStateOf(false)
        internal set

    // The pair of numbers from the last decided measurement; null when there is none.
    var rebuilding by mutableStateOf<Pair<Int, Int>?>(null)
        private set

    var fetching by mutableStateOf(false)
        internal set

    private var job: Job? = null

    sealed class Status {
        object Loading : Status()
        object ModelUnavailable : Status()
        object NothingIndexed : Status()
        object Failed : Status()
        data class Ready(val results: List<SimilarPassages.Result>) : Status()
    }

    /** The reader page a result names. */
    fun targetOf(result: SimilarPassages.Result): ReaderTarget =
        ReaderTarget(
            result.page,
            query.mode,
            null,
            result.blockId,
            null,
            result.text,
        )

    /**
     * Searches, cancelling whatever search is still running; any failure
     * other than cancellation settles as [Status.Failed].
     */
    fun load(): Job {
        // Only one search runs at a time; a stale search must not overwrite the status of the
        // newer one.
        job?.cancel()
        status = Status.Loading
        return scope.launch {
            // Measured before the search, so the offer is current when the results land.
            measureMultilingual()
            status = try {
                when (val outcome = find(query.text, from)) {
                    SimilarPassages.Outcome.ModelUnavailable -> Status.ModelUnavailable
                    SimilarPassages.Outcome.NothingIndexed -> Status.NothingIndexed
                    is SimilarPassages.Outcome.Found -> Status.Ready(outcome.results)
                }
            } catch (e: CancellationException) {
                // Rethrown so a cancelled search, such as one superseded by a later load(), ends
                // the coroutine instead of settling as Failed and being reported.
                throw e
            } catch (e: Exception) {
                Status.Failed
            }
            // Reached only when the search settles; a cancelled search throws first, so it is
            // never counted.
            report(status)
        }.also { job = it }
    }

    /** Counts a settled outcome; unavailability is counted once per process. */
    private fun report(settled: Status) =
        when (settled) {
            is Status.Ready -> {
                Analytics.relatedSearched(settled.results.size, true, source)
            }
            Status.ModelUnavailable -> unavailable(Analytics.RelatedUnavailable.MODEL_MISSING)
            Status.NothingIndexed -> unavailable(Analytics.RelatedUnavailable.INDEX_EMPTY)
            Status.Failed -> unavailable(Analytics.RelatedUnavailable.MODEL_FAILED)
            // Unreachable in practice, because report() only receives the value just assigned from
            // the try, which is never Loading.
            Status.Loading -> Unit
        }

    /**
     * Runs an index pass without a budget, then searches again.
     * Returns null while a pass is already running.
     */
    fun indexNow(): Job? {
        if (indexing) return null
        indexing = true
        return scope.launch {
            try {
                indexer().runPass(PassageIndexer.Budget.NOW)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // A failed pass is not surfaced here; the search below reads
                // whatever did land.
            } finally {
                // Cleared in finally so a failed or cancelled pass still lets indexNow() start
                // another; otherwise it would return null for the rest of the panel's life.
                indexing = false
            }
            // Whatever did land is searchable now.
            load().join()
        }
    }

    /** Set on a decided measurement; a null keeps the last offer on screen. */
    private suspend fun measureMultilingual() {
        // Without a multilingual offer there is nothing to measure, and offer and rebuilding keep
        // their defaults.
        val offer = multilingual ?: return
        offer.measure()?.let {
            this.offer = it.offer
            rebuilding = it.rebuilding
        }
    }

    fun fetchModel(): Job? {
        val offer = multilingual ?: return null
        // Guards against a second download while one is running; the flag is set here and cleared
        // elsewhere.
        if (fetching) return null
        fetching = true
        return scope.launch { this@SimilarPanel.fetchModel(offer) }
    }

    private companion object {
        /** Per process: only the first unavailability is reported. */
        @Volatile
        var unavailableNoted = false

        fun unavailable(reason: Analytics.RelatedUnavailable) {
            // The check and the set are separate steps, so two threads arriving together could
            // both report; @Volatile only makes the flag visible across threads.
            if (unavailableNoted) return
            unavailableNoted = true
            Analytics.relatedUnavailable(reason)
        }
    }
}
