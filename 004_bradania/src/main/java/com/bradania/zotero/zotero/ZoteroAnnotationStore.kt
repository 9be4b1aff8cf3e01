/*
 * Keeps annotation rows for each library in one JSON file under `dir`, with an in-memory cache
 * that is reused only while the file's modification time is unchanged. Reads go through `load`,
 * which returns an empty snapshot with a null version when the file is missing or cannot be
 * parsed. `apply` either merges into or replaces the stored rows, writes them to a temp file and
 * swaps it in, then caches the new snapshot. Every public method locks the instance, and
 * `forAccount` hands out one shared instance per directory path.
 */
package com.bradania.zotero.zotero

import android.content.Context
import com.bradania.zotero.util.AtomicFiles
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * Per-account, per-library annotation cache, stored as one JSON file per
 * library and memoized by the file's modification time.
 */
class ZoteroAnnotationStore(private val dir: File) {
    private class Snapshot(val version: Int?, val rows: List<ZoteroAnnotationRow>)

    /**
     * Maps each library to the file stamp it was read or written at, paired with its snapshot.
     */
    private val cache = HashMap<String, Pair<Long, Snapshot>>()

    fun version(library: String): Int? =
        synchronized(this) { load(library).version }

    fun rows(library: String): List<ZoteroAnnotationRow> =
        synchronized(this) { load(library).rows }

    /**
     * Steps run in this order: existing rows (skipped when replacing), then deletions, then
     * incoming rows. So an incoming row whose key is also in `deletedKeys` survives, and a re-put
     * key keeps its original position in the map.
     */
    fun apply(library: String, rows: List<ZoteroAnnotationRow>, deletedKeys: Collection<String>, replacing: Boolean, version: Int) = synchronized(this) {
        val byKey = LinkedHashMap<String, ZoteroAnnotationRow>()
        if (!replacing) {
            load(library).rows.associateByTo(byKey) { it.key }
        }
        deletedKeys.forEach(byKey::remove)
        rows.associateByTo(byKey) { it.key }
        val snapshot = Snapshot(version, byKey.values.toList())
        dir.mkdirs()
        val target = file(library)
        val temp = File(dir, "${target.name}.tmp")
        // Write to a temp file first, then swap it in atomically.
        temp.writeText(encode(snapshot).toString())
        // When the swap fails this throws an IllegalStateException and leaves the cache unchanged.
        check(AtomicFiles.replace(temp, target)) { "zotero annotations not saved" }
        // The stamp is read after the swap, so the next `load` sees a matching time and skips
        // re-reading the file.
        cache[library] = target.lastModified() to snapshot
    }

    private fun file(library: String) =
        File(dir, "${library.replace(Regex("[^A-Za-z0-9_-]"), "-")}.json")

    private fun load(library: String): Snapshot {
        val f = file(library)
        // A missing file is not cached.
        if (!f.isFile) return Snapshot(null, emptyList())
        val stamp = f.lastModified()
        cache[library]?.let { if (it.first == stamp) return it.second }
        // A file that fails to parse is cached as empty under its stamp, so it is not parsed again
        // until the file changes.
        val snapshot = runCatching { decode(JSONObject(f.readText())) }
            .getOrDefault(Snapshot(null, emptyList()))
        cache[library] = stamp to snapshot
        return snapshot
    }

    private fun encode(snapshot: Snapshot): JSONObject {
        val rows = JSONArray().apply {
            for (row in snapshot.rows) put(JSONObject()
                .put("key", row.key)
                .put("fileId", row.fileId)
                .put("kind", row.kind)
                .put("page", row.page)
                .putOpt("text", row.text)
                .putOpt("comment", row.comment)
                .put("color", row.color)
                .putOpt("sortIndex", row.sortIndex))
        }
        return JSONObject().putOpt("version", snapshot.version).put("rows", rows)
    }

    private fun decode(root: JSONObject): Snapshot {
        val rows = root.optJSONArray("rows") ?: JSONArray()
        return Snapshot(
            version = if (root.has("version") && !root.isNull("version")) root.optInt("version") else null,
            rows = (0 until rows.length()).mapNotNull { i ->
                val o = rows.optJSONObject(i) ?: return@mapNotNull null
                ZoteroAnnotationRow(
                    key = o.text("key") ?: return@mapNotNull null,
                    fileId = o.text("fileId") ?: return@mapNotNull null,
                    kind = o.text("kind") ?: return@mapNotNull null,
                    page = o.optInt("page", 1),
                    text = o.text("text"),
                    comment = o.text("comment"),
                    color = o.text("color") ?: "#ffd400",
                    sortIndex = o.text("sortIndex")
                )
            }
        )
    }

    private fun JSONObject.text(name: String) =
        if (isNull(name)) null else optString(name).takeIf { it.isNotEmpty() }

    companion object {
        private val stores = HashMap<String, ZoteroAnnotationStore>()

        fun forAccount(context: Context, userId: String): ZoteroAnnotationStore {
            val dir = File(AccountStore.accountDir(context, userId), "zotero-annotations")
            return synchronized(stores) { stores.getOrPut(dir.absolutePath) { ZoteroAnnotationStore(dir) } }
        }
    }
}
