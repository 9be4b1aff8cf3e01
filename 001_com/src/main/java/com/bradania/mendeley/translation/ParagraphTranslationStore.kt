package com.bradania.mendeley.translation

import com.bradania.mendeley.util.AtomicFiles
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

class ParagraphTranslationStore(private val directory: () -> File) {

    /**
     * One translation of one paper.
     *
     * [savedUnderAst] is the AST version the bundle was written under. [decode]
     * keeps the refusal maps only while it is the current one; translations and
     * the glossary survive a change.
     */
    data class Contents(
        val entries: Map<String, String>,
        val glossary: String? = null,
        /** Source hash of each entry. */
        val sources: Map<String, String> = emptyMap(),
        /** Which model and pipeline produced each entry, and when — see [TranslationShareAdoption]. */
        val origins: Map<String, TranslationShareAdoption.Origin> = emptyMap(),
        /** Entries recorded as stopped, each with its note. */
        val stops: Map<String, String> = emptyMap(),
        /**
         * Entries whose translation was refused. [decode] keeps them only when
         * the bundle was written under the current AST version and pipeline.
         */
        val refused: Map<String, String> = emptyMap(),
        /** The reason recorded for each refused entry. */
        val refusedWith: Map<String, String> = emptyMap(),
        val savedUnderAst: Int = 44,
        /**
         * Entries kept without review. Bundles from an older pipeline count all
         * of their entries as unjudged.
         */
        val unjudged: Set<String> = emptySet()
    ) {
        /**
         * Stops, origins and unjudged entries alone do not make the contents non-empty.
         */
        val isEmpty: Boolean get() = entries.isEmpty() && glossary == null && refused.isEmpty()

        companion object { val EMPTY = Contents(emptyMap()) }
    }

    /** One translation of one paper, nothing more. */
    data class Key(val contentSha1: String, val modelId: String, val language: String, val inMemory: Boolean = false) {
        /**
         * The hash, model and language go into the name unescaped, so a separator or path
         * character in them changes the file name.
         */
        val fileName: String get() = "$contentSha1.$modelId.$language.json"

        companion object {
            /** Prefix of open-paper ids. */
            private const val OPEN_PAPER_PREFIX = "open:"

            /** Kept in memory only, never written to disk. */
            fun openPaper(fileId: String, modelId: String, language: String) =
                Key("$OPEN_PAPER_PREFIX$fileId", modelId, language, inMemory = true)
        }
    }

    private fun file(key: Key) = File(directory(), key.fileName)

    fun load(key: Key): Contents {
        if (key.inMemory) {
            // In-memory keys never touch disk or the pending map, so they are lost on exit.
            val contents = synchronized(held) { held[heldKey(key)] }
            return contents ?: Contents.EMPTY
        }
        val file = file(key)
        // A queued write is newer than the file on disk.
        synchronized(pending) { pending[file] }?.let { return it }
        if (!file.isFile) return Contents.EMPTY
        // A bundle that fails to decode is deleted.
        val contents = runCatching { decode(JSONObject(file.readText(Charsets.UTF_8)), key) }.getOrNull()
        // Deleted also when the bundle merely belongs to another schema, estimator, normalizer or
        // pipeline version, or names another key.
        if (contents == null) file.delete()
        return contents ?: Contents.EMPTY
    }

    /**
     * Whether any translations are saved under [key]. Answers for files on disk
     * are remembered per path, together with the file's length and modification
     * time, so an unchanged file is decoded only once.
     */
    fun holdsEntries(key: Key): Boolean {
        if (key.inMemory) {
            return (synchronized(held) { held[heldKey(key)] })?.entries?.isNotEmpty() == true
        }
        val file = file(key)
        // Our own writes change the answer before the disk catches up.
        synchronized(pending) { pending[file] }?.let { return it.entries.isNotEmpty() }
        if (!file.isFile) return false
        val stamp = file.length() to file.lastModified()
        // A file rewritten with the same length within the same modification-time tick keeps the
        // old answer.
        synchronized(known) { known[file.path] }?.let { (seen, answer) ->
            if (seen == stamp) return answer
        }
        val answer = runCatching { decode(JSONObject(file.readText(Charsets.UTF_8)), key) }.getOrNull()
            ?.run { entries.isNotEmpty() } ?: false
        synchronized(known) {
            // Clearing everything instead of evicting one entry keeps the cache bounded at the
            // cost of re-decoding afterwards.
            if (known.size > KNOWN_FILES) known.clear()
            known[file.path] = stamp to answer
        }
        return answer
    }

