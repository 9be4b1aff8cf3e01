/*
 * Keeps a per-key JSON ledger for remote jobs. For each key it records when the key was last
 * checked and when the next check is due. It also records which item keys failed for each language
 * under a model/pipeline stamp. load reads the whole document into memory, the synchronized
 * methods change that shared object, and nothing reaches disk until save is called. A failed set
 * belongs to one stamp: under any other stamp it reads as empty, and noteFailed then overwrites
 * that language's entry.
 */
package com.bradania.desktop.plugin

import android.util.Log
import com.bradania.zotero.util.AtomicFiles
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

class RemoteJobsLedger private constructor(private val file: File, private val root: JSONObject) {
    private fun row(key: String): JSONObject? = root.optJSONObject(key)

    /**
     * A missing row, a missing field or a stored zero all read as null.
     */
    @Synchronized fun checkedAt(key: String): Long? = row(key)?.optLong("checkedAt", 0L)?.takeIf { it > 0 }

    @Synchronized fun nextAt(key: String): Long? = row(key)?.optLong("nextAt", 0L)?.takeIf { it > 0 }

    @Synchronized fun checked(key: String, now: Long, backoffHours: Long) {
        val jobs = row(key) ?: JSONObject().also { root.put(key, it) }
        // The backoff is turned from hours into milliseconds; for example, now=1,000 with
        // backoffHours=2 gives nextAt 7,201,000.
        jobs.put("checkedAt", now).put("nextAt", now + backoffHours * 3_600_000L)
    }

    @Synchronized fun failed(key: String, language: String, stamp: String): Set<String> {
        val entry = row(key)?.optJSONObject("failed")?.optJSONObject(language) ?: return emptySet()
        if (entry.optString("stamp") != stamp) return emptySet()
        val keys = entry.optJSONArray("keys") ?: return emptySet()
        return buildSet { for (i in 0 until keys.length()) add(keys.getString(i)) }
    }

    @Synchronized fun noteFailed(key: String, language: String, stamp: String, keys: Set<String>) {
        if (keys.isEmpty()) return
        // Set plus keeps insertion order and drops duplicates, so earlier keys come first;
        // takeLast then keeps the newest 2,000.
        val list = (failed(key, language, stamp) + keys).toList().takeLast(MAX_FAILED_KEYS)
        val jobs = row(key) ?: JSONObject().also { root.put(key, it) }
        val byLanguage = jobs.optJSONObject("failed") ?: JSONObject().also { jobs.put("failed", it) }
        byLanguage.put(language, JSONObject().put("stamp", stamp).put("keys", JSONArray(list)))
    }

    @Synchronized fun save() {
        try {
            file.parentFile?.mkdirs()
            // Any failure, including writeText returning false, is only logged, and the in-memory
            // ledger stays as it was.
            check(AtomicFiles.writeText(file, root.toString())) { "not moved into place" }
        } catch (error: Throwable) {
            Log.w(TAG, "ledger not saved: ${error.message}")
        }
    }

    companion object {
        private const val TAG = "BradaniaTranslate"
        const val MAX_FAILED_KEYS = 2_000

        /**
         * A missing or unparsable file starts an empty ledger.
         */
        fun load(file: File): RemoteJobsLedger = RemoteJobsLedger(file, runCatching { JSONObject(file.readText()) }.getOrDefault(JSONObject()))

        fun stamp(model: String, pipeline: Int): String = "$model|$pipeline"
    }
}
