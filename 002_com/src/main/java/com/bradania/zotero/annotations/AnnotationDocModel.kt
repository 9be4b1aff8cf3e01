package com.bradania.zotero.annotations

import android.graphics.RectF
import android.os.Build
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import com.bradania.zotero.core.BradaniaCore
import com.bradania.zotero.observability.Analytics
import com.bradania.zotero.observability.Milestones
import com.bradania.zotero.observability.ReadingTally
import com.bradania.mendeley.text.CjkText
import com.bradania.zotero.ui.singletonIntStateOf
import com.bradania.zotero.ui.singletonStateOf
import com.bradania.zotero.util.SidecarFile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import com.bradania.mendeley.annotations.AnnotationPosition
import com.bradania.mendeley.annotations.AnchorBackfill
import com.bradania.mendeley.annotations.ReanchorPlan
import com.bradania.mendeley.annotations.StructuralAnchor

/**
 * Owns the annotation sidecar for one open document. Holds the opaque sidecar bytes, the decoded
 * highlight and history rows for the UI, and applies every mutation through
 * [AnnotationSidecarStore].
 *
 * [store] is null when the document has no file-backed identity: it works in memory and edits
 * never persist.
 */
class AnnotationDocModel(private val store: AnnotationSidecarStore?) {

    /** The sidecar bytes as last published. */
    var doc: ByteArray? = null
        private set

    var highlights by singletonStateOf<List<StoredHighlight>>(emptyList())
        private set

    /** The change-log rows, decoded from the same bytes as [highlights]. */
    var history by singletonStateOf<List<HistoryRow>>(emptyList())
        private set

    private val saveLock = Mutex()

    @Volatile
    private var pass: AnnotationSidecarStore.Pass? = null

    private var ownEditsInPass = 0

    /** Renames rows in the sidecar bytes; replaceable for tests. */
    internal var renameRows: (ByteArray, List<Pair<String, String>>) -> ByteArray =
        AnnotationSidecarStore.coreRename

    /** Reverts rows to a snapshot; replaceable for tests. */
    internal var revertRows: (current: ByteArray, snapshot: ByteArray, params: ByteArray) -> ByteArray =
        { doc, snapshot, params -> BradaniaCore.annotationsRevert(doc, snapshot, params) }

    /** Called after a publish that asked to notify, once the new state is in place. */
    var onChanged: (() -> Unit)? = null

    /** Called with the bytes before a user edit lands ([mutate]). */
    var onBeforeEdit: ((doc: ByteArray) -> Unit)? = null

    /** Called when bytes read from the store differ from the bytes on screen. */
    var onForeignChange: (() -> Unit)? = null

    /** Local edits waiting for the next sync. */
    var pendingPushCount by singletonIntStateOf(0)
        private set

    /** Counts added and deleted annotations; null when nothing is tallied. */
    var tally: ReadingTally? = null

    val persistent: Boolean get() = store != null

    suspend fun load() {
        val store = store ?: return
        // The load is read and published under the lock so it cannot interleave with a mutation on
        // the same bytes.
        saveLock.withLock {
            val bytes = store.load()
            // On a first load doc is null and noteForeign returns false, so onForeignChange is
            // only raised on a reload that finds new bytes.
            noteForeign(bytes)
            publish(bytes, notifyChange = false)
        }
    }

    // MARK: - Sync sequencing
    //
    // While a pass is open, edits made through [mutate] are replayed onto the pass's outcome
    // when [finishSync] runs.

    /**
     * Open a pass and return the bytes the sync should start from. Returns the current bytes
     * without a pass when there is no store, and null when nothing is loaded.
     */
    suspend fun beginSync(): ByteArray? = saveLock.withLock {
        // Nothing loaded means there is nothing to sync from, so no pass is opened.
        val current = doc ?: return@withLock null
        // Without a store the in-memory bytes are the sync base and no pass is needed.
        val store = store ?: return@withLock current
        // Only one pass is open at a time; a pass left by an earlier beginSync is aborted before a
        // new one starts.
        pass?.abort()
        val started = store.beginPass(renameRows, current)
        pass = started
        // Edits counted for an earlier pass must not inflate the count for this one.
        ownEditsInPass = 0
        // The pass may start from bytes another writer stored; those are shown without notifying
        // so the sync base matches the screen.
        showIfForeign(started.base)
        started.base
    }

