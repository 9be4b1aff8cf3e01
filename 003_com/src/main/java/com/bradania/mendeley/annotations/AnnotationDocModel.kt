package com.bradania.mendeley.annotations

import android.graphics.RectF
import android.os.Build
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.bradania.mendeley.core.BradaniaCore
import com.bradania.mendeley.observability.Milestones
import com.bradania.mendeley.observability.ReadingTally
import com.bradania.mendeley.text.CjkText
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * The parsed view of one annotation document: its highlights, change log and pending push count.
 * Edits run through the core's mutators under a single lock and are adopted back into this model.
 */
class AnnotationDocModel(
    private val store: AnnotationSidecarStore?,
) {
    var doc: ByteArray? = null
        private set

    /** The latest parsed highlights of the document. */
    var highlights: List<StoredHighlight> by mutableStateOf(emptyList())
        private set

    /** The change-log rows parsed from the document. */
    var history: List<HistoryRow> by mutableStateOf(emptyList())
        private set

    /** One change-log row: [summary] is the core's readable line; [kind] is the object
     *  ("highlight"/"underline"/"note"/"sticky_note"). */
    data class HistoryRow(
        val id: String,
        val at: String,
        val action: String,
        val kind: String?,
        val page: Int?,
        val summary: String?,
        /** The acting device's display name. */
        val actor: String,
        /** True when the entry carries a recorded `before` and its action is restorable. */
        val restorable: Boolean,
    ) {
        /** Summary with runs of spaces collapsed; sticky-note text keeps its own spacing. */
        val displaySummary: String?
            get() = summary?.let { if (kind == "sticky_note") it else CjkText.collapseSpaces(it) }
    }

    private class Rows(
        val highlights: List<StoredHighlight>,
        val history: List<HistoryRow>,
        val pendingPushCount: Int,
    )

    companion object {
        private const val TAG = "BradaniaAnnotations"
        /** The acting-device name stamped on every mutation ("Android (<Build.MODEL>)"). */
        val ACTOR: String = "Android (${Build.MODEL})"

        /** The change-log actions whose recorded `before` state can be restored. */
        private val RESTORABLE_ACTIONS =
            setOf(
                "deleted",
                "updated",
                "syncedFromRemote",
                "conflictKeptRemote",
            )
    }

    /** Whether this model is backed by a persistent sidecar store (false ⇒ in-memory only). */
    val persistent: Boolean get() = store != null

    /** Records successful edits made during a sync so they can be replayed onto its outcome. */
    private val replay = SyncReplay { doc, pairs -> renameRows(doc, pairs) }

    /**
     * Mutable and internal so the replay rename step can be swapped out; the default hands the
     * core the renamed id pairs.
     */
    internal var renameRows: (ByteArray, List<Pair<String, String>>) -> ByteArray =
        { doc, pairs ->
            try {
                BradaniaCore.annotationsRename(
                    doc,
                    SyncReplay.renameParams(pairs),
                )
            } catch (e: UnsatisfiedLinkError) {
                // Without the native library a rename leaves the document as it was, so sync still
                // finishes.
                Log.w(TAG, "rename unavailable: ${e.javaClass.simpleName}")
                doc
            }
        }

    /** Called after every adopted document change. */
    var onChanged: (() -> Unit)? = null

    /**
     * Called with the pre-edit bytes of a user edit, inside the mutation lock, before the edit's
     * result is adopted.
     */
    var onBeforeEdit: ((ByteArray) -> Unit)? = null

    /** The document's count of changes not yet pushed. */
    var pendingPushCount by mutableIntStateOf(0)
        private set

    /** Local usage tally. */
    var tally: ReadingTally? = null

    /**
     * Callers must hold the lock. The store is written before the bytes are parsed, so the state
     * fields and onChanged always follow a successful save.
     */
    private suspend fun adoptLocked(updated: ByteArray) {
        store?.save(updated)
        // Parse off the calling thread.
        val rows =
            withContext(Dispatchers.Default) {
                Rows(
                    parseVisibleHighlights(updated),
                    parseHistory(updated),
                    runCatching {
                        // A document that is not JSON, or has no readable count, shows zero
                        // pending pushes rather than failing the adopt.
                        com.bradania.mendeley.annotations.pendingPushCount(JSONObject(String(updated, Charsets.UTF_8)))
                    }.getOrDefault(0),
                )
            }
        // Every visible field is assigned after parsing ends, so observers never see highlights
        // from one document and history from another.
        doc = updated
        highlights = rows.highlights
        history = rows.history
        pendingPushCount = rows.pendingPushCount
        onChanged?.invoke()
    }

    /** Reads the sidecar and parses its rows; a no-op without a store. */
    suspend fun load() {
        // With no store, doc stays null, so every transform afterwards returns false.
        val s = store ?: return
        // Parsing here runs on the caller's context, unlike adoptLocked, and takes no lock.
        doc =
            s.load().also {
                highlights = parseVisibleHighlights(it)
                history = parseHistory(it)
                pendingPushCount =
                    runCatching {
                        com.bradania.mendeley.annotations.pendingPushCount(JSONObject(String(it, Charsets.UTF_8)))
                    }.getOrDefault(0)
            }
    }

    /**
     * The current document bytes for sync; for a persistent document this also starts recording
     * edits for replay onto the sync outcome.
     */
    suspend fun beginSync(): ByteArray? =
        lock.withLock {
            val current = doc
            // Replay is recorded only when a document exists and is persisted; an in-memory model
            // returns its bytes with nothing to replay.
            if (current != null && store != null) replay.begin()
            current
        }

    /** Replays the recorded edits onto the sync outcome and adopts the result. */
    suspend fun finishSync(outcome: ByteArray) {
        // Edits recorded since beginSync are replayed inside the same lock, so no new edit can
        // land between the replay and the adoption of its result.
        lock.withLock {
            val result =
                withContext(Dispatchers.Default) {
                    replay.replayOnto(
                        outcome,
                        onSkipped = { error ->
                            Log.w(TAG, "replay onto sync outcome: ${error.javaClass.simpleName}")
                        },
                    )
                }
            adoptLocked(result)
        }
    }

    /** Stops recording edits for replay. */
    fun abortSync() = replay.abort()

    /** Adopt new document bytes (persisting + re-parsing). */
    suspend fun adopt(updated: ByteArray) {
        lock.withLock {
            adoptLocked(updated)
        }
    }

    /** Serializes the whole sidecar mutation pass without blocking the calling coroutine. */
    private val lock = Mutex()

    /**
     * Applies [op] to the current document under the lock, then saves and adopts the result.
     * A no-op before [load] or without a store.
     */
    internal suspend fun mutate(
        tag: String,
        op: (ByteArray) -> ByteArray,
    ) {
        transform(tag, notifyEdit = true, op = op)
    }

    /** Apply a portable Bradania archive in the same mutation/refresh path as ordinary edits. */
    suspend fun applyArchive(
        archive: ByteArray,
        bindToMendeley: Boolean,
    ): Boolean {
        // Archive application does not call onBeforeEdit, but a successful one is still recorded
        // for replay like any edit.
        val params = wire(JSONObject().put("bindToMendeley", bindToMendeley))

        return transform("archive", notifyEdit = false) {
            BradaniaCore.archiveApply(it, archive, params)
                ?: throw IllegalStateException("not a readable archive")
        }
    }

    /** Lock/apply/save/adopt one complete logical mutation; returns whether [op] succeeded.
     * [notifyEdit] reports the pre-edit bytes to [onBeforeEdit]. */
    private suspend fun transform(
        tag: String,
        notifyEdit: Boolean,
        op: (ByteArray) -> ByteArray,
    ): Boolean {
        // Without a store the document is never loaded, so nothing can be transformed.
        if (store == null) return false
        // The lock spans read, op, save, parse and adopt, so two edits never start from the same
        // base bytes and neither result is lost.
        return lock.withLock {
            // Before load the document is null; the call then does nothing and returns false.
            val current = doc ?: return@withLock false
            // A throwing op leaves the document, highlights and replay log untouched; only the
            // failure is logged and false returned.
            val result = runCatching { op(current) }
            result
                .onSuccess { updated ->
                    if (notifyEdit) onBeforeEdit?.invoke(current)
                    adoptLocked(updated)
                    // Record the successful edit so it can be replayed onto a sync outcome.
                    replay.record(op, current, updated)
                }.onFailure { Log.e(TAG, "$tag failed", it) }
            result.isSuccess
        }
    }

    /** Reverts the document to [snapshot] through the core, logging it as [action]. */
    suspend fun revert(
        snapshot: ByteArray,
        action: String,
    ) {
        val params = wire(JSONObject().put("action", action).put("actorDisplayName", ACTOR))

        // A revert does not call onBeforeEdit, so it produces no pre-edit snapshot of its own.
        transform("revert", notifyEdit = false) { current ->
            BradaniaCore.annotationsRevert(
                current,
                snapshot,
                params,
            )
        }
    }

    /** Restores the change-log entry [entryId]. */
    suspend fun restoreFromHistory(entryId: String) {
        mutate("restore") {
            BradaniaCore.annotationsRestore(it, wire(JSONObject().put("entryId", entryId).put("actorDisplayName", ACTOR)))
        }
    }

    // ─── Mutations — each runs through the core and adopts the result. ──

    /** Adds an annotation; without a store it is only kept in memory. */
    suspend fun add(
        kind: String,
        positions: List<AnnotationPosition>,
        text: String?,
        pageIndex: Int,
        pageRects: List<RectF>,
        colorRGB: Triple<Int, Int, Int>?,
        anchor: JSONObject? = null,
    ) {
        addRow(kind, positions, text, pageIndex, pageRects, colorRGB, anchor)
        tally?.annotationAdded(kind)
        Milestones.reach(Milestones.Step.FIRST_ANNOTATION)
    }

    /**
     * Adds an annotation as [add] does and returns the id of the row it made, or null when no new
     * row appeared (no document, or a failed write).
     */
    suspend fun annotate(
        kind: String,
        positions: List<AnnotationPosition>,
        pageIndex: Int,
        pageRects: List<RectF>,
        text: String?,
        colorRGB: Triple<Int, Int, Int>?,
        anchor: JSONObject? = null,
    ): String? {
        val before = highlights.mapTo(HashSet()) { it.id }
        add(kind, positions, text, pageIndex, pageRects, colorRGB, anchor)
        return highlights.firstOrNull { it.id !in before }?.id
    }

    private suspend fun addRow(
        kind: String,
        positions: List<AnnotationPosition>,
        text: String?,
        pageIndex: Int,
        pageRects: List<RectF>,
        colorRGB: Triple<Int, Int, Int>?,
        anchor: JSONObject?,
    ) {
        val s = store
        if (s == null) {
            // In-memory path for a document without a sidecar store.
            val color = if (kind == "underline") 0xFF3679E0.toInt() else 0xFFFFE600.toInt()
            val rangeJson = anchor?.optJSONObject("range")
            val blockId = anchor?.optString("blockID")?.takeIf { it.isNotEmpty() }
            // For example location 10 and length 5 give 10 until 15; a zero length gives an empty
            // range, which becomes null.
            val local = rangeJson?.let { it.optInt("location") until (it.optInt("location") + it.optInt("length")) }?.takeIf { !it.isEmpty() }
            highlights =
                highlights +
                StoredHighlight(
                    "local-${System.nanoTime()}",
                    kind,
                    color,
                    text,
                    null,
                    pageIndex,
                    pageRects,
                    anchorBlockId = blockId,
                    anchorRange = local,
                )
            return
        }
        // The core stamps ACTOR as the acting device on the new row.
        mutate("add") { s.addAnnotation(it, kind, positions, text, ACTOR, colorRGB, anchor) }
    }

    /** Remove an annotation (by id; from the document on a persistent doc, the in-memory list else). */
    suspend fun delete(id: String) {
        // The tally counts the call before the delete is tried, so a failed delete is counted too.
        tally?.annotationDeleted()
        if (store == null) {
            // Removing an unknown id leaves the list unchanged.
            highlights = highlights.filterNot { it.id == id }
            return
        }
        mutate("delete") { BradaniaCore.annotationsDelete(it, wire(baseParams(id))) }
    }

    /** Recolours an annotation. */
    suspend fun setColor(
        id: String,
        rgb: Triple<Int, Int, Int>,
    ) {
        mutate("set color") {
            // The core receives the colour as {r, g, b} alongside the id and actor.
            val (r, g, b) = rgb
            val params = baseParams(id).put("color", JSONObject().put("r", r).put("g", g).put("b", b))
            BradaniaCore.annotationsSetColor(it, wire(params))
        }
    }

    /** Replaces an annotation's text. */
    suspend fun updateText(
        id: String,
        text: String,
    ) {
        mutate("note edit") { BradaniaCore.annotationsUpdateText(it, wire(baseParams(id).put("text", text))) }
    }

    /**
     * Clears the note a markup carries: the sticky note [id] is removed, so the markup is left
     * without a note (a cleared markup note is deleted, as [com.bradania.mendeley.reader.MarkupNotes.write] plans).
     */
    suspend fun clearMarkupNote(id: String) = delete(id)

    /** Applies a re-anchor plan's wire body (moves plus actor) to the stored annotations. */
    suspend fun applyWire(wire: ByteArray) {
        mutate("reanchor") { BradaniaCore.annotationsReanchor(it, wire) }
    }

    /** Move a sticky note to (`x`, `y`) on a 1-based page. */
    suspend fun moveSticky(
        id: String,
        page1Based: Int,
        x: Double,
        y: Double,
    ) {
        // page1Based is passed as given; callers must convert from 0-based page indices.
        mutate("sticky move") {
            BradaniaCore.annotationsMoveSticky(it, wire(baseParams(id).put("page", page1Based).put("x", x).put("y", y)))
        }
    }

    /**
     * Resolve a sync conflict. [keepLocal] ⇒ "keepLocal"; otherwise "keepRemote" against
     * [remoteListJson].
     */
    suspend fun resolveConflict(
        id: String,
        keepLocal: Boolean,
        remoteListJson: String,
    ) {
        mutate("resolve") {
            val params = baseParams(id).put("choice", if (keepLocal) "keepLocal" else "keepRemote")
            // The remote list is sent as UTF-8 bytes apart from the params.
            BradaniaCore.annotationsResolve(it, wire(params), remoteListJson.toByteArray(Charsets.UTF_8))
        }
    }

    /**
     * Every edit sends localId and the actor name; the callers add their own fields to this
     * object.
     */
    private fun baseParams(id: String) = JSONObject().put("localId", id).put("actorDisplayName", ACTOR)

    private fun wire(obj: JSONObject): ByteArray = obj.toString().toByteArray(Charsets.UTF_8)

    private fun parseHistory(doc: ByteArray): List<HistoryRow> {
        return try {
            val root = JSONObject(String(doc, Charsets.UTF_8))
            // A document with no changeLog array has no history rows.
            val log = root.optJSONArray("changeLog") ?: return emptyList()
            (0 until log.length()).map { i ->
                val e = log.getJSONObject(i)
                val action = e.optString("action")
                HistoryRow(
                    id = e.getString("id"),
                    at = e.optString("at"),
                    action = action,
                    kind = e.optString("kind").ifEmpty { null },
                    page = if (e.has("page")) e.getInt("page") else null,
                    summary = e.optString("summary").ifEmpty { null },
                    actor = e.optString("actorDisplayName"),
                    // Only entries with a recorded `before` and a restorable action.
                    restorable =
                        e.has("before") &&
                            action in
                            RESTORABLE_ACTIONS,
                )
            }
        } catch (e: Throwable) {
            // Catch `Throwable`, not `Exception`: an unreadable history log degrades to "no rows".
            emptyList()
        }
    }
}
