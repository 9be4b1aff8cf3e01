package com.bradania.mendeley.library

import com.bradania.mendeley.library.CatalogMembershipWalk.Outcome
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel

/**
 * The fan-out engine behind [CatalogMembershipWalk]: it fetches the folders
 * with at most [limit] requests in flight, applies the failure policy to each
 * result on one coroutine, and makes one one-at-a-time retry pass over the
 * folders that failed.
 *
 *  - **Gone folders complete,** reported through `hooks.onOutcome` as
 *    [Outcome.Gone] instead of counting as failures.
 *  - **On a stop, nothing stays in flight:** running fetches are cancelled
 *    before a pass returns.
 */
internal class WalkRunner(
    private val tuning: CatalogMembershipWalk.Tuning,
    val fetch: suspend (folderId: String) -> Set<String>,
    private val hooks: CatalogMembershipWalk.Hooks,
    private val now: () -> Long,
) {
    // State - fields, not passed through: the pass runs inside one
    // coroutineScope and exactly one coroutine mutates all of it.
    private var limit: Int = maxOf(1, tuning.concurrency)
    private var stop: CatalogMembershipWalk.Stop? = null
    private var consecutiveFailures = 0
    private var serverFailuresInARow = 0
    private var reachedServer = false
    private var rateLimitOutstanding = false

    /** Null = seeding open; otherwise the time seeding may resume. */
    private var resumeSeedingAt: Long? = null
    private var resultsSinceCheckpoint = 0
    private var lastCheckpointAt: Long
    private val authRetried = mutableSetOf<String>()
    private val staleRetried = mutableSetOf<String>()

    init {
        // Baseline for the interval test, so the first time-based checkpoint counts from
        // construction.
        lastCheckpointAt = now()
    }

    /** Walk [folderIds], then retry the failures once, one at a time. */
    suspend fun run(folderIds: List<String>): CatalogMembershipWalk.Report {
        var failed = pass(folderIds)
        // One retry pass over just the failures, after the optional
        // retry delay, unless the run was cancelled or superseded meanwhile.
        if (stop == null && failed.isNotEmpty()) {
            if (tuning.retryDelayMs > 0) delay(tuning.retryDelayMs)
            // Re-checked after the delay, since cancellation or a newer run may have arrived while
            // sleeping.
            if (!currentCoroutineContext().isActive || !hooks.isCurrent()) {
                stop = CatalogMembershipWalk.Stop.Cancelled
            } else {
                // The retry pass runs strictly one fetch at a time, whatever the tuning.
                limit = 1
                failed = pass(failed)
            }
        }
        return CatalogMembershipWalk.Report(stop, failed, reachedServer, rateLimitOutstanding)
    }

    /**
     * One walk of [ids] at the current [limit]. Returns the ids that failed.
     * Workers only fetch + report; all policy runs here, on this one
     * coroutine.
     */
    private suspend fun pass(ids: List<String>): List<String> {
        val queue = ArrayDeque(ids)
        val failed = ArrayList<String>()
        coroutineScope {
            // Unbounded, so a worker's send never suspends while this loop is waiting out a pause
            // or applying policy instead of receiving.
            val landed = Channel<Landed>(Channel.UNLIMITED)
            val inFlight = LinkedHashMap<String, Job>()

            loop@ while (true) {
                if (stop != null) {
                    // --- Drain: leave nothing in flight ---
                    inFlight.values.forEach { it.cancel() }
                    inFlight.clear()
                    return@coroutineScope landed.close()
                }
                val at = resumeSeedingAt
                if (at != null) {
                    val wait = at - now()
                    when {
                        wait <= 0L -> resumeSeedingAt = null
                        // Only an idle pass sleeps. With fetches still running, the loop skips
                        // seeding, parks on receive, and re-checks the pause after each landing.
                        inFlight.isEmpty() -> {
                            // Idle and paused: wait it out.
                            delay(wait)
                            resumeSeedingAt = null
                            // The run may have been cancelled or superseded
                            // while waiting.
                            if (!isActive || !hooks.isCurrent()) {
                                stop = CatalogMembershipWalk.Stop.Cancelled
                            }
                        }
                        else -> Unit // in-flight above us: park below
                    }
                }
                while (stop == null && resumeSeedingAt == null && inFlight.size < limit && queue.isNotEmpty()) {
                    val id = queue.removeFirst()
                    // Reported before the fetch is launched.
                    hooks.willFetch(id)
                    inFlight[id] = launch {
                        val result: Result<Set<String>> = try {
                            Result.success(fetch(id))
                        } catch (e: CancellationException) {
                            // Rethrown so a cancelled worker leaves the scope without reporting;
                            // only ordinary exceptions become failed results for the policy below.
                            throw e
                        } catch (e: Exception) {
                            Result.failure(e)
                        }
                        landed.send(Landed(id, result))
                    }
                }
                // Policy set a stop while seeding was possible; go back to the top to cancel
                // everything in flight.
                if (stop != null) continue@loop // drain
                if (inFlight.isEmpty()) break@loop
                // Park until a fetch lands.
                val hit = landed.receive()
                // Removed before the policy runs, so the slot frees up for seeding and the
                // work-remains test below sees the true in-flight count.
                inFlight.remove(hit.id)
                // A result that lands after cancellation or supersession is dropped unapplied; the
                // drain then cancels the rest.
                if (!isActive || !hooks.isCurrent()) {
                    // Cancelled, or the hooks are no longer current.
                    stop = CatalogMembershipWalk.Stop.Cancelled
                    continue@loop
                }
                hit.result.fold(
                    onSuccess = { documentIds ->
                        consecutiveFailures = 0
                        serverFailuresInARow = 0
                        reachedServer = true
                        rateLimitOutstanding = false
                        hooks.onOutcome(hit.id, Outcome.Fetched(documentIds))
                        resultsSinceCheckpoint++
                    },
                    onFailure = { error ->
                        handleFailure(hit.id, error, queue, failed)
                    },
                )
                if (stop == null) {
                    // Checkpoint only while work remains after this result.
                    val workRemains = inFlight.isNotEmpty() || queue.isNotEmpty()
                    // With checkpointEvery = 20, the 20th result triggers a checkpoint. Sooner,
                    // any nonzero count triggers one once checkpointIntervalMs has passed since
                    // the last checkpoint.
                    val due = resultsSinceCheckpoint >= tuning.checkpointEvery ||
                        (resultsSinceCheckpoint > 0 &&
                            now() - lastCheckpointAt >= tuning.checkpointIntervalMs)
                    // A result that finishes the pass skips the checkpoint, so the last one of a
                    // pass is left to the caller.
                    if (due && workRemains) {
                        hooks.checkpoint().forEach { staleId ->
                            // Each stale id is re-queued at most once per run.
                            if (staleRetried.add(staleId)) queue.addLast(staleId)
                        }
                        resultsSinceCheckpoint = 0
                        lastCheckpointAt = now()
                    }
                }
            }
            landed.close()
        }
        return failed
    }

    // --- Policy ---
    /** Does what the classification demands for [id]. */
    private fun handleFailure(
        id: String,
        error: Throwable,
        queue: ArrayDeque<String>,
        failed: MutableList<String>,
    ) {
        when (CatalogFolderFailure.classify(error)) {
            CatalogFolderFailure.CANCELLED ->
                stop = CatalogMembershipWalk.Stop.Cancelled
            CatalogFolderFailure.OFFLINE -> {
                // No network: stop at once, without counting toward the
                // consecutive-failure limit.
                stop = CatalogMembershipWalk.Stop.Offline
            }
            CatalogFolderFailure.SIGNED_OUT ->
                stop = CatalogMembershipWalk.Stop.SignedOut
            CatalogFolderFailure.GONE -> {
                // The folder no longer exists: the id completes as gone
                // instead of failing.
                consecutiveFailures = 0
                serverFailuresInARow = 0
                reachedServer = true
                rateLimitOutstanding = false
                hooks.onOutcome(id, Outcome.Gone)
                resultsSinceCheckpoint++
            }
            CatalogFolderFailure.AUTH -> {
                reachedServer = true
                // One retry, at the front of the queue; a second auth
                // failure for the same id stops the run.
                if (authRetried.add(id)) queue.addFirst(id) else
                    stop = CatalogMembershipWalk.Stop.Auth(error)
            }
            CatalogFolderFailure.RATE_LIMITED -> {
                consecutiveFailures++
                serverFailuresInARow++
                reachedServer = true
                rateLimitOutstanding = true
                // The drop to 1 lasts for the rest of the run; nothing raises the limit again.
                limit = 1
                // Seeding pauses from now. With now = 1000 and rateLimitPauseMs = 5000, no new
                // fetch starts before 6000, though running ones still land.
                resumeSeedingAt = now() + tuning.rateLimitPauseMs
                failed += id
                hooks.onOutcome(id, Outcome.Failed)
            }
            CatalogFolderFailure.TRANSIENT, CatalogFolderFailure.INTERRUPTED -> {
                consecutiveFailures++
                if (CatalogFolderFailure.isServerAnswer(error)) {
                    serverFailuresInARow++
                    reachedServer = true
                }
                failed += id
                hooks.onOutcome(id, Outcome.Failed)
            }
        }
        // Too many consecutive failures stop the run: as rate-limited if any
        // of them was a server answer, otherwise as offline.
        if (stop == null && consecutiveFailures >= tuning.consecutiveFailureLimit) {
            // serverFailuresInARow resets only on success or gone, so one server answer anywhere
            // in the streak makes the stop rate-limited.
            stop = if (serverFailuresInARow > 0) CatalogMembershipWalk.Stop.RateLimited
            else CatalogMembershipWalk.Stop.Offline
        }
    }

    private class Landed(
        val id: String,
        val result: Result<Set<String>>,
    )

}