    /** Persist [outcome] through the open pass, or save it directly when no pass is open. */
    suspend fun finishSync(outcome: ByteArray) {
        saveLock.withLock {
            val open = pass
            // The pass is cleared before finishing so a throw from finish cannot leave a stale
            // pass for the next beginSync.
            pass = null
            if (open == null) {
                store?.save(outcome)
                publish(outcome)
                return
            }
            val finish = open.finish(outcome) { e ->
                runCatching { Log.w(TAG, "replay onto sync outcome: ${e.javaClass.simpleName}") }
            }
            // More replayed edits than our own means someone else wrote during the pass
            if (finish.replayed > ownEditsInPass) onForeignChange?.invoke()
            publish(finish.doc)
        }
    }

    /** The sync failed after [beginSync]: release the pass. */
    fun abortSync() {
        // abortSync takes no lock, so it can run while another call holds saveLock.
        pass?.abort()
        pass = null
    }

    /** Swap in externally produced bytes and persist them. */
    suspend fun adopt(updated: ByteArray) {
        saveLock.withLock {
            store?.save(updated)
            publish(updated)
        }
    }

    private suspend fun publish(updated: ByteArray, notifyChange: Boolean = true) {
        // Decode off the calling thread
        val snapshot = withContext(Dispatchers.Default) { publishRows(updated, this@AnnotationDocModel) }
        // doc is set only after decoding succeeds; a decode that throws leaves the previous bytes
        // and rows in place.
        doc = updated
        highlights = snapshot.highlights
        history = snapshot.history
        pendingPushCount = snapshot.pendingPushCount
        // load and showIfForeign pass false, so only edits and sync results raise onChanged.
        if (notifyChange) onChanged?.invoke()
    }

    /** True, after raising [onForeignChange], when [bytes] are not the bytes on screen. */
    private fun noteForeign(bytes: ByteArray): Boolean {
        val shown = doc ?: return false
        // Identity is checked first so the common case of the same array skips the byte
        // comparison.
        val foreign = shown !== bytes && !shown.contentEquals(bytes)
        if (foreign) onForeignChange?.invoke()
        return foreign
    }

    /** Like [noteForeign], and also shows the foreign bytes without notifying. */
    private suspend fun showIfForeign(bytes: ByteArray): Boolean {
        val foreign = noteForeign(bytes)
        if (foreign) publish(bytes, notifyChange = false)
        return foreign
    }

    // MARK: - Mutations

    /** A user edit: runs [op] on the sidecar bytes and raises [onBeforeEdit] when it changes them. */
    internal suspend fun mutate(tag: String, op: (ByteArray) -> ByteArray) {
        transform(tag, notifyEdit = true, op = op)
    }

    /** Apply an archive to the sidecar. Returns whether the apply went through. */
    suspend fun applyArchive(archive: ByteArray, bindToZotero: Boolean): Boolean {
        val params = wire(JSONObject().put("bindToZotero", bindToZotero))
        val change = transform("archive", notifyEdit = false) { doc ->
            BradaniaCore.archiveApply(doc, archive, params) ?: throw IllegalStateException("not a readable archive")
        }
        return change != null
    }

