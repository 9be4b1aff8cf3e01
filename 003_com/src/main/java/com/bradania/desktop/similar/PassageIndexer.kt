package com.bradania.desktop.similar

import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.bradania.desktop.workspace.OpenPaper
import com.bradania.mendeley.similar.PassageEmbedder
import java.util.concurrent.CancellationException
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Keeps [PassageStore] in step with the papers on disk.
 *
 * Two steps per [pass]:
 *
 *  1. Paper text is extracted first. Re-extraction is gated on
 *     [PassageExtractor.stamp]: only papers whose stored stamp differs are
 *     read again.
 *  2. Vectors are computed in [EMBED_BATCH]-sized calls, so a pass is
 *     bounded and cancellable between batches.
 *
 * [embedder] is consulted once per pass; when its model id [supersedes]
 * others and nothing is left pending for it, the store drops the vectors it
 * replaces.
 */
class PassageIndexer(
    val store: PassageStore,
    private val papers: suspend () -> List<OpenPaper>,
    private val embedder: () -> PassageEmbedder?,
    private val read: suspend (OpenPaper) -> List<PassageStore.Passage>,
    /**
     * Wait run before each paper and each batch. Injectable so a pass can
     * run without waiting.
     */
    private val pause: suspend () -> Unit = { delay(10) },
    private val dispatcher: CoroutineDispatcher = indexDispatcher,
    private val supersedes: (String) -> Boolean = { it == "qwen3-embedding-0.6b-q8_0" },
) {
    /** How much one pass may do. */
    data class Budget(val papers: Int, val paragraphs: Int) {
        companion object {
            val NOW = Budget(papers = 20, paragraphs = 300)

            val BACKGROUND = Budget(papers = 6, paragraphs = 400)
        }
    }

    data class Summary(
        val papersRead: Int,
        val embedded: Int,
        /** Stale papers this pass did not reach. */
        val papersLeft: Int,
        val paragraphsLeft: Int,
    ) {
        val moreToDo: Boolean get() = papersLeft > 0 || paragraphsLeft > 0
    }

    /** Embedding progress of the running pass. */
    data class Progress(val embedded: Int, val total: Int)

    var progress: Progress? by mutableStateOf(null)
        private set

    /**
     * Bumped after each paper handled and each batch of vectors stored.
     */
    var revision: Int by mutableStateOf(0)
        private set

    // Only one pass runs at a time.
    private val lock = Mutex()

    /**
     * Runs at most one pass at a time, on [dispatcher]. Cancelling the
     * coroutine stops it at the next paper or batch boundary.
     */
    suspend fun runPass(budget: Budget): Summary = lock.withLock {
        // Switching to the single-thread dispatcher inside the lock keeps passes serial even when
        // callers run on different dispatchers, because a second caller suspends on the mutex and
        // never reaches the index thread.
        withContext(dispatcher) { pass(budget) }
    }

    private suspend fun pass(budget: Budget): Summary {
        val papers = papers()
        val present = papers.associateBy { it.file.absolutePath }
        val known = store.stamps()

        // Papers no longer present leave the store.
        store.removePapers(known.keys - present.keys)

        // A path missing from the store has a null stamp and is never equal to a real stamp, so
        // new papers count as stale here.
        val stale = present.values.filter { known[it.file.absolutePath] != PassageExtractor.stamp(it.file) }

        var papersRead = 0
        for (paper in stale.take(budget.papers)) {
            coroutineContextActive()
            pause()
            // The stamp is taken before reading. If the file changes while it is being read, the
            // stored stamp is older than the file, so the next pass sees the paper as stale again.
            val stamp = PassageExtractor.stamp(paper.file)
            val path = paper.file.absolutePath
            try {
                val passages = read(paper)
                store.replacePaper(path, stamp, passages)
            } catch (e: CancellationException) {
                // Cancellation must escape the pass. Without this rethrow the generic handler
                // below would mark the paper failed and the loop would go on after the job was
                // cancelled.
                throw e
            } catch (e: Exception) {
                // The file is marked failed, the pass goes on. Only the
                // exception class is logged: a path or message may be private.
                Log.w(TAG, "paper not read: ${e::class.simpleName}")
                // The stamp is stored with the failure, so the paper is skipped until its file
                // changes.
                store.markFailed(path, stamp)
            }
            papersRead++
            revision++
        }

        val embedder = embedder()
        var embedded = 0
        if (embedder != null) {
            val total = store.counts(embedder.modelId)
                .let { it.passages - it.embedded }
                .coerceAtMost(budget.paragraphs)
            try {
                while (embedded < budget.paragraphs) {
                    coroutineContextActive()
                    pause()
                    // The request never exceeds the remaining budget. With 300 paragraphs left
                    // that is 18 full batches of 16 and then one batch of 12.
                    val batch = store.pending(embedder.modelId, minOf(EMBED_BATCH, budget.paragraphs - embedded))
                    if (batch.isEmpty()) break
                    progress = Progress(embedded, total)
                    val vectors = embedder.embed(batch.map(PassageStore.Pending::text))
                    // Vectors are paired to rows by position, so embed must return one vector per
                    // text and keep the input order.
                    store.storeVectors(embedder.modelId, batch.zip(vectors) { passage, v -> passage.rowId to v })
                    embedded += batch.size
                    revision++
                }
            } finally {
                // The progress value is cleared even when embedding throws or is cancelled, so the
                // UI never shows a pass that has stopped.
                progress = null
            }

            // A superseding model with nothing left pending lets the store
            // drop the vectors it replaces.
            if (supersedes(embedder.modelId) && store.pending(embedder.modelId, 1).isEmpty()) {
                store.deleteVectors(embedder.modelId)
            }
        }

        // Without an embedder there is nothing to embed, so no paragraphs are reported as left.
        val left = embedder?.let { store.counts(it.modelId).let { c -> c.passages - c.embedded } } ?: 0
        return Summary(
            papersRead = papersRead,
            embedded = embedded,
            papersLeft = (stale.size - papersRead).coerceAtLeast(0),
            paragraphsLeft = left,
        )
    }

    private suspend fun coroutineContextActive() = currentCoroutineContext().ensureActive()

    companion object {
        private const val TAG = "BradaniaSimilar"
        const val EMBED_BATCH = 16

        // A daemon thread does not keep the JVM alive, and minimum priority keeps indexing behind
        // foreground work.
        val indexDispatcher = Executors.newSingleThreadExecutor { runnable ->
            Thread(runnable, "similar-passages-index").apply {
                isDaemon = true
                priority = Thread.MIN_PRIORITY
            }
        }.asCoroutineDispatcher()
    }
}
