/*
 * Supports undo across syncs. syncedRows takes, from a document after a sync, every mapped row
 * that owes nothing. markSynced then sends a markSynced op through the apply hook for each such
 * row that an older snapshot still shows as owing or mapped differently. coreApply reads the new
 * document from the "doc" field of the core's JSON answer. spentBy looks only at pulled and
 * conflicting counts.
 */
package com.bradania.mendeley.annotations

import com.bradania.mendeley.core.BradaniaCore
import org.json.JSONObject

/**
 * Row-level undo for the annotation store: what the undo history asks of a sync.
 *
 * Rows are matched by id, not position, so a reordered array does not mark the wrong row.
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
            // A document without an annotations array yields no rows; this return leaves
            // syncedRows itself, since runCatching is inline. A non-object element throws, and
            // getOrDefault then empties the whole result.
            val rows = JSONObject(String(doc, Charsets.UTF_8)).optJSONArray("annotations")
                ?: return emptyMap()
            (0 until rows.length()).mapNotNull { i ->
                val row = rows.getJSONObject(i)
                // A row with no Mendeley id has never reached the server and has no baseline to
                // record.
                val remoteId = row.optString("mendeleyId").takeIf { it.isNotEmpty() }
                    ?: return@mapNotNull null
                // Example: a row with id a, mendeleyId M1, pendingOp "none" and lastModified t1
                // maps a to (M1, t1). An ackedRemoteModified t2 would win over t1.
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
        // Nothing synced: the snapshot bytes come back unchanged.
        if (synced.isEmpty()) return snapshot
        // An unparseable snapshot, or one without annotations, is also returned as is.
        val snap = runCatching { JSONObject(String(snapshot, Charsets.UTF_8)).optJSONArray("annotations") }
            .getOrNull() ?: return snapshot
        // Rows are decided from the parsed original snapshot, while each op is applied to out,
        // which gathers every successful mark.
        var out = snapshot
        for (i in 0 until snap.length()) {
            val row = snap.getJSONObject(i)
            val localId = row.optString("id")
            // Rows absent from `synced` are left alone, including rows that were never mapped.
            val (remoteId, stamp) = synced[localId] ?: continue
            // Already at the synced baseline: nothing to mark.
            if (!owes(row) && row.optString("mendeleyId") == remoteId) continue
            // For row a owing an update, with synced a to (M1, t1), the op carries localId a,
            // remoteId M1 and lastModified t1. A null stamp leaves lastModified out.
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

    /**
     * Both an empty string and "none" mean nothing is owed.
     */
    private fun owes(row: JSONObject): Boolean =
        row.optString("pendingOp").let { it.isNotEmpty() && it != "none" }
}
