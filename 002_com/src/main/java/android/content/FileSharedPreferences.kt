/*
 * Implements SharedPreferences as one JSON file per name. The values are loaded once when an
 * instance is built and kept in memory. Reads and edits lock the values map, while file writes
 * lock the file. Each edit merges into memory under a new version number. commit writes at once;
 * apply queues the write on a single writer thread, so queued writes run in order. writeIfNewer
 * skips a snapshot older than one already written. The companion keeps one instance per absolute
 * path and offers delete and flush.
 */
package android.content

import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * SharedPreferences kept as one JSON file per name under a folder. One instance per file is shared by all
 * who open it; apply() writes on a background thread, commit() at once, and [flush] waits for what is pending.
 * With a [sealer] the file's text is stored sealed; text the sealer can't open reads as empty.
 */
class FileSharedPreferences private constructor(private val file: File, private val sealer: PreferenceSealer?) : SharedPreferences {
    /**
     * Loaded once here; later changes to the file by others are not read back.
     */
    private val values = LinkedHashMap<String, Any>().apply { putAll(read()) }
    /**
     * Raised by every merge under the values lock, so a higher version always means a later
     * snapshot.
     */
    private var version = 0L // guarded by values
    /**
     * The version of the last snapshot that reached the file.
     */
    private var writtenVersion = 0L // guarded by file

    private fun read(): Map<String, Any> {
        // A missing or unreadable file, text the sealer cannot open, and invalid JSON all start
        // the preferences empty.
        val text = runCatching { file.readText() }.getOrNull() ?: return emptyMap()
        val plain = (if (sealer != null) sealer.open(text) else text) ?: return emptyMap()
        val json = runCatching { JSONObject(plain) }.getOrNull() ?: return emptyMap()
        // JSON arrays come back as string sets. Numbers stay in whatever numeric type JSONObject
        // returns, which is why the getters convert through Number.
        return json.keySet().associateWith { key ->
            when (val v = json.get(key)) {
                is JSONArray -> (0 until v.length()).map { v.getString(it) }.toSet()
                else -> v
            }
        }
    }

    private fun write(snapshot: Map<String, Any>): Boolean = runCatching {
        val json = JSONObject()
        // Sets are written as JSON arrays, so read turns them back into sets.
        for ((k, v) in snapshot) json.put(k, if (v is Set<*>) JSONArray(v) else v)
        val text = json.toString(1)
        file.parentFile?.mkdirs()
        // The text goes to a temporary file first and is then renamed over the target. If the
        // rename fails, the target is deleted and the rename is tried once more.
        val tmp = File(file.path + ".tmp")
        tmp.writeText(if (sealer != null) sealer.seal(text) else text)
        if (!tmp.renameTo(file)) { file.delete(); tmp.renameTo(file) }
    }.isSuccess

    /**
     * Example: an apply at version 3 is still queued when a commit at version 4 writes. When the
     * version 3 task runs, 3 < 4, so it returns true without writing and the newer file stays.
     */
    private fun writeIfNewer(v: Long, snapshot: Map<String, Any>): Boolean {
        if (v < writtenVersion) return true
        val ok = write(snapshot)
        // On failure writtenVersion is unchanged, so a later write of the same or an older version
        // is still tried.
        if (ok) writtenVersion = v
        return ok
    }

    /**
     * A missing key, or a value of the wrong type (for example getInt on a string), returns the
     * default.
     */
    private fun <T> value(key: String, def: T, pick: (Any) -> T?): T = synchronized(values) { values[key]?.let(pick) ?: def }

