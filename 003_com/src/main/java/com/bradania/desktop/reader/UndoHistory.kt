package com.bradania.desktop.reader

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.bradania.mendeley.annotations.AnnotationSyncEngine
import com.bradania.mendeley.core.BradaniaCore
import org.json.JSONObject

/**
 * Undo/redo for one open document. Two edit kinds share one history so the
 * user gets a single linear undo, not two interleaved ones:
 *  - [Edit.Ink]: drawing changes, held as [InkChange] deltas.
 *  - [Edit.Annotations]: the core's annotation snapshot taken *before* an
 *    annotation mutation, kept as raw bytes.
 *
 * Notes:
 *  - Eraser calls sharing a nonzero gesture id merge into one entry.
 *  - Stroke ids can change after a round-trip; [renameStrokes] maps them forward.
 *  - After a sync `Outcome`, a snapshot still holds its pre-sync journal; undo
 *    would read edits as unpushed and re-push them. [rebaseAfterSync] settles it
 *    via `markSynced`, or drops annotation edits when the remote moved.
 */
class UndoHistory(private val depth: Int = DEPTH) {
    private val undoStack = ArrayDeque<Edit>()
    private val redoStack = ArrayDeque<Edit>()

    var canUndo by mutableStateOf(false)
        private set
    var canRedo by mutableStateOf(false)
        private set

    /** Record an already-applied edit and clear redo (a new edit branches). */
    fun record(edit: Edit) {
        undoStack.addLast(edit)
        // Oldest entries are dropped first once the stack passes depth; with depth 50, the 51st
        // record evicts the first.
        while (undoStack.size > depth) undoStack.removeFirst()
        redoStack.clear()
        refreshFlags()
    }

    /**
     * Record an eraser gesture as one entry. `eraseStroke` arrives one call per
     * overlapped stroke; calls with the same nonzero [gesture] id are merged
     * into the top entry instead of pushing a new one.
     */
    fun recordErase(erased: List<ErasedInk>, gesture: Long) {
        val last = undoStack.lastOrNull()
        // Gesture id 0 never merges, so each such call becomes its own entry.
        if (gesture != 0L && last is Edit.Ink && last.change is InkChange.Erased &&
            last.change.gesture == gesture
        ) {
            // Replaces the top entry in place without clearing redo, since the first call of the
            // gesture already cleared it.
            undoStack[undoStack.lastIndex] =
                Edit.Ink(InkChange.Erased(last.change.strokes + erased, gesture))
            return
        }
        record(Edit.Ink(InkChange.Erased(erased, gesture)))
    }

    /**
     * Move one edit from its stack through [revert] onto the other. [revert]
     * returns the edit that undoes what it applied (recorded on the other
     * stack), or null when nothing was there to apply. Returns false when the
     * stack was empty.
     */
    suspend fun step(direction: Direction, revert: suspend (Edit) -> Edit?): Boolean {
        val from = if (direction == Direction.UNDO) undoStack else redoStack
        val to = if (direction == Direction.UNDO) redoStack else undoStack
        // The edit leaves its stack before revert runs, so if revert throws, it is lost from both
        // stacks and the flags stay stale.
        val edit = from.removeLastOrNull() ?: return false
        // A null result still consumes the edit, so the step counts as taken and true is returned.
        revert(edit)?.let { to.addLast(it) }
        refreshFlags()
        return true
    }

    /** Rewrite stroke ids held in ink edits (no-op when the map is empty). */
    fun renameStrokes(renamed: Map<String, String>) {
        if (renamed.isEmpty()) return
        for (stack in listOf(undoStack, redoStack)) {
            for (i in stack.indices) {
                val edit = stack[i]
                if (edit is Edit.Ink) {
                    // Redo entries are rewritten too, since they refer to the same strokes.
                    stack[i] = Edit.Ink(InkEdits.renamed(edit.change, renamed))
                }
            }
        }
    }

