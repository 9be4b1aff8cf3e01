package com.bradania.desktop.similar

import android.util.Log

import com.bradania.desktop.crosspaper.CrossPaperIndex
import com.bradania.desktop.platform.DesktopPlatform
import com.bradania.desktop.reader.BackgroundWork
import com.bradania.desktop.workspace.OpenPaper
import com.bradania.mendeley.billing.BillingStore
import com.bradania.mendeley.mendeley.AccountStore
import com.bradania.mendeley.similar.EmbedderChoice
import com.bradania.mendeley.similar.MultilingualOffer
import com.bradania.mendeley.similar.PassageEmbedder

import java.io.File
import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import com.bradania.desktop.workspace.WorkspaceSession

/**
 * The cross-library side of similarity: index papers into a passage store we
 * own, then answer a query with the passages closest to it from every OTHER
 * open file.
 */
object SimilarPassages {

    /**
     * Log lines carry only exception class names, not messages, under this tag.
     */
    private const val TAG = "BradaniaSimilar"

    /** Default number of results. */
    const val LIMIT = 12

    // --- Embedder ------------------------------------------------------------

    @Volatile private var embedderTried = false
    @Volatile private var embedderValue: PassageEmbedder? = null

    /** Test seam: replaces the on-device embedder when set. */
    @Volatile var embedderOverride: (() -> PassageEmbedder?)? = null

    /** Test seam: replaces the multilingual offer shown in the panel. */
    @Volatile internal var multilingualOverride: MultilingualOffer? = null

    /**
     * The on-device embedding model, or null if it could not be loaded.
     */
    fun embedder(): PassageEmbedder? {
        // The override is consulted on every call and bypasses the cached model entirely, so tests
        // can switch it at any time.
        embedderOverride?.let { return it() }
        // Double-checked lazy load: the flag is read outside the lock, and set only after
        // embedderValue is written, so a thread that sees it true also sees the value. A failed
        // load is remembered as null and never retried in this process.
        if (!embedderTried) {
            synchronized(this) {
                if (!embedderTried) {
                    embedderValue = OnnxEmbedder.create()
                    embedderTried = true
                    if (embedderValue == null) {
                        Log.w(TAG, "embedding model unavailable on this PC")
                    }
                }
            }
        }
        return embedderValue
    }

    /**
     * The model passages are embedded with when indexing into the profile store,
     * chosen by [EmbedderChoice.forIndexing] from the multilingual and the bundled model.
     */
    fun indexingEmbedder(): PassageEmbedder? {
        // The override replaces both the bundled and the multilingual choice, so a test indexes
        // and searches with one model.
        embedderOverride?.let { return it() }
        return EmbedderChoice.forIndexing(MultilingualEmbedding.embedder(), embedder())
    }

    /**
     * The model that can answer a search against [store], chosen by [EmbedderChoice]
     * from the bundled and the multilingual model according to how the store's
     * passages are embedded.
     */
    fun searchModel(
        store: PassageStore,
        bundled: PassageEmbedder?,
        multilingual: PassageEmbedder?,
    ): PassageEmbedder? = EmbedderChoice.forSearch(
        bundled = bundled,
        multilingual = multilingual,
        bundledModelId = "all-MiniLM-L6-v2/quint8/1",
    ) { id -> store.counts(id).let { it.embedded to it.passages } }

    /**
     * The multilingual offer for the panel; null when auto-indexing is off,
     * unless overridden.
     */
    internal fun multilingualForPanel(): MultilingualOffer? {
        multilingualOverride?.let { return it }
        // The offer's store is read lazily through indexer(), so it follows whichever account is
        // active when the panel asks.
        return if (autoIndex) MultilingualEmbedding.forPanel { indexer().store } else null
    }

    // --- Store + indexer -----------------------------------------------------

    /**
     * One indexer per account, created lazily.
     */
    private val indexers = HashMap<String, PassageIndexer>()

    /** Test seam: pin a pre-built indexer instead of one built for the profile. */
    @Volatile var indexerOverride: PassageIndexer? = null

    /**
     * The profile is resolved per call, so after an account switch the next call returns or builds
     * that account's own indexer and store.
     */
    fun indexer(profileId: String = AccountStore.activeIdOrAnonymous): PassageIndexer {
        indexerOverride?.let { return it }
        // The map is not thread-safe, so lookup and creation share one lock; two callers for the
        // same profile get the same indexer and never two stores on one file.
        synchronized(indexers) {
            return indexers.getOrPut(profileId) {
                val context = DesktopPlatform.context
                PassageIndexer(
                    PassageStore(PassageStore.fileFor(context, profileId)),
                    { CrossPaperIndex(context, profileId).papers().map { it.openPaper } },
                    ::indexingEmbedder,
                    ::readPaper,
                )
            }
        }
    }

    /** Drop an account's cached indexer. */
    fun forget(profileId: String) {
        // Only the cached instance is dropped; the store file stays, and the next indexer() for
        // this profile builds a fresh indexer over it.
        synchronized(indexers) { indexers.remove(profileId) }
    }

