package com.bradania.zotero.library

import com.bradania.zotero.zotero.ZoteroClient

import java.util.concurrent.CancellationException

/**
 * Decides what a resume means for the library, asking for the library version
 * first and for the change feed only once the version has moved.
 *
 * **Interface:** [run] inspects one moment; [noteSyncStarted] tells it a
 * library fetch is already underway.
 */
class LibraryChangeCheck(private val intervalMillis: Long = INTERVAL_MILLIS) {
    /** When this check last ran or a sync was noted, on the caller's clock. */
    private var lastCheckMillis: Long? = null

    /**
     * Note that a library fetch is underway, so a [run] within the interval
     * answers [Outcome.TooSoon].
     */
    fun noteSyncStarted(nowMillis: Long) {
        lastCheckMillis = nowMillis
    }

    /**
     * Inspect the moment and answer in one step:
     *  1. at most once per interval; otherwise [Outcome.TooSoon].
     *  2. version: no known version means [Outcome.Sync], an equal one
     *     [Outcome.Unchanged].
     *  3. feed: only once the version moved, the changes since the known
     *     version decide between [Outcome.Sync] and [Outcome.Current].
     *
     * Any failure, or [stillCurrent] turning false, is [Outcome.Unanswered].
     */
    suspend fun run(
        knownVersion: Int?,
        catalog: () -> List<ZoteroClient.RemoteDocument>,
        nowMillis: Long,
        libraryVersion: suspend () -> Int?,
        changesSince: suspend (Int) -> CatalogChanges?,
        stillCurrent: () -> Boolean = { true },
    ): Outcome {
        lastCheckMillis?.let { last ->
            if (nowMillis - last in 0 until intervalMillis) return Outcome.TooSoon
        }
        // Stamped before the network calls, so a failed or cancelled check still holds off the
        // next one for a full interval.
        lastCheckMillis = nowMillis
        val current = answer { libraryVersion() } ?: return Outcome.Unanswered
        if (!stillCurrent()) return Outcome.Unanswered // the caller's context changed while waiting
        // Asked for the version even without a known one so an unreachable server yields
        // Unanswered rather than Sync.
        val known = knownVersion ?: return Outcome.Sync
        if (current == known) return Outcome.Unchanged
        // Feed is read from the known version, not the current one, so every change in between is
        // considered.
        val changes = answer { changesSince(known) } ?: return Outcome.Unanswered
        if (!stillCurrent()) return Outcome.Unanswered
        return if (changes.touchCatalog(catalog())) Outcome.Sync else Outcome.Current(current)
    }

    /** Null on any failure except cancellation, which propagates. */
    private suspend fun <T> answer(ask: suspend () -> T?): T? =
        try {
            ask()
        } catch (cancelled: CancellationException) {
            // Rethrown so coroutine cancellation is not mistaken for an unanswered request.
            throw cancelled
        } catch (failed: Exception) {
            null
        }

    /**
     * Callers may treat Unanswered and Unchanged differently: only Unchanged asserts the library
     * matched.
     */
    sealed class Outcome {
        /** The library version matches the known one. */
        object Unchanged : Outcome()

        /** The library needs a full sync: no known version, or the changes touch the catalog. */
        object Sync : Outcome()

        /** The library changed, but not the catalog; carries the new version. */
        data class Current(val version: Int) : Outcome()

        /**
         * The answer never arrived, so nothing about the library is known.
         * Distinct from [Unchanged], which is a positive answer.
         */
        object Unanswered : Outcome()

        /** The interval has not elapsed. */
        object TooSoon : Outcome()
    }

    companion object {
        /** Default minimal time between two checks. */
        const val INTERVAL_MILLIS = 30_000L
    }
}
