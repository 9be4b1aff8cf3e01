package com.bradania.mendeley.translation

import com.bradania.mendeley.util.AtomicFiles
import org.json.JSONObject
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * Disk cache for paragraph translations — one small JSON file per document, keyed by content hash +
 * model + target language. Writes happen on a dedicated single-thread executor; reads are synchronous.
 */
class ParagraphTranslationStore(private val directory: () -> File) {

    /** Everything kept for one document: paragraph translations plus the glossary. */
    data class Contents(
        val entries: Map<String, String>,
        val glossary: String? = null,
        /** Source text for each entry (paragraph id → original). */
        val sources: Map<String, String> = emptyMap(),
        /** Where an adopted share-log entry came from (paragraph id → origin). */
        val origins: Map<String, TranslationShareAdoption.Origin> = emptyMap(),
        /** Glossary freeze watermarks per paragraph id. */
        val stops: Map<String, String> = emptyMap(),
        /** Source text of paragraphs that were refused. */
        val refused: Map<String, String> = emptyMap(),
        /** Per refused paragraph id: the version it was refused under. */
        val refusedWith: Map<String, String> = emptyMap(),
    ) {
        /**
         * Sources, origins, stops and refusedWith do not count; contents holding only those still
         * report empty.
         */
        val isEmpty: Boolean get() = entries.isEmpty() && glossary == null && refused.isEmpty()

        companion object {
            val EMPTY = Contents(emptyMap())
        }
    }

    /** Identifies one cache file: the document content it covers + the model + target language that produced it. */
    data class Key(val contentSha1: String, val modelId: String, val language: String) {
        val fileName: String get() = "$contentSha1.$modelId.$language.json"
    }

    private val pending = HashMap<File, Contents>()

    private fun file(key: Key): File = File(directory(), key.fileName)

    /** Newest version of the document's contents: a pending (not-yet-written) snapshot if one exists,
     *  otherwise what's on disk; empty when nothing (or a mismatched file) is found. */
    fun load(key: Key): Contents {
        val target = file(key)
        synchronized(pending) {
            // Pending snapshots win over disk so a load right after save sees the unsaved
            // contents, not the older file.
            pending[target]?.let { return it }
        }
        if (!target.isFile) return Contents.EMPTY
        return runCatching { decode(JSONObject(target.readText(Charsets.UTF_8)), key) }
            .getOrNull()
            ?: run {
                // Any parse error or decode mismatch deletes the file, so a stale or foreign cache
                // is never reread on later loads.
                target.delete() // unreadable or mismatched — drop it
                Contents.EMPTY
            }
    }

    /** Schedules a write of the full contents; the single background thread coalesces rapid successive
     *  calls (last snapshot wins), so callers simply pass the complete current map each time. */
    fun save(key: Key, contents: Contents) {
        val target = file(key)
        synchronized(pending) { pending[target] = contents }
        writer.execute {
            // Reads the latest snapshot rather than the captured one, so a burst of saves for one
            // file is written once with the newest contents and later queued tasks find nothing
            // and return.
            val toWrite = synchronized(pending) { pending[target] } ?: return@execute
            // A failed write is swallowed; the entry is still cleared below, so load falls back to
            // whatever is on disk.
            runCatching { write(target, key, toWrite) }
            synchronized(pending) {
                // Keep a newer snapshot that arrived while we were writing; otherwise this one is done.
                if (pending[target] === toWrite) pending.remove(target)
            }
        }
    }

    /** Blocks until every write queued so far has been processed (bounded by `timeoutMillis`). The
     *  write executor is a daemon thread, so writes that haven't started when the process ends
     *  would be lost. */
    fun flush(timeoutMillis: Long = 10_000) {
        val done = CountDownLatch(1)
        // The executor runs tasks in order, so this latch only fires after every write queued
        // before it has run.
        writer.execute { done.countDown() }
        // The return value is ignored; on timeout flush returns without any signal that writes are
        // still queued.
        done.await(timeoutMillis, TimeUnit.MILLISECONDS)
    }

    private fun write(target: File, key: Key, contents: Contents) {
        val dir = target.parentFile ?: return
        dir.mkdirs()
        // Writing a sibling temp file and then replacing keeps readers from ever seeing a
        // half-written target.
        val temp = File(dir, "${target.name}.tmp")
        temp.writeText(encode(key, contents).toString(), Charsets.UTF_8)
        // If the replace fails the temp file is removed and the previous target, if any, is left
        // as it was.
        if (!AtomicFiles.replace(temp, target)) temp.delete()
    }