    fun save(key: Key, contents: Contents) {
        if (key.inMemory) {
            synchronized(held) {
                held[heldKey(key)] = contents
            }
            return
        }
        val file = file(key)
        // Readers see the new contents at once; the disk catches up off this thread.
        synchronized(pending) { pending[file] = contents }
        writer.execute {
            // Only what is still current lands — a newer save wins outright.
            val latest = synchronized(pending) { pending[file] } ?: return@execute
            runCatching { write(file, key, latest) }   // a lost write is a future miss, not an error
            // Removes the entry only if no newer save replaced it while writing; identity, not
            // equality, so an equal but newer save still stays pending until its own task runs.
            synchronized(pending) { if (pending[file] === latest) pending.remove(file) }
        }
    }

    /** Waits, at most [timeoutMillis], until every queued write has landed. */
    fun flush(timeoutMillis: Long = 10_000) {
        val done = CountDownLatch(1)
        // The single writer runs tasks in order, so this task runs only after every write queued
        // before it; on timeout the method simply returns.
        writer.execute { done.countDown() }
        done.await(timeoutMillis, java.util.concurrent.TimeUnit.MILLISECONDS)
    }

    private fun write(file: File, key: Key, contents: Contents) {
        val dir = file.parentFile ?: return
        // A failed mkdirs surfaces as a write failure, which save swallows.
        dir.mkdirs()
        AtomicFiles.writeText(file, encode(key, contents).toString())
    }

    /**
     * Held contents are keyed by directory too, so two stores with different directories never
     * share open-paper contents.
     */
    private fun heldKey(key: Key) = directory().path to key

