package com.bradania.zotero.annotations

import com.bradania.zotero.zotero.ZoteroApiException
import com.bradania.zotero.zotero.ZoteroAuthException
import com.bradania.zotero.zotero.ZoteroForbiddenException
import com.bradania.zotero.zotero.ZoteroNotFoundException
import com.bradania.zotero.zotero.ZoteroRateLimitedException
import com.bradania.zotero.zotero.ZoteroServiceUnavailableException
import kotlinx.coroutines.delay
import java.util.concurrent.CancellationException

/**
 * One-time, library-wide backfill that pages through the annotations of each
 * scope and repairs their sort indexes against their parent attachment's page
 * heights.
 *
 * The sweep is resumable: each scope's listing cursor and finished flag live in
 * [State], so a stopped run picks up where it left off. Once a run completes,
 * [State.doneVersion] is set and later runs return [Outcome.ALREADY_DONE].
 *
 * Fault policy: rate limits and 5xx are retried once after the server's advice,
 * a 403 stops only the current scope, 404 and other 4xx are skipped, and
 * anything else (including auth failures) stops the sweep.
 */
class SortIndexSweep(
    private val userId: String,
    private val library: Library,
    private val state: State,
    private val appVersion: Int,
    private val pageLimit: Int = PAGE_LIMIT,
    private val batchSize: Int = WRITES_PER_BATCH,
    private val pageCap: Int = PAGE_CAP,
    private val pause: suspend (Double) -> Unit = { seconds -> delay((seconds * 1000).toLong()) },
) {
    /** One listing job: the user's own library (null) or one group. */
    data class Scope(val groupId: String? = null) {
        /**
         * The user's library uses the empty key; group ids are assumed never to be empty.
         */
        val key: String get() = groupId ?: ""
    }

    /**
     * A listed item plus the attachment it belongs to and, in a group library,
     * the user id of its creator.
     */
    data class Listed(
        val item: SortIndexRepair.Item,
        val parentItem: String?,
        val createdByUserId: String? = null,
    )

    /** One listing page and the listing's total, when known. */
    data class Page(val items: List<Listed>, val total: Int?)

    /** The whole Zotero surface the sweep needs. */
    interface Library {
        /** Lists one page of annotations starting at [start]. */
        suspend fun page(scope: Scope, start: Int, limit: Int): Page

        /** The page heights of one attachment. */
        suspend fun heights(scope: Scope, attachmentKey: String?): ZoteroSortIndex.PageHeights

        /** A writer for repairs in [scope]. */
        fun writer(scope: Scope): SortIndexRepair.Writer

        /** Releases any underlying client. */
        fun close() = Unit
    }

    /**
     * `signal` tells the caller to show a notice: always on completion, and on
     * the first early stop only.
     */
    data class Result(val outcome: Outcome, val fixed: Int, val signal: Boolean)

    enum class Outcome { COMPLETED, STOPPED_EARLY, ALREADY_DONE }

    interface State {
        /** Non-null once any run completed a sweep, regardless of the version that wrote it. */
        fun doneVersion(): Int?

        /** Marks the sweep done for [version]. Never called on a stop. */
        fun markDone(version: Int)

        /** The resume cursor for one scope job; 0 for a fresh one. */
        fun start(scopeKey: String): Int

        /** True once this scope's job recorded completion -- resume skips it outright. */
        fun isFinished(scopeKey: String): Boolean

        /** Persists the next listing start (and finished) for one scope job. */
        fun record(scopeKey: String, nextStart: Int, finished: Boolean)

        /** Total number of items fixed so far. */
        fun fixed(): Int

        /** Adds [count] repaired items toward [fixed]. */
        fun addFixed(count: Int)

        /** Whether an early stop was already reported. */
        fun stopReported(): Boolean

        /** Persists that an early stop was reported. */
        fun markStopReported()
    }

    suspend fun run(scopes: List<Scope>): Result {
        // Any recorded done version short-circuits, even one written by an older app version.
        if (state.doneVersion() != null) return Result(Outcome.ALREADY_DONE, state.fixed(), signal = false)
        var completed = true
        try {
            for (scope in scopes) {
                if (state.isFinished(scope.key)) continue
                val scopeFinished = sweep(scope)
                if (!scopeFinished) {
                    completed = false
                    // Later scopes are left for the next run rather than attempted after a stop.
                    break
                }
            }
        } finally {
            // The client is released even when a stop or cancellation escapes the loop.
            library.close()
        }
        if (!completed) {
            // Signal the early stop only the first time it happens.
            val signal = !state.stopReported()
            if (signal) state.markStopReported()
            return Result(Outcome.STOPPED_EARLY, state.fixed(), signal)
        }
        // Done is only marked when every scope finished, including ones skipped by a 403.
        state.markDone(appVersion)
        return Result(Outcome.COMPLETED, state.fixed(), signal = true)
    }

    /** Sweeps one scope from its cursor. Returns false only when a stop cut it short. */
    private suspend fun sweep(scope: Scope): Boolean {
        var start = state.start(scope.key)
        var pages = 0
        var retried = false
        while (true) {
            val page = try {
                retrying { library.page(scope, start, pageLimit) }
            } catch (stop: Stop) {
                // A 403 (scope-only stop) records the scope as finished so resume moves on to the
                // next scope; any other stop keeps it unfinished at the same cursor.
                state.record(scope.key, start, finished = stop.scopeOnly)
                return stop.scopeOnly
            }
            if (page.items.isEmpty()) {
                // An empty page means the listing is exhausted.
                state.record(scope.key, start, finished = true)
                return true
            }
            try {
                repairPage(scope, page.items)
            } catch (wait: Retry) {
                // A second consecutive retryable fault on the same page stops the sweep; the
                // cursor stays at this page so a later run repeats it.
                if (retried) {
                    state.record(scope.key, start, finished = false)
                    return false
                }
                retried = true
                pause(wait.seconds)
                // The page is listed again from the same start after the pause, so batches already
                // written in it are repaired again.
                continue
            } catch (stop: Stop) {
                state.record(scope.key, start, finished = stop.scopeOnly)
                return stop.scopeOnly
            }
            // A page that got through resets the retry allowance, so each page gets its own single
            // retry.
            retried = false
            start += page.items.size
            // The page is done: advance the cursor, finishing once past the total.
            val finished = page.total != null && start >= page.total
            state.record(scope.key, start, finished)
            if (finished) return true
            // Reaching the cap marks the scope finished even if items remain, so it also bounds
            // how far a resumed run lists.
            if (++pages >= pageCap) {
                // Page cap reached: treat the scope as finished.
                state.record(scope.key, start, finished = true)
                return true
            }
            pause(PAUSE_BETWEEN_PAGES_SECONDS)
        }
    }

    /** Repairs the eligible items of one listed page, grouped by parent attachment, in batches. */
    private suspend fun repairPage(scope: Scope, items: List<Listed>) {
        val eligible = items.filter { ours(scope, it) }
        if (eligible.isEmpty()) return
        for ((attachmentKey, pageItems) in eligible.groupBy { it.parentItem }) {
            val heights = try {
                library.heights(scope, attachmentKey)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                when (fault(e)) {
                    Fault.SKIP -> continue
                    Fault.RETRY -> throw Retry(retryAfter(e))
                    else -> throw stopFor(e)
                }
            }
            var failure: Throwable? = null
            val repair = SortIndexRepair(heights, library.writer(scope), limit = batchSize) { error ->
                // Errors that are not skippable are kept and rethrown after the batch.
                val upstream = fault(error) != Fault.SKIP
                if (upstream) failure = error
                upstream
            }
            var firstBatch = true
            for (batch in pageItems.map { it.item }.chunked(batchSize)) {
                if (!firstBatch) pause(PAUSE_BETWEEN_BATCHES_SECONDS)
                firstBatch = false
                // Cleared per batch so a failure from an earlier batch is not rethrown again.
                failure = null
                val written = repair.run(batch) { _, _ -> }
                // Writes that landed before a failure still count toward the total.
                state.addFixed(written)
                val error = failure ?: continue
                // A retryable write fault goes up to sweep, which re-lists the whole page; other
                // non-skippable faults become a stop.
                if (fault(error) == Fault.RETRY) throw Retry(retryAfter(error))
                throw stopFor(error)
            }
        }
    }

    /** In a group, only items created by this user are repaired. */
    private fun ours(scope: Scope, listed: Listed): Boolean = when (scope.groupId) {
        // The personal library has no creator filter; in a group an item with a null creator is
        // never repaired.
        null -> true
        else -> listed.createdByUserId == userId
    }

    /** Runs [block] with one retry on transient faults after the server's suggested delay. */
    private suspend fun <T> retrying(block: suspend () -> T): T {
        try {
            return block()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // A non-transient fault on the first try becomes a stop at once, with no retry.
            if (fault(e) != Fault.RETRY) throw stopFor(e)
            pause(retryAfter(e))
        }
        return try {
            block()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Any failure of the second try, transient or not, becomes a stop.
            throw stopFor(e)
        }
    }

    // Used as control flow between retrying, repairPage and sweep; never leaves the class.
    private class Stop(val scopeOnly: Boolean) : Exception()

    private class Retry(val seconds: Double) : Exception()

    // Only a 403 yields a scope-only stop; everything else stops the whole sweep.
    private fun stopFor(error: Throwable): Stop = Stop(fault(error) == Fault.SCOPE)

    private fun fault(error: Throwable): Fault = when (error) {
        is ZoteroRateLimitedException,
        is ZoteroServiceUnavailableException,
        -> Fault.RETRY
        is ZoteroForbiddenException -> Fault.SCOPE
        is ZoteroAuthException -> Fault.STOP
        is ZoteroNotFoundException -> Fault.SKIP
        // Other client errors concern only this request.
        is ZoteroApiException -> if (error.code in 400..499) Fault.SKIP else Fault.STOP
        // anything else
        else -> Fault.STOP
    }

    /** The server's advice, clamped. */
    private fun retryAfter(error: Throwable): Double {
        val asked = when (error) {
            is ZoteroRateLimitedException -> error.retryAfterSeconds
            is ZoteroServiceUnavailableException -> error.retryAfterSeconds
            else -> null
        }
        // Clamped to 5–60 seconds: a missing or smaller value waits 5 seconds, a server asking 120
        // waits 60.
        return (asked ?: DEFAULT_BACKOFF_SECONDS).coerceIn(DEFAULT_BACKOFF_SECONDS, MAX_BACKOFF_SECONDS)
    }

    private enum class Fault {
        /** Ignore this failure and go on. */
        SKIP,

        /** Wait and try once more. */
        RETRY,

        /** Give up on the current scope only. */
        SCOPE,

        /** Stop the whole sweep, keeping the cursor. */
        STOP,
    }

    companion object {
        const val PAGE_LIMIT = 100
        const val WRITES_PER_BATCH = 10
        /** Upper bound on pages listed per scope. */
        const val PAGE_CAP = 10_000
        const val PAUSE_BETWEEN_PAGES_SECONDS = 1.0
        const val PAUSE_BETWEEN_BATCHES_SECONDS = 2.0
        const val DEFAULT_BACKOFF_SECONDS = 5.0
        const val MAX_BACKOFF_SECONDS = 60.0
    }
}
