package com.bradania.zotero.reading.guide

import com.bradania.mendeley.ai.PaperCardField
import com.bradania.zotero.util.AtomicFiles
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.util.concurrent.CopyOnWriteArraySet

/**
 * Per-paper reading-guide state on disk, kept in one JSON file.
 *
 * Thread-safe: every public operation is serialized on one lock. At most
 * [CAPACITY] papers are kept; the ones with the oldest `updatedAt` are
 * dropped first.
 *
 * **Never throws to callers**: a failed read treats the store as empty, a
 * file that does not parse is set aside with [AtomicFiles.setAside], and a
 * failed write leaves the previous file in place.
 */
class ReadingGuideStore(private val file: File) {

    companion object {
        const val SCHEMA = 1
        const val CAPACITY = 500

        /** `guide/reading-guide.json` under the given files directory. */
        fun fileUnder(filesDir: File): File =
            File(File(filesDir, "guide"), "reading-guide.json")

        fun decode(bytes: ByteArray): MutableMap<String, ReadingGuide.State>? {
            val root = runCatching { JSONObject(String(bytes, Charsets.UTF_8)) }
                .getOrNull() ?: return null
            // A root without "papers" is read as an empty store, not as corrupt, so it is not set
            // aside.
            val papers = root.optJSONObject("papers") ?: return mutableMapOf()
            return mutableMapOf<String, ReadingGuide.State>().also { out ->
                val iterator = papers.keys()
                while (iterator.hasNext()) {
                    val key: String = iterator.next()
                    // Entries whose value is not an object are skipped silently.
                    papers.optJSONObject(key)?.let { out[key] = ReadingGuide.State.fromJson(it) }
                }
            }
        }

        fun encode(papers: Map<String, ReadingGuide.State>): ByteArray {
            val papersJson = JSONObject()
            papers.forEach { (key, state) -> papersJson.put(key, state.toJson()) }
            val root = JSONObject().put("schema", SCHEMA).put("papers", papersJson)
            // Sorted keys make the output byte-stable: the same papers always encode to the same
            // bytes regardless of map order.
            return sortedText(root).toByteArray(Charsets.UTF_8)
        }

        /** JSON text with object keys sorted, so equal content gives equal bytes. */
        fun sortedText(value: Any?): String = when (value) {
            null, JSONObject.NULL -> "null"
            is JSONObject -> value.keys().asSequence().sorted().joinToString(",", "{", "}") {
                GuideJson.quote(it) + ":" + sortedText(value.opt(it))
            }
            is JSONArray -> (0 until value.length()).joinToString(",", "[", "]") {
                sortedText(value.opt(it))
            }
            is String -> GuideJson.quote(value)
            is Boolean -> value.toString()
            is Number -> JSONObject.numberToString(value)
            else -> GuideJson.quote(value.toString())
        }

        /** The app-wide shared store instance. */
        @Volatile
        var shared: ReadingGuideStore? = null
    }

    private val lock = Any()
    private var cache: MutableMap<String, ReadingGuide.State>? = null
    private val listeners = CopyOnWriteArraySet<(paperKey: String) -> Unit>()

    /** The paper's state, `null` when nothing is stored for the paper. */
    fun state(paperKey: String): ReadingGuide.State? = synchronized(lock) {
        loaded()[paperKey]
    }

    /** Snapshot of all stored papers. */
    fun all(): Map<String, ReadingGuide.State> = synchronized(lock) {
        loaded().toMap()
    }

    /**
     * [change] sees the paper's current state inside the lock and returns the
     * successor (or `null` / an equal state for "no change"), which is then
     * written. Fires [addListener] subscribers after the write (never for a
     * no-op); subscriber failures are ignored.
     */
    fun update(paperKey: String, change: (ReadingGuide.State) -> ReadingGuide.State?): ReadingGuide.State {
        var responded = false
        val result = synchronized(lock) {
            val papers = loaded()
            val before = papers[paperKey] ?: ReadingGuide.State()
            val after = change(before)
            // Comparing with equals means an unchanged successor causes no write and no listener
            // call.
            if (after == null || after == before) {
                before
            } else {
                papers[paperKey] = after
                // Keep only the CAPACITY most recently updated papers.
                if (papers.size > CAPACITY) {
                    // Ties on updatedAt are cut in map order, so which equal-aged paper survives
                    // is not fixed. The paper just written can itself be dropped if its updatedAt
                    // is among the oldest.
                    val keep = papers.entries.sortedByDescending { it.value.updatedAt }
                        .take(CAPACITY).map { it.key }.toSet()
                    papers.keys.retainAll(keep)
                }
                // The cache is already changed before the write; if the write fails, memory stays
                // ahead of disk until the next successful write.
                write(papers)
                responded = true
                after
            }
        }
        // Listeners run outside the lock, so a listener may call back into the store without
        // deadlock, but may see a later state than this write.
        if (responded) listeners.forEach { runCatching { it(paperKey) } }
        return result
    }

    /** Same as [update], plus the events [change] emitted, handed back
     *  alongside the new state. */
    fun change(
        paperKey: String,
        change: (ReadingGuide.State) -> ReadingGuide.Change
    ): ReadingGuide.Change {
        var made: ReadingGuide.Change? = null
        val state = update(paperKey) { before ->
            val c = change(before)
            // Captured so its events can be returned; it stays null only if update never invokes
            // change.
            made = c
            c.state
        }
        // On a no-op the events are still returned even though nothing was written.
        return ReadingGuide.Change(state, made?.events ?: emptyList())
    }

    /**
     * Subscribes to persisted changes; the listener gets the changed paper's
     * key after every write.
     */
    fun addListener(listener: (paperKey: String) -> Unit) {
        listeners.add(listener)
    }

    fun removeListener(listener: (paperKey: String) -> Unit) {
        listeners.remove(listener)
    }

    /**
     * The role tag each found annotation of the paper should carry, keyed by
     * annotation id.
     */
    fun roleTags(paperKey: String): Map<String, String> {
        val state = state(paperKey) ?: return emptyMap()
        return buildMap {
            PaperCardField.entries.forEach { field ->
                state.found[field.key]?.let { put(it.annotationID, ReadingGuide.roleTag(field)) }
            }
        }
    }

    /** Cache-or-load. A file that does not parse is set aside and the store
     *  starts empty. */
    private fun loaded(): MutableMap<String, ReadingGuide.State> {
        cache?.let { return it }
        val loaded = runCatching {
            if (!file.isFile) null else {
                val raw = file.readBytes()
                // The unparsable bytes are set aside before the empty map replaces them, so the
                // next write does not lose the only copy.
                decode(raw).also { if (it == null) AtomicFiles.setAside(file, raw) }
            }
        }.getOrNull() ?: mutableMapOf()
        cache = loaded
        return loaded
    }

    /** Atomic write; a failure just leaves the previous file in place. */
    private fun write(papers: Map<String, ReadingGuide.State>) {
        runCatching {
            file.parentFile?.mkdirs()
            AtomicFiles.write(file, encode(papers))
        }
    }
}
