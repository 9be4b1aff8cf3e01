package com.bradania.zotero.annotations

import com.bradania.zotero.core.BradaniaCore
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Row-level undo for the annotation store.
 *
 * Rows are matched by id, not position, so a reordered array does not revert the wrong row.
 * Content is compared as JSON with keys sorted at every depth, so a reserialized row is not
 * mistaken for an edit. Array order is kept as the live document has it.
 */
object UndoSnapshots {

    /** Default apply hook: runs an op through the core and returns the resulting document. */
    val coreApply: (ByteArray, ByteArray) -> ByteArray = { doc, op ->
        JSONObject(String(BradaniaCore.syncApply(doc, op), Charsets.UTF_8))
            .getString("doc").toByteArray(Charsets.UTF_8)
    }

    /** Whether a sync actually reconciled anything. */
    fun spentBy(report: AnnotationSyncEngine.Report): Boolean =
        report.pulled > 0 || report.conflicts > 0

    // MARK: - Synced baselines

    /** Every mapped row that owes nothing, keyed by local id, with its Mendeley id and the stamp
     *  to mark it with: `ackedRemoteModified`, or `lastModified` when that is missing. An
     *  unparseable document yields no rows. */
    fun syncedRows(doc: ByteArray): Map<String, Pair<String, String?>> =
        runCatching {
            val rows = JSONObject(String(doc, Charsets.UTF_8)).optJSONArray("annotations")
                ?: return emptyMap()
            (0 until rows.length()).mapNotNull { i ->
                val row = rows.getJSONObject(i)
                // A row with no Mendeley id has never reached the server and has no baseline to
                // record.
                val remoteId = row.optString("mendeleyId").takeIf { it.isNotEmpty() }
                    ?: return@mapNotNull null
                if (owes(row)) return@mapNotNull null
                // A row with neither stamp maps to a null stamp, and `putOpt` in `markSynced` then
                // leaves `lastModified` out of the op.
                row.optString("id") to (remoteId to
                    (row.optString("ackedRemoteModified").takeIf { it.isNotEmpty() }
                        ?: row.optString("lastModified").takeIf { it.isNotEmpty() }))
            }.toMap()
        }.getOrDefault(emptyMap())

    /** Apply `markSynced` to every synced row that the snapshot still shows as owing an op or as
     *  mapped to a different Mendeley id. An op that fails to apply leaves the bytes as they were. */
    fun markSynced(
        snapshot: ByteArray,
        synced: Map<String, Pair<String, String?>>,
        apply: (ByteArray, ByteArray) -> ByteArray = coreApply,
    ): ByteArray {
        if (synced.isEmpty()) return snapshot
        val snap = runCatching { JSONObject(String(snapshot, Charsets.UTF_8)).optJSONArray("annotations") }
            .getOrNull() ?: return snapshot
        var out = snapshot
        for (i in 0 until snap.length()) {
            val row = snap.getJSONObject(i)
            val localId = row.optString("id")
            // Rows absent from `synced` are left alone, including rows that were never mapped.
            val (remoteId, stamp) = synced[localId] ?: continue
            // Already at the synced baseline: nothing to mark.
            if (!owes(row) && row.optString("mendeleyId") == remoteId) continue
            val op = JSONObject()
                .put("op", "markSynced")
                .put("localId", localId)
                .put("remoteId", remoteId)
                .putOpt("lastModified", stamp)
            // Each op is applied to the output of the previous one, so marks accumulate; a
            // throwing op is skipped and later rows are still marked.
            out = runCatching { apply(out, op.toString().toByteArray(Charsets.UTF_8)) }
                .getOrDefault(out)
        }
        return out
    }

    /** Ids whose content differs between the two snapshots. Absence on one side counts as
     *  changed, so a row created or deleted after the snapshot is included. */
    fun changedRows(before: ByteArray, after: ByteArray): Set<String> {
        val was = rowsById(before)
        val now = rowsById(after)
        return (was.keys + now.keys).filterTo(HashSet()) { id ->
            val a = was[id]
            val b = now[id]
            // A row present in both snapshots with only reordered keys compares equal; an id on
            // one side only is always reported.
            a == null || b == null || canonical(a) != canonical(b)
        }
    }