    /**
     * Runs [op] on the shown bytes through [AnnotationSidecarStore.update] and publishes the
     * result. Returns null when there is no store or nothing is loaded, and, when nothing changed,
     * also when the op threw or (with [onlyOnWhatIsShown]) the stored bytes were not the shown ones.
     *
     * [replayAs] builds the op used to replay this change onto other bytes.
     */
    private suspend fun transform(
        tag: String,
        notifyEdit: Boolean,
        onlyOnWhatIsShown: Boolean = false,
        replayAs: ((before: ByteArray, after: ByteArray) -> (ByteArray) -> ByteArray)? = null,
        op: (ByteArray) -> ByteArray,
    ): SidecarFile.Change? {
        val store = store ?: return null
        return saveLock.withLock {
            val shown = doc ?: return@withLock null
            var failure: Throwable? = null
            var stale = false
            // The store may hand the op bytes other than the shown ones; the op always runs on
            // what the store passes in, never on the shown copy.
            val change = store.update(shown, replayAs) { before ->
                if (onlyOnWhatIsShown && before !== shown && !before.contentEquals(shown)) {
                    // The op was built against the shown bytes; leave other bytes alone
                    stale = true
                    before
                } else {
                    try {
                        op(before)
                    } catch (t: Exception) {
                        failure = t
                        before
                    }
                }
            }
            failure?.let { error -> runCatching { Log.e(TAG, "$tag failed", error) } }
            if (!change.changed) {
                // Even when nothing changed, the store may hold newer bytes than the screen; they
                // are shown so the next edit starts from them.
                showIfForeign(change.before)
                // With the op unchanged, a throw or a stale revert yields null, so callers such as
                // applyArchive report failure even though the store was reached.
                return@withLock if (failure == null && !stale) change else null
            }
            // A change on bytes other than the shown ones still raises onForeignChange before the
            // edit is published.
            noteForeign(change.before)
            if (notifyEdit) onBeforeEdit?.invoke(change.before)
            // Counted only while a pass is open, so finishSync can compare replays against edits
            // made here and treat any surplus as foreign writes.
            if (pass != null) ownEditsInPass++
            publish(change.after)
            change
        }
    }

    /**
     * Put the rows back to [snapshot], applied only to the bytes on screen. Returns whether the
     * sidecar changed.
     */
    suspend fun revert(snapshot: ByteArray, action: String): Boolean {
        val revertParams = wire(
            JSONObject().put("action", action).put("actorDisplayName", ACTOR),
        )
        val change = transform(
            "revert", notifyEdit = false, onlyOnWhatIsShown = true,
            replayAs = { before, after ->
                val changed = UndoSnapshots.changedRows(before, after)
                val again: (ByteArray) -> ByteArray = { outcome ->
                    putBack(outcome, UndoSnapshots.rowLevel(outcome, snapshot, before, changed), revertParams)
                }
                again
            },
        ) { before -> putBack(before, snapshot, revertParams) }
        return change?.changed ?: false
    }

    /** Reverts [doc] to [snapshot], then applies any renames the snapshot gate asks for. */
    private fun putBack(doc: ByteArray, snapshot: ByteArray, params: ByteArray): ByteArray {
        // The gate may swap rows in the snapshot and ask for renames, which are applied after the
        // revert writes the rows.
        val gated = UndoSnapshots.recreatingSentDeletes(doc, snapshot)
        val written = revertRows(doc, gated.snapshot, params)
        return if (gated.renames.isEmpty()) written else renameRows(written, gated.renames)
    }

    /**
     * Add a new annotation. Without a store it is only added to [highlights] in memory, from
     * [pageIndex] and [pageRects].
     */
    suspend fun add(
        kind: String,
        positions: List<AnnotationPosition>,
        text: String?,
        pageIndex: Int,
        pageRects: List<RectF>,
        colorRGB: Triple<Int, Int, Int>?,
        fontSize: Double? = null,
        anchor: StructuralAnchor? = null,
    ) {
        val store = store
        if (store != null) {
            mutate("add") { doc ->
                store.addAnnotation(doc, kind, positions, text, ACTOR, colorRGB, fontSize, anchor)
            }
        } else {
            // Without a store, the new row exists only in highlights and is lost when the model
            // goes away.
            val color = AnnotationKind.defaultArgb(kind)
            highlights = highlights +
                StoredHighlight("local-${System.nanoTime()}", kind, color, text, null, pageIndex, pageRects)
        }
        // Tallies and milestones are recorded for both the stored and the in-memory path.
        tally?.annotationAdded(kind)
        when (kind) {
            "text" -> Analytics.featureUsed(
                Analytics.Feature.TEXT_ANNOTATION, surface = Analytics.Surface.PDF,
            )
            "image" -> Analytics.featureUsed(
                Analytics.Feature.IMAGE_ANNOTATION, surface = Analytics.Surface.PDF,
            )
        }
        Milestones.reach(Milestones.Step.FIRST_ANNOTATION)
    }

