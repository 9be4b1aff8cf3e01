/*
 * Records how far a walk that fetches each remote folder's memberships has got, so an interrupted
 * walk can resume instead of starting over. pendingFolderIds lists the folders still to fetch, and
 * isWithinResumeWindow decides whether the saved state is recent enough to reuse. toJson and
 * fromJson persist the state in a form that round-trips, and legacy builds a starting state from
 * memberships that were stored before this record existed.
 */
package com.bradania.zotero.library

import com.bradania.zotero.zotero.ZoteroClient
import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

/**
 * The saved state of a partially-completed per-folder membership walk.
 */
data class MembershipProgress(
    val walkStartedAtIso: String,
    val fetchedFolderIds: Set<String>,
    val carriedFolderIds: Set<String> = emptySet(),
    val locallyFiledIdsByFolder: Map<String, Set<String>> = emptyMap(),
    val isInitialCatalog: Boolean,
    val automaticAttempts: Int = 0,
) {
    /** The ids of the given folders that this walk has not fetched yet. */
    fun pendingFolderIds(folders: List<ZoteroClient.RemoteFolder>): List<String> =
        folders.map { it.id }.filter { it !in fetchedFolderIds }

    /**
     * Example: a walk started 30 minutes before nowMillis is inside the one-hour window, and one
     * started 61 minutes before is not. A start time later than nowMillis gives a negative
     * difference, which also counts as inside.
     */
    fun isWithinResumeWindow(nowMillis: Long): Boolean {
        // An unparsable timestamp falls back to the epoch, so the walk counts as too old and
        // restarts rather than resuming.
        val started = runCatching { Instant.parse(walkStartedAtIso).toEpochMilli() }.getOrDefault(0L)
        return nowMillis - started <= RESUME_WINDOW_MS
    }

    /**
     * Ids are sorted so the same state always serializes to the same JSON; folders with no locally
     * filed ids are dropped.
     */
    internal fun toJson(): JSONObject {
        val locally = JSONObject()
        locallyFiledIdsByFolder.forEach { (folderId, docs) ->
            if (docs.isNotEmpty()) locally.put(folderId, JSONArray(docs.sorted()))
        }
        // These keys are exactly the ones fromJson reads back, so renaming one needs the same
        // change there.
        return JSONObject()
            .put("walkStartedAt", walkStartedAtIso)
            .put("fetchedFolderIds", JSONArray(fetchedFolderIds.sorted()))
            .put("carriedFolderIds", JSONArray(carriedFolderIds.sorted()))
            .put("locallyFiledIdsByFolder", locally)
            .put("isInitialCatalog", isInitialCatalog)
            .put("automaticAttempts", automaticAttempts)
    }

    companion object {
        /** How recent a partial walk must be to resume rather than restart. */
        const val RESUME_WINDOW_MS = 60L * 60L * 1000L
        const val AUTOMATIC_ATTEMPT_LIMIT = 3

        /**
         * This parses to epoch millis 0, so progress stamped with it is always older than
         * RESUME_WINDOW_MS against a current clock.
         */
        private const val DISTANT_PAST = "1970-01-01T00:00:00Z"

        /**
         * Seed from a legacy (pre-progress) store, or null to start fresh. When every folder
         * already has memberships there is nothing to resume; otherwise the folders that do
         * have memberships count as fetched.
         */
        fun legacy(folders: List<ZoteroClient.RemoteFolder>, memberships: Map<String, Set<String>>): MembershipProgress? {
            // Every folder already has memberships, so there is nothing left to fetch; this also
            // covers an empty folder list.
            if (folders.all { it.id in memberships }) return null
            // The epoch start puts the seed outside the resume window, so it is resumed only when
            // that check is bypassed.
            return MembershipProgress(DISTANT_PAST, folders.map { it.id }.filter { it in memberships }.toSet(), isInitialCatalog = false)
        }

        /**
         * Reads the object that toJson writes. Every field is optional and takes a default when
         * absent.
         */
        internal fun fromJson(o: JSONObject): MembershipProgress {
            // A missing or empty timestamp becomes the epoch, matching the parse fallback above.
            val walkStartedAt = o.optString("walkStartedAt").ifEmpty { DISTANT_PAST }
            // optJSONArray gives null for an absent or non-array key, and toStringSet turns that
            // null into an empty set.
            val fetched = o.optJSONArray("fetchedFolderIds").toStringSet()
            val carried = o.optJSONArray("carriedFolderIds").toStringSet()
            val obj = o.optJSONObject("locallyFiledIdsByFolder")
            // Empty sets are filtered out, mirroring toJson, so a round trip gives the same map.
            val moves = if (obj == null) emptyMap() else obj.keys().asSequence()
                .associateWith { key -> obj.optJSONArray(key).toStringSet() }
                .filterValues { it.isNotEmpty() }
            // Absent flags default to false and 0, so a record written without them reads as a
            // non-initial walk with no automatic attempts.
            val isInitialCatalog = o.optBoolean("isInitialCatalog", false)
            val automaticAttempts = o.optInt("automaticAttempts", 0)
            return MembershipProgress(walkStartedAt, fetched, carried, moves, isInitialCatalog, automaticAttempts)
        }

        /**
         * A missing array reads as an empty set, and duplicate ids collapse.
         */
        private fun JSONArray?.toStringSet(): Set<String> =
            this?.let { arr -> (0 until arr.length()).map { arr.getString(it) }.toSet() } ?: emptySet()
    }
}