    /** `doc` with every changed row reverted from `snapshot` and everything else kept. A changed
     *  row missing from the snapshot is dropped; a changed row missing from `doc` is restored from
     *  the snapshot. A changed row that is tombstoned in `doc` but was live in `before` is kept as
     *  it is. A restored row that is mapped to a Mendeley id keeps the live row's sync state. */
    fun rowLevel(doc: ByteArray, snapshot: ByteArray, before: ByteArray, changed: Set<String>): ByteArray {
        if (changed.isEmpty()) return doc
        val root = JSONObject(String(doc, Charsets.UTF_8))
        val rows = root.optJSONArray("annotations") ?: JSONArray()
        val wanted = rowsById(snapshot)
        val was = rowsById(before)
        val out = JSONArray()
        val seen = HashSet<String>()
        for (i in 0 until rows.length()) {
            val row = rows.getJSONObject(i)
            val id = row.optString("id")
            seen.add(id)
            if (id !in changed) {
                out.put(row)
                continue
            }
            // A tombstone made after `before` is a local delete, not part of what the undo
            // reverts; keeping it stops the undo from resurrecting a row the user deleted since. A
            // row with no entry in `before` is not kept here and falls through to the snapshot.
            if (tombstoned(row) && was[id]?.let(::tombstoned) == false) {
                out.put(row)
                continue
            }
            // A row absent from the snapshot was created after it and is dropped.
            val old = wanted[id] ?: continue
            // The Mendeley id and the rest of the sync state are server state: keep the live row's.
            out.put(if (row.optString("mendeleyId").isNotEmpty()) withSyncStateOf(old, row) else old)
        }
        // Changed rows that no longer exist in `doc` are appended after the live order, in the
        // iteration order of `changed`, so restored rows land at the end rather than at their old
        // position.
        for (id in changed) if (id !in seen) wanted[id]?.let(out::put)
        root.put("annotations", out)
        return root.toString().toByteArray(Charsets.UTF_8)
    }

    /** Sync bookkeeping taken from the live row when a snapshot row is restored. */
    private val SYNC_STATE = listOf(
        "mendeleyId", "pendingOp", "lastModified", "ackedRemoteModified", "conflictKind",
    )

    /** Server-identity fields removed from a row that has to be created again. */
    private val SERVER_ID = listOf("mendeleyId", "ackedRemoteModified", "conflictKind")

    /** [recreatingSentDeletes]'s output. `renames` is new localId → old localId. */
    class Revert(val snapshot: ByteArray, val renames: List<Pair<String, String>>)

