/*
 * Keeps the watched folder's tree URI and the scanner's memory of handled files in one private
 * SharedPreferences file. processedState hands WatchedFolderScan a snapshot of the
 * processed-content set, the legacy set and the stat cache. applyScan writes a scan's results back
 * afterwards, while markProcessed and noteRenamed record single files between scans. The stat
 * cache is stored as one JSON string keyed by name|size|lastModified, and the two sets are stored
 * as string sets.
 */
package com.bradania.zotero.sync

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import org.json.JSONObject

/** Persists the watched folder and its processed-file records in
 *  SharedPreferences. A processed file is recorded once imported/fetched and
 *  skipped in later scans. */
class WatchedFolderStore(context: Context) {
    private val prefs = context.getSharedPreferences("watched_folder", Context.MODE_PRIVATE)

    /**
     * Stored as its string form and parsed back on every read.
     */
    var treeUri: Uri?
        get() = prefs.getString(KEY_TREE_URI, null)?.let(Uri::parse)
        set(value) {
            prefs.edit().apply {
                // Clearing a null URI wipes every key in this file, including processed and stat
                // records, not just the URI.
                if (value == null) clear() else putString(KEY_TREE_URI, value.toString())
            }.apply()
        }

    fun processedState(): WatchedFolderScan.State = WatchedFolderScan.State(
        content = stringSet(KEY_PROCESSED_CONTENT),
        legacy = stringSet(KEY_LEGACY_IMPORTED),
        statCache = statCache(),
    )

    /** Applies a scan's bookkeeping in one write — mirrors the additions and
     *  migrations inside WatchedFolderScan.scan. */
    fun applyScan(outcome: WatchedFolderScan.Outcome) {
        // When a scan adds nothing, no write happens at all.
        if (outcome.statCacheAdditions.isEmpty()
            && outcome.migratedContentFingerprints.isEmpty()
            && outcome.retiredLegacyKeys.isEmpty()
        ) return
        // Read-modify-write on the current stored values, so records written since processedState
        // was taken are kept.
        val stats = statCache().toMutableMap().apply { putAll(outcome.statCacheAdditions) }
        // Stat additions replace any entry under the same key; the content set only grows here and
        // the legacy set only shrinks.
        val content = stringSet(KEY_PROCESSED_CONTENT).toHashSet()
            .apply { addAll(outcome.migratedContentFingerprints) }
        val legacy = stringSet(KEY_LEGACY_IMPORTED).toHashSet()
            .apply { removeAll(outcome.retiredLegacyKeys.toSet()) }
        // All three values go into one edit, applied asynchronously by SharedPreferences.apply.
        prefs.edit()
            .putString(KEY_STAT_CACHE, JSONObject(stats).toString())
            .putStringSet(KEY_PROCESSED_CONTENT, content)
            .putStringSet(KEY_LEGACY_IMPORTED, legacy)
            .apply()
    }

    /** Records a processed file's content in the processed-content store.
     *  Stat-cache is written separately via [applyScan]. */
    fun markProcessed(fingerprint: String) {
        // Read-modify-write on a copy, because the set returned by getStringSet must not be
        // modified in place.
        val updated = stringSet(KEY_PROCESSED_CONTENT).toHashSet().apply { add(fingerprint) }
        prefs.edit().putStringSet(KEY_PROCESSED_CONTENT, updated).apply()
    }

    /** Drops the stat-cache entries recorded under a renamed file's old name
     *  and marks its content as processed. */
    fun noteRenamed(oldName: String, fingerprint: String) {
        // Example: oldName report.pdf removes report.pdf|1024|42 but keeps report.pdf.bak|1024|42,
        // because the pipe is part of the prefix.
        val prefix = "$oldName|"
        // Key shape is name|size|lastModified, so matching the prefix "oldName|" removes every
        // size and time recorded under that name.
        val pruned = statCache().filterKeys { !it.startsWith(prefix) }
        prefs.edit().putString(KEY_STAT_CACHE, JSONObject(pruned).toString()).apply()
        // This is a second, separate write after the stat-cache write.
        markProcessed(fingerprint)
    }

    /**
     * A copy of the stored set, or an empty set when the key is missing.
     */
    private fun stringSet(key: String): Set<String> =
        prefs.getStringSet(key, null)?.toSet() ?: emptySet()

    private fun statCache(): Map<String, String> {
        val raw = prefs.getString(KEY_STAT_CACHE, null) ?: return emptyMap()
        // Unparseable stored JSON is treated as an empty cache, which only costs re-hashing.
        val json = runCatching { JSONObject(raw) }.getOrNull() ?: return emptyMap()
        // Values are read with optString, so each one comes back as a string.
        return json.keys().asSequence().associateWith { json.optString(it) }
    }

    private companion object {
        const val KEY_TREE_URI = "treeUri"
        /**
         * The legacy set keeps the older key name, so records from earlier versions are still
         * read.
         */
        const val KEY_LEGACY_IMPORTED = "imported"
        /**
         * Changing any of these key strings would leave the records stored under the old name
         * unread.
         */
        const val KEY_PROCESSED_CONTENT = "bradania.watchFolder.processedContent"
        const val KEY_STAT_CACHE = "bradania.watchFolder.statCache"
    }
}