    companion object {
        const val SCHEMA_VERSION = 2

        private const val HELD_KEYS = 16
        /** [known] is cleared once it grows past this. */
        private const val KNOWN_FILES = 256

        /** Open-paper contents, in memory only; the least recently used go once more than [HELD_KEYS] are held. */
        private val held = object : LinkedHashMap<Pair<String, Key>, Contents>(HELD_KEYS, 0.75f, true) {
            override fun removeEldestEntry(eldest: MutableMap.MutableEntry<Pair<String, Key>, Contents>?): Boolean =
                size > HELD_KEYS
        }

        /** One daemon thread writes every bundle, so writes land in order. */
        private val writer = Executors.newSingleThreadExecutor { Thread(it, "bradania-translation-cache").apply { isDaemon = true } }
        /** Contents saved but not yet written to disk, by file. */
        private val pending = HashMap<File, Contents>()
        /** Last [holdsEntries] answer per file path, with the length and modification time it was given for. */
        private val known = HashMap<String, Pair<Pair<Long, Long>, Boolean>>()

        /* Gives queued writes a short chance to land when the process exits. */
        init {
            // Best-effort: failing to register the hook is ignored.
            runCatching {
                // Shutdown still runs queued tasks; waiting at most 3 seconds keeps a slow disk
                // from holding up exit.
                Runtime.getRuntime().addShutdownHook(Thread({
                    writer.shutdown()
                    writer.awaitTermination(3, java.util.concurrent.TimeUnit.SECONDS)
                }, "bradania-translation-cache-flush"))
            }
        }

        internal fun forgetHeld() {
            synchronized(held) { held.clear() }
        }

        internal fun encode(
            key: Key,
            contents: Contents,
            savedAt: Long = System.currentTimeMillis(),
        ) = JSONObject().apply {
            put("schemaVersion", SCHEMA_VERSION)
            put("modelID", key.modelId)
            put("targetLanguage", key.language)
            put("estimatorVersion", 12)
            put("astVersion", contents.savedUnderAst)
            put("normalizerVersion", 1)
            put("pipelineVersion", 7)
            put("contentSha1", key.contentSha1)
            put("savedAt", savedAt)
            put("entries", JSONObject(contents.entries as Map<*, *>))
            put("sources", JSONObject(contents.sources as Map<*, *>))
            contents.glossary?.let { put("glossary", it) }
            if (contents.origins.isNotEmpty()) {
                val obj = JSONObject()
                for ((key, origin) in contents.origins) {
                    obj.put(key, JSONObject().put("model", origin.model).put("pipeline", origin.pipeline).put("at", origin.at))
                }
                put("origins", obj)
            }
            if (contents.stops.isNotEmpty()) put("stops", JSONObject(contents.stops as Map<*, *>))
            if (contents.refused.isNotEmpty()) put("refused", JSONObject(contents.refused as Map<*, *>))
            if (contents.refusedWith.isNotEmpty()) put("refusedWith", JSONObject(contents.refusedWith as Map<*, *>))
            // Names not among the entries are dropped and the rest sorted, so equal contents
            // encode to the same array.
            contents.unjudged.filter(contents.entries::containsKey).sorted().takeIf { it.isNotEmpty() }
                ?.let { put("unjudged", JSONArray(it)) }
        }

        internal fun decode(json: JSONObject, key: Key): Contents? {
            if (json.optInt("schemaVersion", -1) != SCHEMA_VERSION) return null
            if (json.optString("contentSha1") != key.contentSha1) return null
            if (json.optString("modelID") != key.modelId) return null
            if (json.optString("targetLanguage") != key.language) return null
            if (json.optInt("estimatorVersion", -1) != 12) return null
            if (json.optInt("normalizerVersion", -1) != 1) return null
            // Bundles from pipeline 6 are still read; only 7 counts as the same pipeline.
            val pipeline = json.optInt("pipelineVersion", -1)
            // Any version outside 6..7, including a missing one (-1), makes the bundle unreadable.
            if (pipeline !in 6..7) return null
            val samePipeline = pipeline == 7
            val savedAt = json.optLong("savedAt", 0L)
            // Recorded origins, by entry.
            val recorded = json.optJSONObject("origins")?.let { obj ->
                obj.keys().asSequence().mapNotNull { k ->
                    obj.optJSONObject(k)?.let { o ->
                        k to TranslationShareAdoption.Origin(
                            o.optString("model"),
                            o.optString("pipeline").let { _ -> o.optInt("pipeline", 0) },
                            o.optString("at"),
                        )
                    }
                }.toMap()
            }.orEmpty()
            // Bundles from another pipeline attribute every unrecorded entry to this key's model.
            val entries = decodeStrings(json, "entries")
            // The system model keeps only recorded origins even from an older pipeline.
            val origins = if (samePipeline || key.modelId == "system") recorded
            else {
                // Stamped with this key's model, the bundle's pipeline number and its saved time;
                // a missing savedAt gives timestamp(0).
                val stamped = TranslationShareAdoption.Origin(
                    key.modelId, pipeline, TranslationShareFile.timestamp(savedAt),
                )
                entries.keys.associateWith { recorded[it] ?: stamped }
            }
            // Refusals are kept only when written under AST 44 and the current pipeline.
            val savedUnderAst = json.optInt("astVersion", 0)
            // A bundle without astVersion reads as 0 and so drops its refusals; the value is still
            // carried into the result.
            val keepsRefusals = savedUnderAst == 44 && samePipeline
            // The system model has no unjudged entries; an older pipeline leaves all entries unjudged.
            val unjudged = when {
                key.modelId == "system" -> emptySet()
                // Every entry of an older-pipeline bundle is unjudged, whatever its stored array
                // says.
                !samePipeline -> entries.keys
                else -> json.optJSONArray("unjudged")?.let { array ->
                    (0 until array.length()).mapNotNull { array.optString(it).ifEmpty { null } }
                }.orEmpty().filterTo(HashSet(), entries::containsKey)
            }
            return Contents(
                entries = entries,
                glossary = json.optString("glossary").ifEmpty { null },
                sources = decodeStrings(json, "sources"),
                origins = origins,
                stops = decodeStrings(json, "stops"),
                refused = if (keepsRefusals) decodeStrings(json, "refused") else emptyMap(),
                refusedWith = if (keepsRefusals) decodeStrings(json, "refusedWith") else emptyMap(),
                savedUnderAst = savedUnderAst,
                unjudged = unjudged,
            )
        }

        private fun decodeStrings(json: JSONObject, name: String): Map<String, String> {
            val obj = json.optJSONObject(name) ?: return emptyMap()
            return LinkedHashMap<String, String>().apply {
                // Insertion order follows the JSON object's key order; a non-string value reads as
                // its string form.
                obj.keys().forEach { this[it] = obj.optString(it) }
            }
        }

        /** The first 8 bytes of the text's SHA-256, as 16 hex digits. */
        fun sourceHash(text: String): String =
            MessageDigest.getInstance("SHA-256").digest(text.toByteArray(Charsets.UTF_8)).take(8)
                .joinToString("") { "%02x".format(it) }
    }
}
