package com.bradania.desktop.plugin

import android.util.Log
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

/**
 * Durable bookkeeping for the remote jobs, kept in one file. Two jobs:
 *   - the backoff clock: per update key, when the last check ran and when the next one is due.
 *   - the failed-key ledger: keys that already failed per target language.
 * Failed entries are stamped with the producing model + pipeline: when either changes, the
 * stored set no longer matches and is ignored. Only keys are stored.
 */
class RemoteJobsLedger private constructor(
    private val file: File,
    private val root: JSONObject,
) {
    private fun row(key: String): JSONObject? = root.optJSONObject(key)

    /**
     * A stored zero or missing field reads as null, so callers see "never checked".
     */
    @Synchronized fun checkedAt(key: String): Long? = row(key)?.optLong("checkedAt", 0L)?.takeIf { it > 0 }
    @Synchronized fun nextAt(key: String): Long? = row(key)?.optLong("nextAt", 0L)?.takeIf { it > 0 }

    @Synchronized
    fun checked(key: String, now: Long, backoffHours: Long) {
        val r = row(key) ?: JSONObject().also { root.put(key, it) }
        // Example: now 1 000 and backoffHours 2 give nextAt 7 201 000.
        r.put("checkedAt", now).put("nextAt", now + backoffHours * 3_600_000L)
    }

    @Synchronized
    fun failed(key: String, language: String, stamp: String): Set<String> {
        val entry = row(key)?.optJSONObject("failed")?.optJSONObject(language) ?: return emptySet()
        // A stamp mismatch hides the old set; the next noteFailed overwrites it instead of
        // merging.
        if (entry.optString("stamp") != stamp) return emptySet()
        val arr = entry.optJSONArray("keys") ?: return emptySet()
        return (0 until arr.length()).mapTo(LinkedHashSet()) { arr.getString(it) }
    }

    @Synchronized
    fun noteFailed(key: String, language: String, stamp: String, keys: Set<String>) {
        // Nothing is written for an empty set, leaving any stored entry untouched.
        if (keys.isEmpty()) return
        // Old keys come first in the set, so takeLast drops the oldest once the union exceeds
        // 2000.
        val kept = (failed(key, language, stamp) + keys).toList().takeLast(MAX_FAILED_KEYS)
        val r = row(key) ?: JSONObject().also { root.put(key, it) }
        val byLang = r.optJSONObject("failed") ?: JSONObject().also { r.put("failed", it) }
        byLang.put(language, JSONObject()
            .put("stamp", stamp)
            .put("keys", JSONArray(kept)))
    }

    @Synchronized
    fun save() {
        try {
            file.parentFile?.mkdirs()
            val tmp = File(file.parentFile, file.name + ".tmp")
            tmp.writeText(root.toString())
            // Rename can fail when the target exists on some platforms, so the old file is removed
            // and the rename retried.
            if (!tmp.renameTo(file)) { file.delete(); tmp.renameTo(file) }
        } catch (t: Throwable) {
            Log.w(TAG, "ledger not saved: ${t.message}")
        }
    }

    companion object {
        private const val TAG = "BradaniaTranslate"
        /** Per (key, language) cap on remembered failed keys; the newest are kept. */
        const val MAX_FAILED_KEYS = 2000

        fun load(file: File): RemoteJobsLedger {
            // A missing or corrupt file starts an empty ledger rather than failing the load.
            val root = try { JSONObject(file.readText()) } catch (t: Throwable) { JSONObject() }
            return RemoteJobsLedger(file, root)
        }

        /**
         * Example: model "m" and pipeline 3 give "m|3".
         */
        fun stamp(model: String, pipeline: Int): String = "$model|$pipeline"
    }
}