    /** The anchor subjects of the current sidecar; empty when nothing is loaded or parsing fails. */
    fun anchorSubjects(): List<AnchorSubject> {
        val current = doc ?: return emptyList()
        return runCatching { AnchorSubject.parseAll(BradaniaCore.annotationsAnchors(current)) }
            .onFailure { Log.e(TAG, "anchors failed", it) }
            .getOrDefault(emptyList())
    }

    /** Write anchors into the live sidecar. */
    suspend fun setAnchors(anchors: List<Pair<String, StructuralAnchor>>) {
        // An empty list returns early, so no empty write reaches the sidecar.
        if (anchors.isEmpty()) return
        applyUnrecorded("set anchors") { BradaniaCore.annotationsSetAnchors(it, wire(AnchorBackfill.toWireJson(anchors))) }
    }

    /** Write glyph addresses into the live sidecar. */
    suspend fun setGlyphs(sha1: String, entries: List<AnchorGlyphAddress.Entry>) {
        if (entries.isEmpty()) return
        applyUnrecorded("set glyphs") { BradaniaCore.annotationsSetGlyphs(it, wire(AnchorGlyphAddress.toWireJson(sha1, entries))) }
    }

    /** Apply a reanchor plan to the live sidecar. */
    suspend fun reanchor(plan: ReanchorPlan) {
        if (plan.moves.isEmpty()) return
        applyUnrecorded("reanchor") { BradaniaCore.annotationsReanchor(it, wire(plan.toWireJson(ACTOR))) }
    }

    /**
     * Take margin [stamps] (ids per page index) out of the sidecar, then rewrite the store.
     * Returns whether anything was removed.
     */
    suspend fun takeOutMarginStamps(stamps: Map<Int, List<String>>, markPending: Boolean): Boolean {
        val store = store
        if (stamps.isEmpty() || store == null) return false
        val change = applyUnrecorded("take out margin stamps") {
            BradaniaCore.annotationsTakeOutMarginStamps(
                it,
                MarginStampCleanup.params(stamps, markPending, ACTOR),
            )
        }
        // A null result covers no store, nothing loaded and a failed op, and all of them report
        // nothing removed.
        if (change?.changed != true) return false
        // A failed rewrite is ignored; the change is already in the sidecar
        saveLock.withLock { runCatching { store.rewrite() } }
        return true
    }

    /** Runs [op] like [mutate] but raises no [onBeforeEdit]. */
    private suspend fun applyUnrecorded(tag: String, op: (ByteArray) -> ByteArray): SidecarFile.Change? =
        transform(tag, notifyEdit = false, op = op)

    suspend fun delete(id: String) {
        // The tally counts every delete request, including ids that turn out not to exist.
        tally?.annotationDeleted()
        if (store == null) {
            highlights = highlights.filterNot { it.id == id }
            return
        }
        mutate("delete") { BradaniaCore.annotationsDelete(it, wire(baseParams(id))) }
    }

    suspend fun setColor(id: String, rgb: Triple<Int, Int, Int>) {
        mutate("set color") {
            BradaniaCore.annotationsSetColor(it, wire(baseParams(id).put("color", JSONObject().apply {
                put("r", rgb.first); put("g", rgb.second); put("b", rgb.third)
            })))
        }
    }

    suspend fun updateText(id: String, text: String) {
        mutate("note edit") { BradaniaCore.annotationsUpdateText(it, wire(baseParams(id).put("text", text))) }
    }

