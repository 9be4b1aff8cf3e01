package com.bradania.zotero.translation

import com.bradania.zotero.util.AtomicFiles
import org.json.JSONObject
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import com.bradania.mendeley.translation.TranslationShareAdoption

/**
 * Versioned on-disk cache of translations, one JSON file per content SHA-1, model id and target
 * language inside [directory]:
 *
 *   <contentSha1>.<modelID>.<targetLanguage>.json
 *
 * The envelope pins the schema, estimator, normalizer and pipeline versions, the content identity,
 * the model id and the target language. Any mismatch invalidates the ENTIRE file.
 *
 * The AST version is stored but only decides whether refusal records are kept on load.
 *
 * Writes happen on one background writer and replace the whole file through [AtomicFiles].
 */
class ParagraphTranslationStore(private val directory: () -> File) {

    data class Key(
        val contentSha1: String,
        val modelId: String,
        val language: String,
    ) {
        val fileName: String get() = "$contentSha1.$modelId.$language.json"
    }

    /**
     * One document's translations. [entries] are the model's outputs keyed by passage id;
     * [glossary] is absent when none was saved.
     *
     * **Refusal records**: [refused]/[refusedWith] are only loaded back when the file was saved
     * under the current AST version; otherwise they are dropped.
     *
     * **Final-outcome records**: [stops] is keyed like [refused] and is loaded regardless of the
     * file's [savedUnderAst].
     */
    data class Contents(
        val entries: Map<String, String>,
        val glossary: String? = null,
        val sources: Map<String, String> = emptyMap(),
        val origins: Map<String, TranslationShareAdoption.Origin> = emptyMap(),
        val stops: Map<String, String> = emptyMap(),
        val refused: Map<String, String> = emptyMap(),
        val refusedWith: Map<String, String> = emptyMap(),
        val savedUnderAst: Int = 39,
    ) {
        /**
         * Sources, origins, stops and refusedWith are ignored here; contents holding only those
         * still count as empty.
         */
        val isEmpty: Boolean get() = entries.isEmpty() && glossary == null && refused.isEmpty()

        companion object {
            val EMPTY = Contents(emptyMap())
        }
    }

    private fun fileFor(key: Key): File = File(directory(), key.fileName)

    /** Latest saved state for [key] -- the pending in-memory version beats the file, so a load
        during a not-yet-finished write does not return stale entries. A file that fails envelope
        validation is deleted and yields [Contents.EMPTY]. */
    fun load(key: Key): Contents {
        val file = fileFor(key)
        // Checked before the file so a save whose write has not yet run is visible immediately.
        synchronized(pending) { pending[file] }?.let { return it }
        if (!file.isFile) return Contents.EMPTY
        val decoded = runCatching { decode(JSONObject(file.readText(Charsets.UTF_8)), key) }
            .getOrNull()
        if (decoded == null) {
            // A file that is unreadable, not valid JSON, or fails any envelope check is removed,
            // so the next save starts from an empty state rather than merging with it.
            file.delete()
            return Contents.EMPTY
        }
        return decoded
    }

    /**
     * Persists [contents] off the calling thread. The in-memory pending map makes the call
     * immediately readable through [load]; the file catches up on the writer thread. A newer call
     * overwrites a pending not-yet-written older one, so only the latest state is written.
     * Callers should pass full snapshots, since the last write replaces the whole file.
     */
    fun save(key: Key, contents: Contents) {
        val file = fileFor(key)
        synchronized(pending) { pending[file] = contents }
        writer.execute {
            // Reads the map at run time, not the captured argument, so two quick saves both write
            // the newest snapshot; a task finding the entry already removed does nothing.
            val latest = synchronized(pending) { pending[file] } ?: return@execute
            // Write failures are ignored; the snapshot leaves the pending map either way.
            runCatching { write(file, key, latest) }
            // Identity check, not equality: if a newer save replaced the entry while this write
            // ran, that newer snapshot stays pending so load keeps returning it until its own task
            // writes it.
            synchronized(pending) { if (pending[file] === latest) pending.remove(file) }
        }
    }

    /**
     * Waits up to [timeoutMillis] for everything saved so far to be written.
     */
    @Throws(InterruptedException::class)
    fun flush(timeoutMillis: Long = 10_000L) {
        val done = CountDownLatch(1)
        // The writer is single-threaded, so this marker runs only after every task queued before
        // it. A timeout returns silently, and writes queued by other threads after this call are
        // not waited for.
        writer.execute { done.countDown() }
        done.await(timeoutMillis, TimeUnit.MILLISECONDS)
    }

    private fun write(file: File, key: Key, contents: Contents) {
        // A file with no parent directory is silently not written, and its pending entry is still
        // cleared.
        val parent = file.parentFile ?: return
        parent.mkdirs()
        val text = encode(key, contents).toString()
        AtomicFiles.writeText(file, text)
    }

    /**
     * Guarded by synchronizing on itself and keyed by File, so saves for one key share a slot.
     * Shared by load, save and the writer thread.
     */
    private val pending = HashMap<File, Contents>()

