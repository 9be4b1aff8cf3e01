package com.bradania.mendeley.mendeley

import android.content.Context
import com.bradania.mendeley.util.AtomicFiles
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * On-disk store of Mendeley annotation rows, one JSON file per library,
 * with an in-memory cache keyed by the file's modification time.
 */
class MendeleyAnnotationStore(private val dir: File) {

    /** Everything one cached library holds. */
    private class Snapshot(
        val cursor: String?,
        val listedWholeAt: String?,
        val rows: List<MendeleyAnnotationRow>,
    )

    /**
     * Library name to the file stamp the snapshot was read or written at.
     */
    private val cache = HashMap<String, Pair<Long, Snapshot>>()

    /**
     * Characters outside letters, digits, underscore and hyphen become hyphens, so "a/b" and "a:b"
     * share the file "a-b.json".
     */
    private fun file(library: String): File =
        File(dir, library.replace(Regex("[^A-Za-z0-9_-]"), "-") + ".json")

    /** Cursor stored by the last applied pass, or null. */
    @Synchronized
    fun cursor(library: String): String? = load(library).cursor

    /** Cursor of the last replacing pass, or null if there was none. */
    @Synchronized
    fun listedWholeAt(library: String): String? = load(library).listedWholeAt

    /**
     * Rows in stored order; empty when the file is missing or unreadable.
     */
    @Synchronized
    fun rows(library: String): List<MendeleyAnnotationRow> = load(library).rows

    /**
     * Folds one pass into the store. When [replacing], the previous rows are
     * dropped and listedWholeAt takes [cursor]; removals, the new rows and the
     * cursor apply either way.
     */
    @Synchronized
    fun apply(
        library: String,
        rows: List<MendeleyAnnotationRow>,
        removedIds: Collection<String>,
        replacing: Boolean,
        cursor: String,
    ) {
        val before = load(library)
        val byId = LinkedHashMap<String, MendeleyAnnotationRow>()
        // Without replacing, earlier rows are kept in their original order; with replacing they
        // are all dropped before removals apply.
        if (!replacing) before.rows.associateByTo(byId) { it.id }
        removedIds.forEach { byId.remove(it) }
        // New rows go in after removals, so an id both removed and sent in the same pass survives
        // with its new content; a repeated id keeps its first position and last value.
        rows.associateByTo(byId) { it.id }
        val next = Snapshot(
            cursor = cursor,
            listedWholeAt = if (replacing) cursor else before.listedWholeAt,
            rows = byId.values.toList(),
        )
        dir.mkdirs()
        val target = file(library)
        val temp = File(dir, "${target.name}.tmp")
        // Write to a temp file, then swap it in atomically.
        temp.writeText(encode(next).toString())
        check(AtomicFiles.replace(temp, target)) { "mendeley annotations not saved" }
        // The stamp is read after the swap so the next load matches it and skips rereading the
        // file.
        cache[library] = target.lastModified() to next
    }

    private fun load(library: String): Snapshot {
        val f = file(library)
        if (!f.isFile) return Snapshot(null, null, emptyList())
        val stamp = f.lastModified()
        cache[library]?.let { (cachedStamp, snapshot) ->
            if (cachedStamp == stamp) return snapshot
        }
        // An unreadable or malformed file yields an empty snapshot, which is cached under its
        // stamp until the file changes.
        val snapshot = runCatching { decode(JSONObject(f.readText())) }
            .getOrDefault(Snapshot(null, null, emptyList()))
        cache[library] = stamp to snapshot
        return snapshot
    }

    private fun encode(snapshot: Snapshot): JSONObject = JSONObject().apply {
        putOpt("cursor", snapshot.cursor)
        putOpt("listedWholeAt", snapshot.listedWholeAt)
        put("rows", JSONArray(snapshot.rows.map { row ->
            JSONObject().apply {
                put("id", row.id)
                put("documentId", row.documentId)
                putOpt("filehash", row.filehash)
                put("kind", row.kind)
                put("page", row.page)
                put("text", row.text)
                put("color", row.colorArgb)
                put("top", row.top)
            }
        }))
    }

    private fun decode(root: JSONObject): Snapshot {
        val array = root.optJSONArray("rows") ?: JSONArray()
        // Rows missing id, documentId, kind or non-blank text are skipped.
        val rows = (0 until array.length()).mapNotNull { index ->
            val o = array.optJSONObject(index) ?: return@mapNotNull null
            MendeleyAnnotationRow(
                id = o.opt2("id") ?: return@mapNotNull null,
                documentId = o.opt2("documentId") ?: return@mapNotNull null,
                filehash = o.opt2("filehash"),
                kind = o.opt2("kind") ?: return@mapNotNull null,
                page = o.optInt("page", 1),
                text = o.opt2("text")?.takeIf { it.isNotBlank() }
                    ?: return@mapNotNull null,
                colorArgb = o.optInt("color", 0xFFFFE600.toInt()),
                top = o.optDouble("top", 0.0).takeUnless { it.isNaN() } ?: 0.0,
            )
        }
        return Snapshot(
            cursor = root.opt2("cursor"),
            listedWholeAt = root.opt2("listedWholeAt"),
            rows = rows,
        )
    }

    private fun JSONObject.opt2(name: String): String? =
        if (isNull(name)) null else optString(name).takeIf { it.isNotEmpty() }

    companion object {
        private val stores = HashMap<String, MendeleyAnnotationStore>()

        fun forAccount(context: Context, profileId: String): MendeleyAnnotationStore {
            val dir = File(AccountStore.accountDir(context, profileId), "mendeley-annotations")
            // One store per directory, so every caller shares the same lock and cache.
            return synchronized(stores) {
                stores.getOrPut(dir.absolutePath) { MendeleyAnnotationStore(dir) }
            }
        }
    }
}
