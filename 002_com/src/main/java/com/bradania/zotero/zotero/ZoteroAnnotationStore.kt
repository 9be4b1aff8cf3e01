/*
 * Keeps a per-library mirror of Zotero annotation rows, plus the library version they match, as
 * one JSON file per library. Reads go through load, which serves the cached snapshot while the
 * file's modification time is unchanged and rereads it otherwise. apply merges incoming rows,
 * rewrites the file atomically and refreshes the cache. Public methods lock the instance, and
 * forAccount hands out one instance per directory, so merges on the same files run one at a time.
 */
package com.bradania.zotero.zotero

import android.content.Context
import androidx.compose.runtime.internal.StabilityInferred
import com.bradania.zotero.util.AtomicFiles
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * Zotero's annotation rows, one JSON file per library, together with the
 * library version they were synced at. Loaded snapshots are cached until the
 * file's modification time changes.
 */
@StabilityInferred(parameters = 0)
class ZoteroAnnotationStore(private val dir: File) {

    private class Snapshot(
        val version: Int?,
        val rows: List<ZoteroAnnotationRow>,
    )

    /**
     * Maps each library to its snapshot, paired with the file modification time at which that
     * snapshot was read or written.
     */
    private val cache = HashMap<String, Pair<Long, Snapshot>>()

    /**
     * Every character other than letters, digits, underscore and hyphen becomes a hyphen, so
     * "users/123" maps to users-123.json; distinct names can therefore share a file.
     */
    private fun file(library: String): File =
        File(dir, library.replace(Regex("[^A-Za-z0-9_-]"), "-") + ".json")

    @Synchronized
    fun version(library: String): Int? = load(library).version

    @Synchronized
    fun rows(library: String): List<ZoteroAnnotationRow> = load(library).rows

    /** Merge rows into the version-anchored mirror, dropping deleted keys first. */
    @Synchronized
    fun apply(
        library: String,
        rows: List<ZoteroAnnotationRow>,
        deletedKeys: Collection<String>,
        replacing: Boolean,
        version: Int,
    ) {
        val byKey = LinkedHashMap<String, ZoteroAnnotationRow>()
        // When replacing, existing rows are skipped, so the result holds only the incoming rows.
        if (!replacing) for (row in load(library).rows) byKey[row.key] = row
        // Deletions run before the incoming rows, so a key that is both deleted and sent again
        // survives, placed at the end. A re-sent key that was not deleted keeps its old position.
        for (key in deletedKeys) byKey.remove(key)
        for (row in rows) byKey[row.key] = row
        val snapshot = Snapshot(version, byKey.values.toList())
        dir.mkdirs()
        val target = file(library)
        // A failed write throws here, before the cache is updated.
        check(AtomicFiles.writeText(target, encode(snapshot).toString())) {
            "zotero annotations not saved"
        }
        cache[library] = target.lastModified() to snapshot
    }

    private fun load(library: String): Snapshot {
        val f = file(library)
        // A missing file yields an empty snapshot with no version, and nothing is cached.
        if (!f.isFile) return Snapshot(null, emptyList())
        val stamp = f.lastModified()
        cache[library]?.let { if (it.first == stamp) return it.second }
        // A malformed file is treated as empty and cached under its stamp, so it is not parsed
        // again until it changes.
        val snapshot =
            runCatching { decode(JSONObject(f.readText())) }.getOrElse { Snapshot(null, emptyList()) }
        cache[library] = stamp to snapshot
        return snapshot
    }

    /**
     * putOpt leaves out null fields, which decode reads back as null.
     */
    private fun encode(snapshot: Snapshot): JSONObject =
        JSONObject()
            .putOpt("version", snapshot.version)
            .put(
                "rows",
                JSONArray(
                    snapshot.rows.map {
                        JSONObject()
                            .put("key", it.key)
                            .put("fileId", it.fileId)
                            .put("kind", it.kind)
                            .put("page", it.page)
                            .putOpt("text", it.text)
                            .putOpt("comment", it.comment)
                            .put("color", it.color)
                            .putOpt("sortIndex", it.sortIndex)
                    },
                ),
            )

    private fun decode(root: JSONObject): Snapshot =
        Snapshot(
            version = if (root.has("version") && !root.isNull("version")) root.optInt("version") else null,
            rows =
                root.optJSONArray("rows")?.let { rows ->
                    (0 until rows.length()).mapNotNull { i ->
                        val o = rows.optJSONObject(i) ?: return@mapNotNull null
                        // Rows without a key, fileId or kind are dropped; page defaults to 1 and
                        // color to #ffd400.
                        ZoteroAnnotationRow(
                            key = o.textOf("key") ?: return@mapNotNull null,
                            fileId = o.textOf("fileId") ?: return@mapNotNull null,
                            kind = o.textOf("kind") ?: return@mapNotNull null,
                            page = o.optInt("page", 1),
                            text = o.textOf("text"),
                            comment = o.textOf("comment"),
                            color = o.textOf("color") ?: "#ffd400",
                            sortIndex = o.textOf("sortIndex"),
                        )
                    }
                }.orEmpty(),
        )

    /**
     * Both JSON null and an empty string read as null.
     */
    private fun JSONObject.textOf(name: String): String? =
        if (isNull(name)) null else optString(name).ifEmpty { null }

    companion object {
        private val stores = HashMap<String, ZoteroAnnotationStore>()

        /**
         * One shared store per account directory, so every read-apply-write on
         * that directory goes through the same instance lock.
         */
        fun forAccount(context: Context, userId: String): ZoteroAnnotationStore {
            val dir = File(AccountStore.accountDir(context, userId), "zotero-annotations")
            return synchronized(stores) {
                stores.getOrPut(dir.absolutePath) { ZoteroAnnotationStore(dir) }
            }
        }
    }
}