    /**
     * Returns a copy, so callers cannot change the live map or race with edits.
     */
    override val all: Map<String, *> get() = synchronized(values) { LinkedHashMap(values) }
    override fun contains(key: String): Boolean = synchronized(values) { key in values }
    override fun getString(key: String, defValue: String?): String? = value(key, defValue) { it as? String }
    @Suppress("UNCHECKED_CAST")
    override fun getStringSet(key: String, defValues: Set<String>?): Set<String>? = value(key, defValues) { it as? Set<String> }
    override fun getInt(key: String, defValue: Int): Int = value(key, defValue) { (it as? Number)?.toInt() }
    override fun getLong(key: String, defValue: Long): Long = value(key, defValue) { (it as? Number)?.toLong() }
    override fun getFloat(key: String, defValue: Float): Float = value(key, defValue) { (it as? Number)?.toFloat() }
    override fun getBoolean(key: String, defValue: Boolean): Boolean = value(key, defValue) { it as? Boolean }

    override fun edit(): SharedPreferences.Editor = object : SharedPreferences.Editor {
        private val changes = LinkedHashMap<String, Any?>()
        private var clearAll = false
        override fun putString(key: String, value: String?): SharedPreferences.Editor { changes[key] = value; return this }
        // The set is copied, so later changes to the caller's set do not reach the preferences.
        override fun putStringSet(key: String, values: Set<String>?): SharedPreferences.Editor { changes[key] = values?.toSet(); return this }
        override fun putInt(key: String, value: Int): SharedPreferences.Editor { changes[key] = value; return this }
        override fun putLong(key: String, value: Long): SharedPreferences.Editor { changes[key] = value; return this }
        // Floats are stored as Double, the form they have after a JSON round trip; getFloat
        // narrows them back.
        override fun putFloat(key: String, value: Float): SharedPreferences.Editor { changes[key] = value.toDouble(); return this }
        override fun putBoolean(key: String, value: Boolean): SharedPreferences.Editor { changes[key] = value; return this }
        // Null marks the key for removal when the edit is merged.
        override fun remove(key: String): SharedPreferences.Editor { changes[key] = null; return this }
        override fun clear(): SharedPreferences.Editor { clearAll = true; return this }

        private fun merge(): Pair<Long, Map<String, Any>> = synchronized(values) {
            // The clear runs before the puts, so clear() followed by putInt in the same edit keeps
            // the new value.
            if (clearAll) values.clear()
            for ((k, v) in changes) if (v == null) values.remove(k) else values[k] = v
            // The version and the snapshot are taken under the same lock, so their order matches
            // the order of edits.
            ++version to LinkedHashMap(values)
        }
        // Writes on the caller's thread and returns whether the write succeeded, or true when a
        // newer snapshot has already been written.
        override fun commit(): Boolean { val (v, snapshot) = merge(); return synchronized(file) { writeIfNewer(v, snapshot) } }
        override fun apply() {
            val (v, snapshot) = merge()
            // The single writer thread runs queued writes in the order apply was called.
            writer.execute { synchronized(file) { writeIfNewer(v, snapshot) } }
        }
    }

    companion object {
        /**
         * Keyed by absolute path, so every open of the same file shares one instance; the sealer
         * given at the first open stays in use for that path.
         */
        private val open = ConcurrentHashMap<String, FileSharedPreferences>()
        /**
         * A daemon thread does not keep the JVM alive, so flush is how a caller waits for pending
         * applies.
         */
        private val writer = Executors.newSingleThreadExecutor { r -> Thread(r, "prefs-writer").apply { isDaemon = true } }

        private fun fileOf(dir: File, name: String) = File(dir, "$name.json")

        fun open(dir: File, name: String, sealer: PreferenceSealer?): SharedPreferences =
            open.computeIfAbsent(fileOf(dir, name).absolutePath) { FileSharedPreferences(fileOf(dir, name), sealer) }

        fun delete(dir: File, name: String): Boolean {
            val file = fileOf(dir, name)
            // The dropped instance's values are cleared, so code still holding it reads empty
            // values.
            open.remove(file.absolutePath)?.let { prefs -> synchronized(prefs.values) { prefs.values.clear() } }
            return file.delete()
        }

        /** Waits until every apply() so far has reached its file. */
        fun flush() {
            // An empty task on the single-thread writer finishes only after all earlier tasks; get
            // throws if that takes more than 10 seconds.
            writer.submit {}.get(10, TimeUnit.SECONDS)
        }
    }
}