    /** Rewrites rows in [snapshot] whose Mendeley id is listed in [doc]'s
     *  `suppressedRemoteAnnotationIDs`. A live snapshot row whose current row is tombstoned, owes
     *  nothing and is mapped to such an id gets a fresh local id and a pending create. Otherwise a
     *  snapshot row mapped to such an id, whose current row has no Mendeley id, loses its server
     *  identity and takes the current row's pending op, or a create. Returns [snapshot] unchanged
     *  when nothing applies or either document cannot be read. */
    fun recreatingSentDeletes(
        doc: ByteArray,
        snapshot: ByteArray,
        mint: () -> String = { UUID.randomUUID().toString() },
    ): Revert {
        val current = runCatching { JSONObject(String(doc, Charsets.UTF_8)) }.getOrNull()
            ?: return Revert(snapshot, emptyList())
        val gone = current.optJSONArray("suppressedRemoteAnnotationIDs")?.let { a ->
            (0 until a.length()).mapTo(HashSet()) { a.optString(it) }
        } ?: emptySet()
        if (gone.isEmpty()) return Revert(snapshot, emptyList())
        val rows = current.optJSONArray("annotations")?.let(::byId).orEmpty()
        val root = runCatching { JSONObject(String(snapshot, Charsets.UTF_8)) }.getOrNull()
            ?: return Revert(snapshot, emptyList())
        val wanted = root.optJSONArray("annotations") ?: return Revert(snapshot, emptyList())
        val renames = ArrayList<Pair<String, String>>()
        var stripped = false
        for (i in 0 until wanted.length()) {
            val row = wanted.getJSONObject(i)
            if (tombstoned(row)) continue
            val cur = rows[row.optString("id")]
            // The live row was deleted and the delete already went out, so its Mendeley id is gone
            // on the server; the restored row must be a new annotation under a new local id, or it
            // would collide with the tombstone that still holds the old id.
            if (cur != null && tombstoned(cur) && !owes(cur) &&
                cur.optString("mendeleyId").let { it.isNotEmpty() && it in gone }
            ) {
                val old = row.optString("id")
                // The old id stays as a prefix, so an id "a1" with mint "x" becomes
                // "a1~recreated-x"; `renames` records ("a1~recreated-x", "a1") for the caller.
                val fresh = "$old~recreated-${mint()}"
                row.put("id", fresh)
                row.put("pendingOp", "create")
                SERVER_ID.forEach(row::remove)
                renames += fresh to old
                continue
            }
            // The snapshot row is mapped to a suppressed id; unless the live row is mapped too,
            // drop the mapping so the row is sent again.
            val fresh = row.optString("mendeleyId")
            if (fresh.isEmpty() || fresh !in gone) continue
            // If the live row is still mapped, the server identity is current and the row is left
            // as the snapshot has it.
            if (cur != null && cur.optString("mendeleyId").isNotEmpty()) continue
            SERVER_ID.forEach(row::remove)
            // A pending op the live row already owes is kept, so an update stays an update; with
            // none, the row is sent as a create.
            row.put("pendingOp", cur?.optString("pendingOp")?.takeIf { it.isNotEmpty() } ?: "create")
            stripped = true
        }
        // Returning the original bytes, not a reserialization, keeps the snapshot byte-identical
        // when nothing was rewritten.
        if (renames.isEmpty() && !stripped) return Revert(snapshot, emptyList())
        return Revert(root.toString().toByteArray(Charsets.UTF_8), renames)
    }

    /** A copy of the snapshot row carrying the live row's sync state; sync keys the live row
     *  lacks are removed. */
    private fun withSyncStateOf(snap: JSONObject, cur: JSONObject): JSONObject {
        // Copied through a string so that editing the sync keys never touches the snapshot row,
        // which is shared with the map built from the snapshot.
        val row = JSONObject(snap.toString())
        for (key in SYNC_STATE) {
            // Removing keys the live row lacks keeps a stale mapping or pending op from the
            // snapshot from coming back.
            if (cur.has(key)) row.put(key, cur.get(key)) else row.remove(key)
        }
        return row
    }

    /**
     * An explicit JSON null counts as not tombstoned, the same as an absent key.
     */
    private fun tombstoned(row: JSONObject): Boolean =
        row.has("tombstonedAt") && !row.isNull("tombstonedAt")

    private fun rowsById(bytes: ByteArray): Map<String, JSONObject> =
        runCatching { JSONObject(String(bytes, Charsets.UTF_8)).optJSONArray("annotations")?.let(::byId) }
            .getOrNull().orEmpty()

    /**
     * Duplicate ids collapse to the last row with that id; rows without an id share the
     * empty-string key.
     */
    private fun byId(rows: JSONArray) = (0 until rows.length())
        .map { rows.getJSONObject(it) }
        .associateBy { it.optString("id") }

    /** Object keys sorted at every depth: equality that survives a reserialize. */
    private fun canonical(value: Any?): String = when (value) {
        is JSONObject -> value.keys().asSequence().sorted()
            .joinToString(",", "{", "}") { "${JSONObject.quote(it)}:${canonical(value.opt(it))}" }
        is JSONArray -> (0 until value.length()).joinToString(",", "[", "]") { canonical(value.opt(it)) }
        is String -> JSONObject.quote(value)
        else -> value.toString()
    }

    /**
     * Both an empty string and "none" mean nothing is owed.
     */
    private fun owes(row: JSONObject): Boolean =
        row.optString("pendingOp").let { it.isNotEmpty() && it != "none" }
}