    companion object {
        const val SCHEMA_VERSION = 2

        const val NORMALIZER_VERSION = 1

        /** Hex of the first 8 bytes of the SHA-256 of [text]. */
        fun sourceHash(text: String): String =
            MessageDigest.getInstance("SHA-256")
                .digest(text.toByteArray(Charsets.UTF_8))
                .take(8)
                .joinToString("") { "%02x".format(it) }

        // savedAt is a parameter so encoding can be made deterministic; decode never reads it.
        internal fun encode(key: Key, contents: Contents, savedAt: Long = System.currentTimeMillis()): JSONObject =
            JSONObject().apply {
                put("schemaVersion", SCHEMA_VERSION)
                put("modelID", key.modelId)
                put("targetLanguage", key.language)
                // These literals must equal the ones decode compares against, or every file is
                // rejected and deleted on load.
                put("estimatorVersion", 12)
                put("astVersion", contents.savedUnderAst)
                put("normalizerVersion", NORMALIZER_VERSION)
                put("pipelineVersion", 6)
                put("contentSha1", key.contentSha1)
                put("savedAt", savedAt)
                put("entries", JSONObject(contents.entries))
                put("sources", JSONObject(contents.sources))
                contents.glossary?.let { put("glossary", it) }
                if (contents.origins.isNotEmpty()) {
                    put("origins", JSONObject().apply {
                        contents.origins.forEach { (id, origin) ->
                            put(id, JSONObject()
                                .put("model", origin.model)
                                .put("pipeline", origin.pipeline)
                                .put("at", origin.at))
                        }
                    })
                }
                // Optional maps are omitted when empty; decode turns a missing node into an empty
                // map, so both forms read back the same.
                if (contents.stops.isNotEmpty()) put("stops", JSONObject(contents.stops))
                if (contents.refused.isNotEmpty()) put("refused", JSONObject(contents.refused))
                if (contents.refusedWith.isNotEmpty()) put("refusedWith", JSONObject(contents.refusedWith))
            }

        /** The whole-entry invalidation rule in one place: schema, estimator, normalizer and
            pipeline versions + the content identity (already in the filename, cross-checked here)
            + the envelope model + the envelope target language must match the expected key
            exactly, or nothing loads. */
        internal fun decode(json: JSONObject, key: Key): Contents? {
            // optInt with -1 makes a missing or non-numeric field fail the check, so files lacking
            // any version field are dropped.
            if (json.optInt("schemaVersion", -1) != SCHEMA_VERSION) return null
            // Checked against the key as well as the filename, so a file copied or renamed under
            // another key does not load.
            if (json.optString("contentSha1") != key.contentSha1) return null
            if (json.optString("modelID") != key.modelId) return null
            if (json.optString("targetLanguage") != key.language) return null
            if (json.optInt("estimatorVersion", -1) != 12) return null
            if (json.optInt("normalizerVersion", -1) != NORMALIZER_VERSION) return null
            if (json.optInt("pipelineVersion", -1) != 6) return null

            // Rows that are not JSON objects are skipped; a missing pipeline reads as 0 and
            // missing strings as "".
            val origins = json.optJSONObject("origins")?.let { node ->
                node.keys().asSequence().mapNotNull { id ->
                    node.optJSONObject(id)?.let { row ->
                        id to TranslationShareAdoption.Origin(
                            model = row.optString("model"),
                            pipeline = row.optInt("pipeline", 0),
                            at = row.optString("at"),
                        )
                    }
                }.toMap()
            }.orEmpty()

            val savedUnderAst = json.optInt("astVersion", 0)
            // Refusals are trusted only from files saved under the current AST version; stops and
            // entries load whatever astVersion was stored, and a missing astVersion reads as 0.
            val sameAst = savedUnderAst == 39
            return Contents(
                entries = json.decodeStrings("entries"),
                glossary = json.optString("glossary").ifEmpty { null },
                sources = json.decodeStrings("sources"),
                origins = origins,
                stops = json.decodeStrings("stops"),
                refused = if (sameAst) json.decodeStrings("refused") else emptyMap(),
                refusedWith = if (sameAst) json.decodeStrings("refusedWith") else emptyMap(),
                savedUnderAst = savedUnderAst,
            )
        }

        private fun JSONObject.decodeStrings(name: String): Map<String, String> =
            optJSONObject(name)?.let { node ->
                node.keys().asSequence().associateWith { node.optString(it) }
            }.orEmpty()

        /** One process-wide daemon writer thread, so an idle app never pins the process. A JVM
            shutdown hook gives queued writes up to 3 s to finish. */
        private val writer = Executors.newSingleThreadExecutor { runnable ->
            Thread(runnable, "bradania-translation-cache").apply { isDaemon = true }
        }.also { executor ->
            runCatching {
                // Registration failure (for example, during shutdown) is swallowed, leaving the
                // writer without the drain window.
                Runtime.getRuntime().addShutdownHook(java.lang.Thread {
                    executor.shutdown()
                    executor.awaitTermination(3, TimeUnit.SECONDS)
                }.apply { name = "bradania-translation-cache-flush" })
            }
        }
    }
}
