package com.bradania.desktop.reader

import com.bradania.desktop.workspace.OpenPaper
import com.bradania.zotero.annotations.AnnotationDocModel
import com.bradania.zotero.annotations.AnnotationSyncEngine
import com.bradania.zotero.billing.BillingStore
import com.bradania.zotero.ink.InkDocModel
import com.bradania.zotero.ink.InkSyncEngine
import com.bradania.zotero.library.ReadingStateStore
import com.bradania.zotero.observability.Analytics
import com.bradania.zotero.ui.AppPrefs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// Tracks a paper's sync, reading position and ink state.
class PaperSession(
    val paper: OpenPaper,
    private val backend: PaperSyncBackend?,
    private val scope: CoroutineScope,
) {
    private val annotations = AnnotationDocModel()
    private val ink = InkDocModel()
    private var inkDirty = false
    private var inkSyncJob: Job? = null
    private var inkEdited = false
    private val history = UndoHistory()
    private var lastSyncStartedAt = 0L
    private var inkSyncSuspended = false
    /** Entitlement we last saw, so only a fresh unlock triggers a catch-up sync. */
    private var lastUnlocked: Boolean? = null
    private var positionDirty = false
    private var readingStateJob: Job? = null

    /**
     * The page the remote last agreed we're on.
     */
    @Volatile
    private var agreedRemotePage: Int? = null

    private var lastPosition: Pair<Int, Int>? = null

    /** Newest position only, debounced. */
    private var positionPushJob: Job? = null

    internal var refs = 0

    var disposed = false
        private set

    private suspend fun adoptOutcome(outcome: AnnotationSyncEngine.Outcome) {
        history.rebaseAfterSync(outcome)
        // The hook is detached while the synced doc is applied so that applying it doesn't count
        // as a user edit. The finally block restores it even if finishSync throws.
        annotations.onBeforeEdit = null
        try {
            annotations.finishSync(outcome.doc)
        } finally {
            annotations.onBeforeEdit = ::persistInk
        }
    }

    /**
     * Entitlement changes. Unlocking triggers a catch-up.
     */
    fun noteEntitlements(unlocked: Boolean) {
        val was = lastUnlocked
        lastUnlocked = unlocked
        // Only a change from a known locked state triggers a sync. The first report, when
        // lastUnlocked is null, never does.
        if (was == false && unlocked) {
            sync(true, trigger = Analytics.SyncTrigger.BACKGROUND)
        }
    }

    /**
     * Pull the remote state if it's been long enough since the last sync.
     */
    fun syncIfStale(minIntervalMillis: Long = 60_000L) {
        if (!BillingStore.entitlements.isUnlocked) return
        if (System.currentTimeMillis() - lastSyncStartedAt < minIntervalMillis) return
        sync(true, trigger = Analytics.SyncTrigger.BACKGROUND)
    }

    // ── Reading position ────────────────────────────────────────

    /** Pushes the page the user is on to the remote. Debounced: only the position left behind is pushed. */
    private fun schedulePositionPush(pageIndex: Int) {
        val backend = this.backend ?: return
        positionPushJob?.cancel()
        // The pending push is cancelled before these checks. Returning to the agreed page also
        // drops an earlier, now stale push.
        if (pageIndex == agreedRemotePage || !BillingStore.entitlements.isUnlocked) return
        positionPushJob = scope.launch {
            delay(2_000L)
            pushPosition(backend, pageIndex)
        }
    }

    // ── Reading state (paper-scoped) ──

    private suspend fun pushPosition(backend: PaperSyncBackend, pageIndex: Int) {
        // A failed or null push leaves agreedRemotePage unchanged, so the page stays eligible for
        // a later push.
        val theirs = runCatching { backend.pushPosition(pageIndex) }.getOrNull() ?: return
        agreedRemotePage = theirs
        val total = lastPosition?.second ?: return
        // When the remote answers with a different page, it is stored locally. This needs a known
        // page count, so nothing is stored before any recordPosition.
        if (theirs != pageIndex) ReadingStateStore.recordPosition(paper.documentId, theirs, total)
    }

    private fun readingShare(): InkSyncEngine.ReadingStateShare? =
        if (paper.isLocal) null else InkSyncEngine.readingShare(paper.documentId, paper.groupId)

    fun recordOpen() {
        ReadingStateStore.recordOpen(paper.documentId)
        positionDirty = true
    }

    fun recordPosition(pageIndex: Int, pageCount: Int) {
        // Out-of-range pages and empty documents are ignored, so lastPosition always holds a valid
        // index with a positive count.
        if (pageCount <= 0 || pageIndex !in 0 until pageCount) return
        lastPosition = pageIndex to pageCount
        schedulePositionPush(pageIndex)
        // Skip the write when the store already resumes at this page.
        val fromRemote = ReadingStateStore.resumePageIndex(paper.documentId) == pageIndex
        if (!fromRemote) {
            ReadingStateStore.recordPosition(paper.documentId, pageIndex, pageCount)
            positionDirty = true
        }
    }

    fun recordVisit(pageIndex: Int, pageCount: Int) {
        if (pageCount <= 0 || pageIndex !in 0 until pageCount) return
        val completed = ReadingStateStore.recordVisit(paper.documentId, pageIndex, pageCount)
        positionDirty = true
        val backend = this.backend ?: return
        // The completion push is fire-and-forget, and its failures are swallowed.
        if (completed && BillingStore.entitlements.isUnlocked) {
            scope.launch {
                runCatching { backend.markCompleted(paper.documentId) }
            }
        }
    }

    /**
     * Settle everything this paper still owes: the position left behind, the
     * sidecar and the ink itself, in one job. A job already in flight is
     * returned as is. Null = nothing owed.
     */
    fun flushReadingState(): Job? {
        val backend = this.backend ?: return null
        if (!BillingStore.entitlements.isUnlocked) return null
        if (readingStateJob?.isActive == true) return readingStateJob
        positionPushJob?.cancel()
        // Null when no position was recorded or the remote already agrees on that page, so no push
        // is needed.
        val leaving = lastPosition?.first?.takeIf { it != agreedRemotePage }
        val owesInk = inkDirty || inkSyncJob?.isActive == true
        val owesSidecar = positionDirty && paper.groupId == null && AppPrefs.inkSyncEnabled
        // Ink bytes are taken only when the sidecar or the ink is owed and ink sync isn't
        // suspended. A null ink doc means nothing is uploaded even if flags are set.
        val bytes = ink.doc?.takeIf { (owesSidecar || owesInk) && !inkSyncSuspended }
        if (bytes == null && leaving == null) return null
        // Any running ink sync is cancelled because this job uploads the same ink. That is why
        // owesInk counts an active job as a debt.
        inkSyncJob?.cancel()
        // Snapshot the flags before clearing them, so a failed upload can restore exactly what
        // this flush took over.
        val wasPositionDirty = positionDirty
        val carried = inkEdited
        // Flags are cleared only when bytes are actually sent. A position-only flush leaves ink
        // and sidecar debts for a later call.
        if (bytes != null) {
            positionDirty = false
            inkDirty = false
            inkEdited = false
        }
        return scope.launch {
            if (leaving != null) pushPosition(backend, leaving)
            if (bytes != null) {
                val saved = runCatching { backend.pushReadingState(bytes, readingShare()) }.isSuccess
                // Put back what this flush took over so a later one retries it.
                if (!saved) {
                    if (wasPositionDirty) positionDirty = true
                    if (owesInk) inkDirty = true
                    if (carried) inkEdited = true
                }
            }
        }.also { readingStateJob = it }
    }

    suspend fun awaitIdle() {
        // This polls every 50 ms until both the sync and the flush job are finished. It never
        // returns while either stays active.
        while (isSyncRunning || readingStateJob?.isActive == true) {
            delay(50L)
        }
    }

    companion object
}