    /** Move a sticky note to ([x], [y]) on page [page1Based]. */
    suspend fun moveSticky(id: String, page1Based: Int, x: Double, y: Double) {
        mutate("sticky move") {
            BradaniaCore.annotationsMoveSticky(
                it,
                wire(baseParams(id).put("page", page1Based).put("x", x).put("y", y)),
            )
        }
    }

    /** New positions and/or rotation, in one mutation. */
    suspend fun updateGeometry(
        id: String,
        positions: List<AnnotationPosition>?,
        rotation: Double? = null,
    ) {
        mutate("geometry") {
            val params = baseParams(id)
            if (positions != null) params.put("positions", JSONArray(positions.map { p -> p.toWireJson() }))
            if (rotation != null) params.put("rotation", rotation)
            BradaniaCore.annotationsUpdateGeometry(it, wire(params))
        }
    }

    /** Resolve a conflict by keeping the local or the remote version. */
    suspend fun resolveConflict(id: String, keepLocal: Boolean, remoteListJson: String) {
        mutate("resolve") {
            BradaniaCore.annotationsResolve(
                it,
                wire(baseParams(id).put("choice", if (keepLocal) "keepLocal" else "keepRemote")),
                remoteListJson.toByteArray(),
            )
        }
    }

    /** Restore the before-state of the change-log entry [entryId]. */
    suspend fun restoreFromHistory(entryId: String) {
        mutate("restore") {
            BradaniaCore.annotationsRestore(
                it,
                wire(JSONObject().put("entryId", entryId).put("actorDisplayName", ACTOR)),
            )
        }
    }

    /**
     * Any malformed entry, such as one without an id, drops the whole history to empty rather than
     * a partial list.
     */
    internal fun parseHistory(bytes: ByteArray): List<HistoryRow> = runCatching {
        val root = JSONObject(String(bytes))
        // A sidecar with no change log gives an empty history, not an error.
        val log = root.optJSONArray("changeLog") ?: return emptyList()
        (0 until log.length()).map { i ->
            val e = log.getJSONObject(i)
            HistoryRow(
                id = e.getString("id"),
                at = e.optString("at"),
                action = e.optString("action"),
                kind = e.optString("kind").ifEmpty { null },
                page = if (e.has("page")) e.getInt("page") else null,
                summary = e.optString("summary").ifEmpty { null },
                actor = e.optString("actorDisplayName"),
                restorable = e.has("before") && e.optString("action") in RESTORABLE_ACTIONS,
            )
        }
    }.getOrElse { emptyList() }

    data class HistoryRow(
        val id: String,
        val at: String,
        val action: String,
        val kind: String?,
        val page: Int?,
        val summary: String?,
        val actor: String,
        /** The entry has a before-state and a restorable action. */
        val restorable: Boolean,
    ) {
        /**
         * The summary for display: kinds in [AnnotationKind.BODY_IN_TEXT] keep their text as is,
         * all others have their spaces collapsed.
         */
        val displaySummary: String? get() = summary?.let { text ->
            if (kind != null && kind in AnnotationKind.BODY_IN_TEXT) text else CjkText.collapseSpaces(text)
        }
    }

    private fun baseParams(id: String): JSONObject =
        JSONObject().put("localId", id).put("actorDisplayName", ACTOR)

    private fun wire(obj: JSONObject): ByteArray = obj.toString().toByteArray()

    internal class Rows(
        val highlights: List<StoredHighlight>,
        val history: List<HistoryRow>,
        val pendingPushCount: Int,
    )

    companion object {
        private const val TAG = "BradaniaAnnotations"
        // The device model is part of the actor name written with each change.
        val ACTOR = "Android (${Build.MODEL})"

        // Change-log actions whose before-state can be restored
        private val RESTORABLE_ACTIONS = setOf(
            "deleted", "updated", "syncedFromRemote", "conflictKeptRemote",
        )
    }
}
