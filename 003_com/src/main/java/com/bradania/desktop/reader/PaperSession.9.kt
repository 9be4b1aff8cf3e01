package com.bradania.desktop.reader

import android.util.Log
import com.bradania.desktop.workspace.OpenPaper
import com.bradania.mendeley.annotations.AnnotationDocModel
import com.bradania.mendeley.annotations.AnnotationSyncEngine
import com.bradania.mendeley.billing.BillingStore
import com.bradania.mendeley.core.BradaniaCore
import com.bradania.mendeley.ink.InkDocModel
import com.bradania.mendeley.ink.InkSyncEngine
import com.bradania.mendeley.library.ReadingStateStore
import com.bradania.mendeley.observability.Analytics
import com.bradania.mendeley.ui.AppPrefs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class PaperSession(val paper: OpenPaper, private val backend: PaperSyncBackend?) {

    private class Replayed(
        val op: suspend (AnnotationDocModel) -> Unit,
        val created: List<String>,
    )

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    val annotations = AnnotationDocModel(
        documentId = paper.documentId,
        groupId = paper.groupId,
        backend = backend,
    )
    /** `.ink` sidecar companion. */
    val ink = InkDocModel(documentId = paper.documentId, groupId = paper.groupId, backend = backend)

    private var replay: List<Replayed>? = null

    /** Ink edits since the last `.ink` sync, across the sync's whole duration. */
    private var inkDirty = false
    private var inkSyncJob: Job? = null
    private var inkEdited = false
    val history = UndoHistory(scope)
    /** Start of the last sync, for staleness checks. */
    private var lastSyncStartedAt = 0L

    private var inkSyncSuspended = false

    /** Last seen entitlement state; null until the first report. */
    private var lastUnlocked: Boolean? = null

    private var positionDirty = false

    private var readingStateJob: Job? = null

    internal var refs = 0
    var disposed = false
        private set

    /** Adopts a sync outcome, then replays the edits made while the sync ran on top
     *  of it, keeping the row ids those edits created. The before-edit hook is off
     *  during the replay and restored afterwards, also on failure. */
    private suspend fun adoptOutcome(outcome: AnnotationSyncEngine.Outcome) {
        // The pending replay is taken and cleared before anything can fail, so one outcome never
        // replays the same edits twice.
        val ops = replay.orEmpty()
        replay = null
        history.rebaseAfterSync(outcome)
        // The hook is cleared so replayed edits are not recorded again as new edits made during a
        // sync.
        annotations.onBeforeEdit = null
        try {
            annotations.adopt(outcome.doc)
            for (entry in ops) {
                val before = annotations.doc
                entry.op(annotations)
                // Rows are diffed per op against the state just before it, so each op's minted ids
                // pair with that op's own created list.
                keepIds(createdRows(before, annotations.doc), entry.created)
            }
        } finally {
            annotations.onBeforeEdit = ::adoptOutcomeBeforeEdit
        }
    }

    /** Renames the rows a replayed create minted back to the ids the first run
     *  handed out, so ids already in use stay stable. */
    private suspend fun keepIds(minted: List<String>, original: List<String>) {
        // Equal lists or no minted rows need no rename; a replay that minted a different number of
        // rows than the first run cannot be paired up, so it is only logged.
        if (minted == original || minted.isEmpty()) return
        if (minted.size != original.size) {
            Log.w("BradaniaPaper", "replay created ${minted.size} rows, first run ${original.size}")
            return
        }
        val bytes = annotations.doc ?: return
        // Only pairs whose ids differ are sent, and they are matched by position, for example
        // minted [x, y] against original [x, z] yields the single rename y to z.
        val renames = org.json.JSONArray(minted.zip(original).filter { (a, b) -> a != b }.map { (from, to) ->
            org.json.JSONObject().put("from", from).put("to", to)
        })
        val out = try {
            val req = org.json.JSONObject().put("renames", renames).toString().toByteArray()
            BradaniaCore.annotationsRename(bytes, req)
        } catch (e: kotlinx.coroutines.CancellationException) {
            throw e
        } catch (e: Throwable) {
            Log.w("BradaniaPaper", "keep ids: ${e::class.simpleName}")
            return
        }
        // The document is adopted only when the rename actually changed its bytes.
        if (!out.contentEquals(bytes)) annotations.adopt(out)
    }

    /** Tracks entitlement changes; a transition from locked to unlocked starts a sync. */
    fun noteEntitlements(unlocked: Boolean) {
        val was = lastUnlocked
        lastUnlocked = unlocked
        // The first report (was null) never syncs, only a later false-to-true change does.
        if (was == false && unlocked) sync(upload = true, trigger = Analytics.SyncTrigger.BACKGROUND)
    }

    /** Starts a background sync if unlocked and the last sync started at least
     *  [minIntervalMillis] ago. */
    fun syncIfStale(minIntervalMillis: Long = 60_000) {
        if (!BillingStore.entitlements.isUnlocked) return
        // With the default of 60_000, a sync that started 30 seconds ago is skipped.
        if (System.currentTimeMillis() - lastSyncStartedAt < minIntervalMillis) return
        sync(upload = true, trigger = Analytics.SyncTrigger.BACKGROUND)
    }

    /** The reading-state share for this paper — null for local papers. */
    internal fun readingShare(): InkSyncEngine.ReadingStateShare? =
        if (paper.isLocal) null else InkSyncEngine.readingShare(paper.documentId, paper.groupId)

    /** Records that the paper was opened and marks the reading state dirty. */
    fun recordOpen() {
        ReadingStateStore.recordOpen(paper.documentId)
        positionDirty = true
    }

    /** Remember the page the reader is on (resume hint). Only a page that differs
     *  from the stored one is recorded and marks dirty. */
    fun recordPosition(pageIndex: Int, pageCount: Int) {
        // An empty document or an index outside 0 until pageCount is ignored without marking
        // anything dirty.
        if (pageCount <= 0 || pageIndex !in 0 until pageCount) return
        if (ReadingStateStore.resumePageIndex(paper.documentId) == pageIndex) {
            return
        }
        ReadingStateStore.recordPosition(paper.documentId, pageIndex, pageCount)
        positionDirty = true
    }

    /** A page the reader visited — counted in the reading state and marked dirty
     *  so it syncs later. */
    fun recordVisit(pageIndex: Int, pageCount: Int) {
        if (pageCount <= 0 || pageIndex !in 0 until pageCount) return
        val completed = ReadingStateStore.recordVisit(paper.documentId, pageIndex, pageCount)
        positionDirty = true
        val b = backend ?: return
        // A visit that completes the paper is pushed right away (unlocked only); fire-and-forget.
        if (completed && BillingStore.entitlements.isUnlocked) {
            scope.launch { recordVisitTask(b, this@PaperSession) }
        }
    }

    /** Starts a reading-state sync if position or ink changes are pending. Returns
     *  the running cycle (joining one already in flight), or null if none started. */
    fun flushReadingState(): Job? {
        val b = backend ?: return null
        // Ink counts as pending while edits are unsynced or an ink-only sync is still running,
        // since cancelling that sync below hands its work to this cycle.
        val ownInkInflight = inkDirty || inkSyncJob?.isActive == true
        // Position changes alone start a cycle only for papers with no groupId.
        if (!(positionDirty && paper.groupId == null) && !ownInkInflight) return null
        if (!BillingStore.entitlements.isUnlocked || !AppPrefs.inkSyncEnabled || inkSyncSuspended) return null
        // An active cycle is returned as is, and the dirty flags stay set for the next call.
        if (readingStateJob?.isActive == true) return readingStateJob
        // With no ink document nothing starts, and the dirty flags are kept.
        val bytes = ink.doc ?: return null
        // This cycle carries the ink too, so a pending ink-only sync is dropped.
        inkSyncJob?.cancel()
        val pos = positionDirty
        val carry = inkEdited
        // Flags are cleared before launch, so edits made while the cycle runs mark dirty again for
        // a later cycle.
        positionDirty = false; inkDirty = false; inkEdited = false
        return scope.launch { flushReadingStateTask(b, bytes, this@PaperSession, positionContributed = pos, complete = carry) }.also { readingStateJob = it }
    }

    /** Suspends until neither a sync nor a reading-state cycle is running. */
    suspend fun awaitIdle() {
        // Polls every 50 ms, and does not return while either job stays active.
        while (isSyncRunning() || readingStateJob?.isActive == true) delay(50)
    }
}