    companion object {
        /** Bump when a layout change means older files can't be trusted. */
        const val SCHEMA_VERSION = 2

        fun sourceHash(text: String): String =
            MessageDigest.getInstance("SHA-256").digest(text.toByteArray(Charsets.UTF_8))
                .take(8).joinToString("") { "%02x".format(it) } // 16 hex chars

        internal fun encode(key: Key, contents: Contents, savedAt: Long = System.currentTimeMillis()): JSONObject =
            JSONObject().apply {
                put("schemaVersion", SCHEMA_VERSION)
                put("modelID", key.modelId)
                put("targetLanguage", key.language)
                // These three literals must match the checks in decode; changing one here without
                // there makes every saved file be deleted on load.
                put("estimatorVersion", 12)
                put("normalizerVersion", 1)
                put("pipelineVersion", 6)
                put("contentSha1", key.contentSha1)
                put("savedAt", savedAt)
                put("entries", JSONObject(contents.entries))
                put("sources", JSONObject(contents.sources))
                contents.glossary?.let { put("glossary", it) }
                if (contents.origins.isNotEmpty()) {
                    put("origins", JSONObject().apply {
                        for ((id, origin) in contents.origins) {
                            put(id, JSONObject().put("model", origin.model).put("pipeline", origin.pipeline).put("at", origin.at))
                        }
                    })
                }
                if (contents.stops.isNotEmpty()) put("stops", JSONObject(contents.stops))
                if (contents.refused.isNotEmpty()) put("refused", JSONObject(contents.refused))
                if (contents.refusedWith.isNotEmpty()) put("refusedWith", JSONObject(contents.refusedWith))
            }

        /** Returns `null` (so the caller deletes the file) unless every version, id, and the content hash
         *  match — a file from another model, language, or document must never be applied. */
        internal fun decode(json: JSONObject, key: Key): Contents? {
            // A missing field reads as -1 or an empty string, which never matches, so incomplete
            // files are rejected too.
            if (json.optInt("schemaVersion", -1) != SCHEMA_VERSION) return null
            if (json.optString("contentSha1") != key.contentSha1) return null
            if (json.optString("modelID") != key.modelId) return null
            if (json.optString("targetLanguage") != key.language) return null
            if (json.optInt("estimatorVersion", -1) != 12) return null
            if (json.optInt("normalizerVersion", -1) != 1) return null
            if (json.optInt("pipelineVersion", -1) != 6) return null
            val origins = json.optJSONObject("origins")?.let { obj ->
                obj.keys().asSequence().toList().mapNotNull { id ->
                    val value = obj.optJSONObject(id) ?: return@mapNotNull null
                    // A missing pipeline becomes 0 and missing strings become empty rather than
                    // dropping the origin.
                    id to TranslationShareAdoption.Origin(value.optString("model"), value.optInt("pipeline", 0), value.optString("at"))
                }.toMap()
            } ?: emptyMap()
            return Contents(
                entries = json.decodeStrings("entries"),
                glossary = json.optString("glossary").ifEmpty { null },
                sources = json.decodeStrings("sources"),
                origins = origins,
                stops = json.decodeStrings("stops"),
                refused = json.decodeStrings("refused"),
                refusedWith = json.decodeStrings("refusedWith"),
            )
        }

        /**
         * One shared thread for every store instance, so writes run in submission order and the
         * same file is never written by two threads at once.
         */
        private val writer: ExecutorService = Executors.newSingleThreadExecutor { task ->
            Thread(task, "bradania-translation-cache").apply { isDaemon = true }
        }

        init {
            // Drain queued writes on JVM exit; failure to install the hook is ignored.
            runCatching {
                // Shutdown lets queued tasks finish but accepts no new ones; at most three seconds
                // are spent draining.
                Runtime.getRuntime().addShutdownHook(Thread({
                    writer.shutdown()
                    writer.awaitTermination(3, TimeUnit.SECONDS)
                }, "bradania-translation-cache-flush"))
            }
        }

        private fun JSONObject.decodeStrings(name: String): Map<String, String> =
            optJSONObject(name)?.let { obj -> obj.keys().asSequence().toList().associateWith { obj.optString(it) } } ?: emptyMap()
    }
}
