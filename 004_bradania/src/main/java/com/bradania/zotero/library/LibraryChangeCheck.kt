package com.bradania.zotero.library

import com.bradania.zotero.zotero.ZoteroClient
import java.util.concurrent.CancellationException

/**
 * Decides whether a cheap change-check is worth running against the library.
 *
 * "Is anything to sync?" cannot be answered by "does the catalogue have a version
 * yet"; it has to ask Zotero what moved. A check runs only when the last check
 * (or the last sync start noted via [noteSyncStarted]) is older than
 * [intervalMillis]; otherwise it answers [Outcome.TooSoon] without asking.
 *
 * No Android dependencies: the clock and the network ask arrive as inputs, so the
 * whole decision is testable on the JVM.
 */
class LibraryChangeCheck(
    private val intervalMillis: Long = INTERVAL_MILLIS,
) {
    /** When the last check (or a sync that stood in for one) was started. */
    private var lastCheckMillis: Long? = null

    /**
     * A real sync stands in for a check: a check fired shortly after it would pay
     * for the same answer again.
     */
    fun noteSyncStarted(nowMillis: Long) {
        // Overwrites any earlier stamp, so the next check waits a full interval from this sync
        // start.
        lastCheckMillis = nowMillis
    }

    /**
     * Run one check and say what to do next.
     *
     * [catalog] is asked at most once, and only when the library version moved and
     * the changes since the known version were read.
     *
     * [stillCurrent] is asked after every network await: if it says no, the state
     * the check was reasoning about may have changed while the answer was in
     * flight, and the check answers [Outcome.Unanswered].
     *
     * Any Exception from a network ask counts as "could not be answered". A
     * coroutine cancellation is the one exception to the catch-all and is
     * rethrown. Errors that are not Exceptions propagate untouched.
     */
    suspend fun run(
        knownVersion: Int?,
        catalog: () -> List<ZoteroClient.RemoteDocument>,
        nowMillis: Long,
        libraryVersion: suspend () -> Int?,
        changesSince: suspend (Int) -> CatalogChanges?,
        stillCurrent: () -> Boolean = { true },
    ): Outcome {
        // Measure signed: a clock that moved backwards does not suppress the check.
        val lastCheck = lastCheckMillis
        if (lastCheck != null) {
            val dt = nowMillis - lastCheck
            // Only a gap in [0, interval) suppresses the check. With the last check at 1 000 and
            // now at 20 000, the gap is 19 000, under 30 000, so TooSoon. A negative gap from a
            // clock that moved backwards falls outside the range and runs the check.
            if (dt in 0 until intervalMillis) return Outcome.TooSoon
        }
        // Stamped before the network ask, so a failed or stale check also holds off the next one
        // for a full interval.
        lastCheckMillis = nowMillis

        // The one cheap question. No answer means nothing could be learned.
        val current = answer { libraryVersion() } ?: return Outcome.Unanswered
        // Checked before comparing versions, so an answer about superseded state never yields Sync
        // or Unchanged.
        if (!stillCurrent()) return Outcome.Unanswered
        val known = knownVersion
            // Nothing has ever been synced — a sync must run.
            ?: return Outcome.Sync
        // The catalogue is as new as the library. Answered without a second request.
        if (current == known) return Outcome.Unchanged

        // Changes are read from the catalogue's known version, not from the current one just
        // fetched.
        val changes = answer { changesSince(known) } ?: return Outcome.Unanswered
        if (!stillCurrent()) return Outcome.Unanswered
        // Only a touched catalogue entry is a library change that calls for a sync.
        return if (changes.touchCatalog(catalog())) Outcome.Sync else Outcome.Current(current)
    }

    /**
     * T is non-null, so a null result here always means the ask threw, never a legitimate answer.
     */
    private suspend fun <T : Any> answer(ask: suspend () -> T?): T? =
        try {
            ask()
        } catch (cancelled: CancellationException) {
            // Must come before the Exception catch, because cancellation is itself an Exception
            // and would otherwise be swallowed as Unanswered.
            throw cancelled
        } catch (_: Exception) {
            null
        }

    /** What a check learned about the library. */
    sealed class Outcome {
        /** Not asked — the last check is still fresh. */
        object TooSoon : Outcome()

        /** Could not be answered. */
        object Unanswered : Outcome()

        /** The library version equals the known version. */
        object Unchanged : Outcome()

        /** The library moved, but no catalogue entry was touched. */
        data class Current(val version: Int) : Outcome()

        /** A catalogue entry moved, or nothing was synced yet: a sync should run. */
        object Sync : Outcome()
    }

    companion object {
        /** Thirty seconds. */
        const val INTERVAL_MILLIS = 30_000L
    }
}
