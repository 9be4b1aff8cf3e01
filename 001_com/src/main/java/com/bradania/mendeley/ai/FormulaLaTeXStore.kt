package com.bradania.mendeley.ai

import android.content.Context
import com.bradania.mendeley.mendeley.AccountStore
import com.bradania.mendeley.observability.DiagnosticLog
import org.json.JSONObject
import java.io.File
import java.security.MessageDigest
import java.time.Instant
import java.time.temporal.ChronoUnit

/**
 * Per-paper memory of formula LaTeX that has already been read.
 *
 * One JSON file per paper, named by the SHA-256 of the paper key, in the formula-latex
 * directory under the active account's directory.
 *
 * Storage is best-effort: any failure degrades to a session-only cache, never to a surfaced
 * error.
 */
class FormulaLaTeXStore(private val directory: () -> File) {

    /** One remembered reading: the LaTeX, the model that produced it, and when. */
    data class Entry(val latex: String, val model: String, val madeAtMillis: Long)

    private val lock = Any()
    private val memory = HashMap<String, Map<String, Entry>>()

    fun latex(paper: String, formulaId: String): String? =
        entry(paper, formulaId)?.latex

    fun entry(paper: String, formulaId: String): Entry? {
        if (paper.isEmpty() || formulaId.isEmpty()) return null
        return entries(paper)[formulaId]
    }

    fun entries(paper: String): Map<String, Entry> {
        if (paper.isEmpty()) return emptyMap()
        // Every read goes through the lock because the memory map is a plain HashMap shared with
        // writers.
        synchronized(lock) { return loaded(file(paper)) }
    }

    /**
     * Record a formula's LaTeX. When [current] is given, every remembered formula of the paper
     * whose ID is not in it (other than [formulaId] itself) is dropped in the same write.
     */
    fun keep(entry: Entry, paper: String, formulaId: String, current: Set<String>? = null) {
        if (paper.isEmpty() || formulaId.isEmpty()) return
        synchronized(lock) {
            val file = file(paper)
            val fresh = loaded(file)
            // The formula being written is added to the kept set so a caller's stale current set
            // cannot drop it before it is re-added; an empty set drops every other formula.
            val merged = if (current != null) (fresh.filterKeys { it in (current + formulaId) }) else fresh
            write(merged + (formulaId to entry), file)
        }
    }

    /** Forget every remembered formula reading for [paper]. A missing entry is a no-op. */
    fun forget(paper: String) {
        if (paper.isEmpty()) return
        synchronized(lock) {
            val file = file(paper)
            // Memory is dropped before the delete, so a failed delete still reads as empty until
            // the next load finds the file again.
            memory.remove(file.path)
            file.delete()
        }
    }

    /**
     * Hashing gives a fixed-length, path-safe name whatever characters the paper key holds; the
     * directory is resolved on each call, so an account switch takes effect at once.
     */
    private fun file(paper: String): File = File(directory(), sha256(paper) + ".json")

    private fun loaded(file: File): Map<String, Entry> {
        // A cached empty map also counts as loaded, so a missing or unreadable file is read from
        // disk only once per path.
        memory[file.path]?.let { return it }
        val parsed = runCatching {
            if (file.isFile) decode(file.readText()) else null
        }.getOrNull()
        val result = parsed ?: emptyMap()
        memory[file.path] = result
        return result
    }

    private fun write(entries: Map<String, Entry>, file: File) {
        // Memory is updated before the disk write, so a failed write still serves the new entries
        // for the rest of the session.
        memory[file.path] = entries
        runCatching {
            file.parentFile?.mkdirs()
            val tmp = File(file.parentFile, file.name + ".tmp")
            tmp.writeText(encode(entries))
            // On some file systems rename fails when the target exists, so the old file is deleted
            // and the rename retried once; a second failure lands in onFailure.
            if (!tmp.renameTo(file)) { file.delete(); check(tmp.renameTo(file)) { "rename" } }
        }.onFailure { error ->
            DiagnosticLog.record(
                "formula-latex",
                "kept in memory only · ${error.javaClass.simpleName}",
            )
        }
    }

    companion object {
        const val SCHEMA_VERSION = 1

        @Volatile private var shared: FormulaLaTeXStore? = null

        /** The single shared store, rooted at the active account's formula-latex directory. */
        fun forAccounts(context: Context): FormulaLaTeXStore =
            shared ?: synchronized(this) {
                shared ?: run {
                    val app = context.applicationContext ?: context
                    FormulaLaTeXStore {
                        File(AccountStore.accountDir(app, AccountStore.activeIdOrAnonymous), "formula-latex")
                    }.also { shared = it }
                }
            }

        fun sha256(text: String): String =
            MessageDigest.getInstance("SHA-256")
                .digest(text.toByteArray(Charsets.UTF_8))
                .joinToString("") { "%02x".format(it) }

        fun encode(entries: Map<String, Entry>): String {
            val all = JSONObject()
            // Sorted IDs keep the file text stable for identical contents.
            entries.toSortedMap().forEach { (id, entry) ->
                all.put(
                    id,
                    JSONObject()
                        .put("latex", entry.latex)
                        .put("madeAt", Instant.ofEpochMilli(entry.madeAtMillis).truncatedTo(ChronoUnit.SECONDS).toString())
                        .put("model", entry.model),
                )
            }
            return JSONObject().put("entries", all).put("schemaVersion", SCHEMA_VERSION).toString()
        }

        /** Decode a store file; unreadable, unversioned, or other-version text gives null. */
        fun decode(text: String): Map<String, Entry>? {
            val root = runCatching { JSONObject(text) }.getOrNull() ?: return null
            // A file of any other version reads as empty and is overwritten in the current format
            // on the next keep.
            if (root.optInt("schemaVersion", -1) != SCHEMA_VERSION) return null
            val all = root.optJSONObject("entries") ?: return emptyMap()
            val out = LinkedHashMap<String, Entry>()
            val keys = all.keys()
            while (keys.hasNext()) {
                val id = keys.next() as String
                val value = all.optJSONObject(id) ?: continue
                val latex = value.optString("latex")
                // An entry without LaTeX is skipped, since it has nothing to serve.
                if (latex.isEmpty()) continue
                // A missing or malformed time falls back to zero rather than dropping the entry.
                val madeAt = runCatching { Instant.parse(value.optString("madeAt")).toEpochMilli() }.getOrDefault(0L)
                out[id] = Entry(latex = latex, model = value.optString("model"), madeAtMillis = madeAt)
            }
            return out
        }
    }
}