    /**
     * Rebase held annotation snapshots after a sync. When the sync pulled or
     * hit conflicts, all annotation edits are dropped. Otherwise every row the
     * sync acknowledged is marked synced (`markSynced`) in each snapshot, so a
     * stale unpushed journal can't re-push as a create and duplicate.
     */
    fun rebaseAfterSync(outcome: AnnotationSyncEngine.Outcome) {
        // With no annotation snapshots held, the sync outcome is not parsed at all.
        if (undoStack.none { it is Edit.Annotations } && redoStack.none { it is Edit.Annotations }) return
        // A pull or conflict changed rows under the snapshots, so restoring one could overwrite
        // remote changes; dropping them is the only safe choice here.
        if (outcome.report.pulled > 0 || outcome.report.conflicts > 0) {
            undoStack.removeAll { it is Edit.Annotations }
            redoStack.removeAll { it is Edit.Annotations }
            refreshFlags()
            return
        }
        val synced = syncedRows(outcome.doc)
        // No settled rows means no snapshot could change, so the stacks are left as they are.
        if (synced.isEmpty()) return
        for (stack in listOf(undoStack, redoStack)) {
            for (i in stack.indices) {
                val edit = stack[i]
                if (edit is Edit.Annotations) {
                    stack[i] = Edit.Annotations(markSynced(edit.snapshot, synced))
                }
            }
        }
    }

    private fun refreshFlags() {
        canUndo = undoStack.isNotEmpty()
        canRedo = redoStack.isNotEmpty()
    }

    /** localId → (remoteId, ackedRemoteModified or lastModified) for rows the sync left settled. */
    private fun syncedRows(doc: ByteArray): Map<String, Pair<String, String?>> = runCatching {
        // Any parse failure in this block yields an empty map, which makes the rebase a no-op.
        val rows = JSONObject(String(doc, Charsets.UTF_8)).optJSONArray("annotations") ?: return emptyMap()
        (0 until rows.length()).mapNotNull { i ->
            val row = rows.getJSONObject(i)
            val remote = row.optString("mendeleyId").ifEmpty { null } ?: return@mapNotNull null
            // An empty pendingOp and "none" both count as settled; any other value keeps the row
            // out of the map.
            if (row.optString("pendingOp").isNotEmpty() && row.optString("pendingOp") != "none") {
                return@mapNotNull null // still owes an op
            }
            // Prefers the acked remote timestamp; falls back to lastModified, and to null when
            // both are empty, so putOpt then omits the field.
            row.optString("id") to (remote to row.optString("ackedRemoteModified").ifEmpty {
                row.optString("lastModified").ifEmpty { null }
            })
        }.toMap()
    }.getOrDefault(emptyMap())

    private fun markSynced(snapshot: ByteArray, synced: Map<String, Pair<String, String?>>): ByteArray {
        var snap = snapshot
        val rows = runCatching { JSONObject(String(snap, Charsets.UTF_8)).optJSONArray("annotations") }
            .getOrNull() ?: return snapshot
        for (i in 0 until rows.length()) {
            val row = rows.getJSONObject(i)
            val (remote, acked) = synced[row.optString("id")] ?: continue
            // Rows already settled with the same remote id are left untouched, so a second rebase
            // applies no extra markSynced ops.
            if (row.optString("pendingOp").isNotEmpty() && row.optString("pendingOp") != "none" ||
                row.optString("mendeleyId") != remote
            ) {
                val op = JSONObject().put("op", "markSynced").put("localId", row.optString("id"))
                    .put("remoteId", remote).putOpt("lastModified", acked)
                // A failed apply leaves the snapshot as it was and moves on to the next row.
                snap = runCatching {
                    // Each apply feeds on the previous result, so marks from earlier rows
                    // accumulate in one snapshot.
                    val applied = String(BradaniaCore.syncApply(snap, op.toString().toByteArray(Charsets.UTF_8)), Charsets.UTF_8)
                    JSONObject(applied).getString("doc").toByteArray(Charsets.UTF_8)
                }.getOrDefault(snap)
            }
        }
        return snap
    }

    enum class Direction { UNDO, REDO }

    sealed class Edit {
        /** Annotation snapshot taken *before* an annotation mutation. */
        class Annotations(val snapshot: ByteArray) : Edit()

        /** Ink delta. */
        class Ink(val change: InkChange) : Edit()
    }

    private companion object {
        // Default number of undo entries kept.
        const val DEPTH = 50
    }
}