    // --- Reading papers --------------------------------------------------------

    /**
     * Test seam: stands in for "open in the workspace". Production leaves it null
     * and reads the real workspace.
     */
    @Volatile var papersOverride: (suspend () -> List<OpenPaper>)? = null

    /** Reads [paper]'s passages on the background-work context. */
    suspend fun readPaper(paper: OpenPaper): List<PassageStore.Passage> =
        withContext(BackgroundWork.context) { com.bradania.desktop.similar.readPaper(paper) }

    sealed class Outcome {
        /** The on-device model is not present on this machine. */
        object ModelUnavailable : Outcome()

        /**
         * Nothing embedded yet, so there is nothing to compare the query against.
         */
        object NothingIndexed : Outcome()
        /**
         * Found may hold an empty list, which is distinct from NothingIndexed: the store has
         * passages but none from the other open papers matched.
         */
        data class Found(val results: List<Result>) : Outcome()
    }

    /** One passage in the result list, carrying where it came from. */
    data class Result(
        val paper: OpenPaper,
        val blockId: String,
        val sectionPath: List<String>,
        val page: Int,
        val text: String,
        val score: Float,
    ) {
        /** Unique across the whole tab set -- two papers' blocks can share a blockId. */
        val id: String get() = "${paper.file.path}:$blockId"
    }

    /**
     * Searches with the current account's indexer and the model that can answer
     * against its store.
     */
    suspend fun find(text: String, excluding: File?): Outcome {
        val indexer = indexer()
        // Choosing the search model may load the bundled model and reads store counts, so it runs
        // on the IO dispatcher rather than the caller's.
        val embedder = withContext(Dispatchers.IO) {
            searchModel(indexer.store, embedder(), MultilingualEmbedding.embedder())
        }
        return find(text, excluding, indexer, embedder)
    }

    /**
     * Searches [indexer]'s store with [embedder] for the passages closest to [text]
     * among [papers], leaving out [excluding].
     */
    suspend fun find(
        text: String,
        excluding: File?,
        indexer: PassageIndexer,
        embedder: PassageEmbedder?,
        papers: suspend () -> List<OpenPaper> = papersOverride ?: {
            // The papers open in the workspace.
            withContext(Dispatchers.IO) { allOpenPapers() }
        },
        limit: Int = LIMIT,
    ): Outcome = withContext(Dispatchers.IO) {
        findOutcome(embedder, indexer, text, excluding, limit, papers)
    }

    // --- Indexing the library --------------------------------------------------

    /**
     * Whether this run indexes the whole library on its own. The default.
     *
     * Set `-Drectoly.similar.autoIndex=false` to turn it off.
     */
    private val autoIndex: Boolean
        get() = System.getProperty("bradania.similar.autoIndex") != "false"

    /**
     * Defaults for keepIndexing: 20 s before the first pass, 3 s between passes with work left, 10
     * min when caught up, and 1 min between lock rechecks.
     */
    private const val START_DELAY_MILLIS = 20_000L
    private const val BUSY_GAP_MILLIS = 3_000L
    private const val IDLE_GAP_MILLIS = 600_000L
    private const val LOCKED_RECHECK_MILLIS = 60_000L

    /**
     * Catch the profile store up to the library, for as long as the coroutine runs.
     *
     * After each pass it waits the busy gap if there is more to do, else the idle
     * gap. While locked it only waits and rechecks.
     */
    suspend fun keepIndexing(
        indexer: PassageIndexer = indexer(),
        unlocked: () -> Boolean = { BillingStore.entitlements.isUnlocked() },
        startDelayMillis: Long = START_DELAY_MILLIS,
        busyGapMillis: Long = BUSY_GAP_MILLIS,
        idleGapMillis: Long = IDLE_GAP_MILLIS,
        lockedRecheckMillis: Long = LOCKED_RECHECK_MILLIS,
        enabled: Boolean = autoIndex,
    ) {
        // Disabled means the function returns at once and no pass ever runs in this process.
        if (!enabled) return
        // Let the app settle before the first pass.
        delay(startDelayMillis)
        while (true) {
            // The lock is checked before every pass, so losing the entitlement stops indexing
            // within one pass plus one recheck interval without ending the coroutine.
            if (!unlocked()) {
                delay(lockedRecheckMillis)
                continue
            }
            // Exceptions are caught per pass so one bad paper or read does not end the loop; the
            // next pass retries after the gap.
            val pass = try {
                indexer.runPass(PassageIndexer.Budget.BACKGROUND)
            } catch (cause: CancellationException) {
                // Cancellation is the loop's only stop signal, so it must get through.
                throw cause
            } catch (e: Exception) {
                // A failed pass is logged and retried after the idle gap.
                Log.w(TAG, "index pass failed: ${e::class.simpleName}")
                null
            }
            // A failed pass leaves pass null, so it waits the idle gap; only a pass that reports
            // more to do is followed by the short busy gap.
            delay(
                if (pass?.moreToDo == true) busyGapMillis
                else idleGapMillis
            )
        }
    }

}
