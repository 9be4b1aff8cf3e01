package com.bradania.mendeley.library

import com.bradania.mendeley.mendeley.MendeleyClient

/**
 * Reads, folder by folder, which documents each folder contains, and prunes folders that are
 * no longer in the server's listing.
 */
object CatalogMembershipWalk {

    data class Tuning(
        /** Concurrent folder fetches. */
        val concurrency: Int = 4,
        val checkpointEvery: Int = 10,
        val checkpointIntervalMs: Long = 5_000,
        val retryDelayMs: Long = 2_000,
        val consecutiveFailureLimit: Int = 5,
        val rateLimitPauseMs: Long = 30_000,
        val rateLimitCooldownMs: Long = 600_000,

        /** Delay before an unattended retry, indexed by the number of offline stops in a row. */
        val offlineRetryBackoffMs: List<Long> = listOf(30_000L, 120_000L, 600_000L)
    )

    /** Why the walk stopped early. */
    sealed class Stop {
        object Offline : Stop()
        object RateLimited : Stop()
        data class Auth(val error: Throwable) : Stop()
        object SignedOut : Stop()
        object Cancelled : Stop()
    }

    data class Report(
        val stop: Stop? = null,
        val failedFolderIds: List<String> = emptyList(),
        val reachedServer: Boolean = false,
        /** Whether the walk ended because it met a rate limit. */
        val endedRateLimited: Boolean = false
    )

    /** One folder's outcome. */
    sealed class Outcome {
        data class Fetched(val documentIds: Set<String>) : Outcome()
        object Gone : Outcome()
        object Failed : Outcome()
    }

    /**
     * The walk checks isCurrent to decide whether to carry on; onOutcome receives one outcome per
     * folder.
     */
    class Hooks(
        /** Whether the walk is still wanted. */
        val isCurrent: () -> Boolean,

        /** A fetch is about to start. Optional. */
        val willFetch: (String) -> Unit = {},

        /** The outcome for a folder. */
        val onOutcome: (String, Outcome) -> Unit,
        val checkpoint: () -> List<String> = { emptyList() }
    )

    /** Fetch the membership of every folder in [folderIds]. */
    suspend fun run(
        folderIds: List<String>,
        tuning: Tuning,
        fetch: suspend (String) -> Set<String>,
        hooks: Hooks,
        now: () -> Long = System::currentTimeMillis
    ): Report = WalkRunner(tuning, fetch, hooks, now).run(folderIds)

    /**
     * How long to wait before retrying unattended after [stop], or `null` for no automatic retry.
     * Only an offline stop is retried, with the delay picked from [Tuning.offlineRetryBackoffMs]
     * by how many offline stops came in a row.
     */
    fun automaticRetryDelayMs(stop: Stop?, offlineStopsInARow: Int, tuning: Tuning): Long? {
        if (stop !is Stop.Offline) return null
        // The count is one-based: a first offline stop picks index 0 (30 s with the defaults). A
        // count of zero or one past the end of the list gives null, so retries stop.
        return tuning.offlineRetryBackoffMs.getOrNull(offlineStopsInARow - 1)
    }

    /**
     * Remove the [candidates] that are absent from [fresh] from [folders], together with their
     * descendants that are absent from [fresh] as well. A kept folder whose parent was removed
     * takes its parent from [fresh] if that one survives, or none.
     *
     * Returns the kept folders and the ids that were removed.
     */
    fun pruneGoneFolders(
        folders: List<MendeleyClient.RemoteFolder>,
        candidates: Set<String>,
        fresh: List<MendeleyClient.RemoteFolder>
    ): Pair<List<MendeleyClient.RemoteFolder>, Set<String>> {
        val freshById = fresh.associateBy { it.id }
        // Only candidates are checked against the server listing; folders not in candidates are
        // never dropped unless they descend from a dropped folder.
        val dropped = candidates.filter { !freshById.containsKey(it) }.toMutableSet()
        // Returns the input list itself when nothing is dropped, so callers see no change.
        if (dropped.isEmpty()) return folders to emptySet()

        // Cascade until no further descendant of a dropped folder is found.
        var grew = true
        // Repeats until a pass adds nothing, so deep chains are caught whatever the list order;
        // each pass is linear in the folder count.
        while (grew) {
            grew = false
            for (folder in folders) {
                if (folder.id in dropped) continue
                val parent = folder.parentId ?: continue
                // A descendant that still appears in the server listing is kept, even though its
                // local parent is dropped.
                if (parent in dropped && !freshById.containsKey(folder.id)) {
                    dropped.add(folder.id)
                    grew = true
                }
            }
        }

        val kept = folders.mapNotNull { folder ->
            when {
                folder.id in dropped -> null
                folder.parentId?.let { it in dropped } == true -> {
                    // The parent comes from the server's copy of this folder, and only if that
                    // parent was not dropped; otherwise the folder becomes top-level.
                    val freshParent = freshById[folder.id]?.parentId?.takeIf { it !in dropped }
                    folder.copy(parentId = freshParent)
                }
                else -> folder
            }
        }
        return kept to dropped
    }
}
