package com.bradania.desktop.reader

import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.internal.StabilityInferred
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import com.bradania.desktop.export.NotesFolder
import com.bradania.desktop.handwriting.DesktopHandwriting
import com.bradania.desktop.platform.DesktopPlatform
import com.bradania.desktop.workspace.OpenPaper
import com.bradania.zotero.annotations.AnnotationDocModel
import com.bradania.zotero.annotations.AnnotationSidecarStore
import com.bradania.zotero.annotations.AnnotationSyncEngine
import com.bradania.zotero.annotations.MarginStampCleanup
import com.bradania.zotero.billing.BillingStore
import com.bradania.zotero.billing.Paywall
import com.bradania.zotero.core.BradaniaCore
import com.bradania.zotero.ink.InkDeviceRecord
import com.bradania.zotero.ink.InkDocModel
import com.bradania.zotero.ink.InkItemTable
import com.bradania.mendeley.ink.InkPoint
import com.bradania.zotero.ink.InkSidecarRoundFailed
import com.bradania.zotero.ink.InkSidecarStore
import com.bradania.zotero.ink.InkSyncEngine
import com.bradania.zotero.ink.NoteInkRound
import com.bradania.zotero.ink.NoteStroke
import com.bradania.zotero.library.ReadingStateStore
import com.bradania.zotero.observability.Analytics
import com.bradania.zotero.observability.UsageMeter
import com.bradania.zotero.pdf.OpenPdfDocument
import com.bradania.mendeley.reader.BookmarkStore
import com.bradania.zotero.reading.ReadingInkStart
import com.bradania.zotero.sync.SyncFailureKind
import com.bradania.zotero.sync.SyncRetryPlan
import com.bradania.zotero.ui.AppPrefs
import com.bradania.zotero.ui.singletonIntStateOf
import com.bradania.zotero.ui.singletonStateOf
import com.bradania.zotero.zotero.AccountStore
import com.bradania.zotero.zotero.ZoteroRefusal
import com.bradania.zotero.zotero.zoteroRefusal
import java.io.File
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

// Links an open paper with its annotation, ink, bookmark, position and sync state.
@StabilityInferred(parameters = 0)
class PaperSession internal constructor(
    val paper: OpenPaper,
    private val backend: PaperSyncBackend?,
    internal val scope: CoroutineScope,
    onlineProbe: SyncRetryScheduler.OnlineProbe?,
) {
    /** The paper's annotations, parsed from (and written back to) its sidecar. */
    val annotations = AnnotationDocModel(AnnotationSidecarStore(paper.file))

    /** The working `.bradania`: this page's strokes, pins and notes. */
    val ink: InkDocModel = InkDocModel(InkSidecarStore(paper.file))

    /** Bumps whenever the paint is marked changed, so the Compose canvas redraws. */
    var inkVersion by singletonIntStateOf(0)
        private set

    /** The session's translation paint, or null when there is none. */
    internal var translationPaint by singletonStateOf<ReaderTranslationPaint?>(null)

    /** Anchors the annotations to this paper. */
    val anchoring = PaperAnchoring(paper.file, annotations)

    /** The pages carrying a bookmark. */
    var bookmarks by singletonStateOf(emptySet<Int>())
        private set

    private val bookmarkStore = BookmarkStore(paper.file)

    /** The open encrypted paper's password. */
    @Volatile var pdfPassword: String? = null

    /** Completes once the paper's model has loaded. */
    private val loaded = CompletableDeferred<Unit>()

    /** Runs ink edits one at a time. */
    private val editDispatcher: CoroutineDispatcher = Dispatchers.Default.limitedParallelism(1)

    /**
     * Taken around every mutation of the annotation and ink models. A sync
     * pass holds it only for in-memory work between its network calls, never
     * across them.
     */
    private val editLock = Mutex()

    private var notesFolderJob: Job? = null

      var lastReanchor: PaperAnchoring.Summary?
    get() = lastReanchorState.value
    private set(value) {
      lastReanchorState.value = value
    }

    /**
     * Signals that the paper's archived handwriting was imported. Buffered + drop-oldest so a
     * rapid burst collapses to the latest.
     */
    private val archiveImports = MutableSharedFlow<Unit>(
        extraBufferCapacity = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )

    /**
     * Read-only view of the import signal, so collectors cannot emit into it.
     */
    val archiveImported: SharedFlow<Unit> = archiveImports

    /** Set while ink has changed since the last round took the doc; set again when a round fails. */
    internal var inkDirty = false

    /** Whether the unsent ink carries edits; handed back when a round fails or is cancelled. */
    internal var inkEdited = false

    /**
     * The sync round we owe this paper's ink, scheduled a few seconds out per edit and re-armed on
     * each one.
     */
    private var inkSyncJob: Job? = null

    /** Consecutive passes that ended held behind the line or with an ink round cut off. */
    private var lineCutsInARow = 0

    /**
     * Undo steps for this paper's annotation edits.
     */
    internal val history = UndoHistory()

    var syncStatus: ReaderState.SyncStatus by mutableStateOf<ReaderState.SyncStatus>(ReaderState.SyncStatus.Unsupported)
        private set

    /** Unsaved local edits awaiting the next sync push. */
    internal var unsent by singletonStateOf<Unsent?>(null)

    /** What a sync is waiting on, or null. */
    internal var waiting by singletonStateOf<Waiting?>(null)

    /** Hides the waiting strip while nothing is unsent; cleared by a pass not held behind
     *  the line, or by a manual one. */
    private var waitingDismissed = false

    /** Completed by sync() right away when there's no backend or sync is locked. */
    val firstPull: CompletableDeferred<Unit> = CompletableDeferred()

    // Read position pulled from the remote, if any; takeRemoteResumePage() consumes it.
    @Volatile
    var remoteResumePage: Int? = null
        private set

    // When the current sync pass started.
    var lastSyncStartedAt: Long = 0
        private set

    /**
     * Monitor object for the running and queued flags, so overlapping sync requests are
     * serialised.
     */
    private val syncLock = Any()

    /**
     * Set while a sync runs; a request arriving meanwhile sets queued instead of starting a second
     * run.
     */
    private var running = false

    private var queued = false

    /** Whether ink sync is held off for this session. */
    private var inkSyncSuspended = false

    private var periodicJob: Job? = null

    val retry: SyncRetryScheduler

    /** Entitlement we last saw, so only a fresh unlock triggers a catch-up sync. */
    private var lastUnlocked: Boolean? = null

    /** Cursor position awaiting debounce-then-push. */
    internal var positionDirty = false

    private var readingStateJob: Job? = null

    private var positionPulled = false

    /**
     * The page the remote last agreed we're on.
     */
    @Volatile
    private var agreedRemotePage: Int? = null

    /** Last position recorded. */
    internal var lastPosition: Pair<Int, Int>? = null

    /** Newest position only, debounced. */
    private var positionPushJob: Job? = null

    /** Open/close refcount. */
    internal var refs = 0

    private var closingJob: Job? = null

    /**
     * Set once teardown has happened.
     */
    var disposed = false
        private set

    init {
        // Each local annotation edit records an undo step first.
        annotations.onBeforeEdit = { before -> pushUndo(before) }
        // A change from elsewhere can shift or drop notes the history still refers to,
        // so those steps are discarded.
        annotations.onForeignChange = { history.dropAnnotationSteps() }
        // The retry callback re-enters sync as an automatic retry, so its runs are tagged with the
        // RETRY trigger rather than a user one.
        retry = SyncRetryScheduler(
            scope,
            onlineProbe,
            { sync(auto = true, triggeredByRetry = true, trigger = Analytics.SyncTrigger.RETRY) },
        )
    }

    /**
     * Without a backend the session is local only and never syncs.
     */
    val syncs: Boolean get() = backend != null

    /** Flags the paint as changed so the Compose canvas redraws from [ink]. */
    fun markInkChanged() {
        // Only the changed counter matters to Compose; its value carries no meaning beyond
        // differing from the last one read.
        inkVersion++
        handwritingChanged()
    }

    /** Tells the handwriting layer that this paper's ink changed. */
    private fun handwritingChanged() {
        // The free-surface flag is worked out again on each change, so the handwriting layer
        // always gets the paywall state current at that moment.
        DesktopHandwriting.inkDidChange(paper.file, Paywall.isFreeSurface(paper))
    }

    /** Suspends until the paper's model is loaded. */
    suspend fun awaitLoaded() {
        loaded.await()
    }

    companion object {
        private const val TAG = "BradaniaPaper"

        /**
         * Ink sync waits for this many milliseconds of quiet after the last stroke, 3000 ms or 3
         * s, before it pushes.
         */
        const val INK_SYNC_QUIET_MILLIS = 3000L

        /**
         * A changed reading position is pushed after 4000 ms without further movement.
         */
        const val POSITION_PUSH_DEBOUNCE_MILLIS = 4000L

        /**
         * 300000 ms, so a periodic sync runs every 5 minutes.
         */
        const val PERIODIC_SYNC_MILLIS = 300000L

        /**
         * Polling interval in milliseconds, 200 ms, so five polls a second.
         */
        const val MARGIN_STAMP_POLL_MILLIS = 200L

        /**
         * 60000 ms, or one minute.
         */
        const val FOCUS_SYNC_INTERVAL_MILLIS = 60000L
    }


    internal fun start() {
        scope.launch {
            fun step(what: String, block: () -> Unit) =
                runCatching(block).onFailure { Log.w(TAG, "$what: ${it::class.simpleName}") }

            // Bind the reading state to the active account before loading.
            step("reading state") {
                ReadingStateStore.bind(DesktopPlatform.context, AccountStore.activeIdOrAnonymous)
            }
            // Each load is wrapped alone, so one failing store does not stop the others or the
            // open sync from running.
            runCatching { annotations.load() }
                .onFailure { Log.w(TAG, "annotations load: ${it::class.simpleName}") }
            runCatching {
                ink.load()
                // Raised only after ink.load() returns, so a failed ink load leaves inkVersion
                // unchanged.
                inkVersion++
            }.onFailure { Log.w(TAG, "ink load: ${it::class.simpleName}") }
            runCatching { bookmarks = bookmarkStore.load() }
                .onFailure { Log.w(TAG, "bookmarks load: ${it::class.simpleName}") }
            // Only now may a saver write the notes folder.
            loaded.complete(Unit)
            sync(true, trigger = Analytics.SyncTrigger.OPEN)
        }
        // Background sync every five minutes while the paper is watched and the licence is unlocked.
        periodicJob = scope.launch {
            var backedOff = 0
            while (isActive) {
                // The five-minute wait comes before the first check, so the first background sync
                // runs five minutes after start; the open sync is launched separately.
                delay(PERIODIC_SYNC_MILLIS)
                if (refs <= 0) continue // nothing is watching this paper any more
                if (!BillingStore.entitlements.isUnlocked) continue
                // Each skipped tick raises backedOff, which goes to standsBack on the next tick; a
                // tick that syncs resets it to zero.
                if (PeriodicSync.standsBack(retry.isWaiting, inkOwed, lineCutsInARow, backedOff)) {
                    backedOff++
                    continue
                }
                backedOff = 0
                sync(true, trigger = Analytics.SyncTrigger.BACKGROUND)
            }
        }
        // Once loading is done, rewrite the notes folder whenever the folder or the highlights change.
        notesFolderJob = scope.launch {
            loaded.await()
            // The pair is read inside snapshotFlow, so a change to either the chosen folder or the
            // highlights starts a new write.
            snapshotFlow { NotesFolder.folder to annotations.highlights }
                .collectLatest {
                    // collectLatest cancels an unfinished write when the folder or highlights
                    // change again, so only the newest pair is written.
                    if (NotesFolder.folder != null && loaded.isCompleted) {
                        NotesFolder.write(paper, annotations.highlights, false)
                    }
                }
        }
    }

    /** Writes this paper's highlights to the notes folder, if one is chosen and loading is done. */
    suspend fun writeNotesFolderNow(askZotero: Boolean) {
        // Skipped silently before loading completes, so an early call writes nothing and is not
        // queued.
        if (NotesFolder.folder == null || !loaded.isCompleted) return
        NotesFolder.write(paper, annotations.highlights, askZotero)
    }

    /**
     * Applies [op] to the annotation doc on [editDispatcher].
     * The first mutation in [op] pushes an undo snapshot of the pre-[op] state before [op]
     * applies it; later mutations inside [op] don't push another.
     */
    fun edit(op: suspend (AnnotationDocModel) -> Unit): Job =
        scope.launch(editDispatcher) {
            // No edit runs against the doc until loading completes; edits queued earlier wait
            // here.
            loaded.await()
            // Serialize with maintain — see [editLock].
            val changed = editLock.withLock {
                val before = annotations.doc
                var pushed = false
                // A local flag per call, so one call to edit yields exactly one undo entry however
                // many mutations op makes.
                annotations.onBeforeEdit = { previous ->
                    if (!pushed) {
                        pushed = true
                        pushUndo(previous)
                    }
                }
                try {
                    op(annotations)
                } finally {
                    // Restore the per-edit undo hook, also when op fails.
                    annotations.onBeforeEdit = { burst -> pushUndo(burst) }
                }
                // An op that leaves the doc equal to its starting value still may have pushed
                // undo, but skips backfill, sync and glyph settling.
                if (annotations.doc == before) {
                    return@withLock false
                }
                anchoring.backfillIn(annotations)
                true
            }
            if (changed) {
                // Only on a real change. A failed [op] skips this — the exception still propagates
                // via [edit]'s Job.
                sync(true)
                settleGlyphsSoon()
            }
        }

    /** Records [before], the annotation doc ahead of an edit, as one undo step. */
    internal fun pushUndo(before: ByteArray) = history.record(UndoHistory.Edit.Annotations(before))

    /** Whether there is an edit to undo. */
    val canUndo get() = history.canUndo

    /** Whether there is an undone edit to redo. */
    val canRedo get() = history.canRedo

    /** Undo the newest edit. */
    fun undo(): Job = step(UndoHistory.Direction.UNDO, "undid")

    /** Redo the newest undone edit. */
    fun redo(): Job = step(UndoHistory.Direction.REDO, "redid")

    /**
     * Steps the history one [direction] on the edit dispatcher, once loading has settled: an
     * annotations-only step puts back the anchors the restored notes need and syncs; an ink step
     * goes through [inkChanged].
     */
    private fun step(direction: UndoHistory.Direction, what: String): Job = scope.launch(editDispatcher) {
        loaded.await()
        val moved = Ref.BooleanRef()
        val inkMoved = Ref.BooleanRef()
        editLock.withLock {
            val revert = RevertEdit(this@PaperSession, what, moved, inkMoved)
            history.step(direction) { revert(it) }
            if (moved.element && !inkMoved.element) anchoring.backfillIn(annotations)
        }
        if (inkMoved.element) {
            inkChanged()
        } else if (moved.element) {
            sync(auto = true)
        }
    }

    private fun settleGlyphsSoon() {
        scope.launch {
            anchoring.settleGlyphs { SettleGlyphsMaintain(this@PaperSession)(it) }
        }
    }

    /**
     * Like [edit], but **doesn't** push an undo snapshot, and **doesn't** kick a sync.
     * Returns whether the doc changed.
     */
    internal suspend fun maintain(op: suspend (AnnotationDocModel) -> Unit): Boolean =
        withContext(editDispatcher) {
            loaded.await()
            editLock.withLock {
                val before = annotations.doc
                // With the hook cleared, mutations here never reach the undo stacks.
                annotations.onBeforeEdit = null
                try {
                    op(annotations)
                } finally {
                    annotations.onBeforeEdit = { burst -> pushUndo(burst) }
                }
                // True only when the doc differs from its value before op, compared by equality.
                annotations.doc != before
            }
        }

      // Ink mutations run on the edit dispatcher under the edit lock, after loading has finished.
      // Returns whether the stored ink doc was replaced by the operation.
      internal suspend fun maintainInk(op: suspend (InkDocModel) -> Unit): Boolean =
    withContext(editDispatcher) {
      loaded.await()
      editLock.withLock {
        val before = ink.doc
        op(ink)
        // Identity comparison: an op that edits the existing doc in place reports false, only
        // swapping in a new doc object counts as replaced.
        ink.doc !== before
      }
    }

    /**
     * Keep a paper card's handwriting into the ink document.
     *
     * @return whether the card was held.
     */
    suspend fun keepPaperCard(cardJson: ByteArray): Boolean {
        var held = false
        // The change reports whether the card was held; maintainInk separately reports whether the
        // document changed.
        val changed = maintainInk { model ->
            model.adoptFrom { current ->
                if (current == null) return@adoptFrom null
                val kept = BradaniaCore.inkSetPaperCard(current, cardJson)
                // Set whenever a current doc exists, even if the card changes nothing.
                held = true
                if (kept.contentEquals(current)) null else kept
            }
        }
        if (changed) {
            // The ink document changed; bump the version so open views reload it.
            inkVersion++
            inkDirty = true
            inkEdited = true
            // Push the change right away when ink sync is on.
            if (syncs && AppPrefs.inkSyncEnabled) sync(auto = true)
        }
        return held
    }

      private val lastReanchorState = mutableStateOf<PaperAnchoring.Summary?>(null)

      fun dismissReanchor() {
    lastReanchor = null
      }

      fun noteArchiveImported() {
    archiveImports.tryEmit(Unit)
      }

      // Failures other than cancellation are logged and the settle result is skipped.
      suspend fun settleAnchors(
    pdf: OpenPdfDocument,
    isOpen: () -> Boolean,
    force: Boolean = false,
      ) {
    loaded.await()
    val summary =
      try {
        anchoring.settle(pdf, isOpen, ::maintain, force)
      } catch (e: CancellationException) {
        throw e
      } catch (e: Exception) {
        Log.w("BradaniaPaper", "anchors: ${e::class.simpleName}")
        null
      } ?: return
    lastReanchor = summary
    // Only a settle that moved at least one anchor triggers a sync.
    if (summary.moved > 0) {
      sync(true)
    }
      }

      // Waits for sync to go idle, then removes margin stamps found on candidate pages.
      // Failures other than cancellation are logged and treated as no change.
      internal suspend fun takeOutMarginStamps(
    pageStamps: MarginStampCleanup.PageStamps,
    isOpen: () -> Boolean,
      ) {
    loaded.await()
    // Waiting for idle sync first keeps the candidate pages and stamps from being read while a
    // sync may still change the annotation doc.
    awaitSyncIdle()
    val pages = annotations.doc?.let { MarginStampCleanup.candidatePages(it) } ?: emptySet()
    if (pages.isEmpty()) {
      return
    }
    val changed =
      try {
        val stamps = pageStamps.on(pages)
        // A session closed during the stamp lookup skips the edit.
        if (stamps.isEmpty() || !isOpen()) {
          return
        }
        maintain { it.takeOutChangedStamps(stamps) }
      } catch (e: CancellationException) {
        throw e
      } catch (e: Exception) {
        Log.w("BradaniaPaper", "margin stamps: ${e::class.simpleName}")
        false
      }
    if (changed) {
      sync(true)
    }
      }

    /** Waits out an in-flight sync, checking every 200 ms. */
    private suspend fun awaitSyncIdle() {
        // Polls every 200 ms rather than waiting on a signal; it returns at once when no sync is
        // running.
        while (isSyncRunning) delay(MARGIN_STAMP_POLL_MILLIS)
    }

    /** The paper's document id, or null for a local paper. */
    internal val inkDocumentId: String? get() = if (paper.isLocal) null else paper.documentId

    fun drawInk(
        pageIndex: Int,
        points: List<InkPoint>,
        colorHex: String,
        widthPt: Double,
    ): Job = inkEdit(UsageMeter.InkSurface.PDF) {
        ink.addStroke(pageIndex, inkDocumentId, points, colorHex, widthPt)?.let { DrawnInk(it) }
    }

    internal fun drawReadingInk(
        bucket: Long,
        space: String,
        anchorWidth: Double?,
        points: List<InkPoint>,
        colorHex: String,
        width: Double,
        start: (InkDocModel) -> ReadingInkStart.Start,
        card: InkDeviceRecord.Card? = null,
        before: (suspend (InkDocModel) -> Unit)? = null,
    ): Job = inkEdit(UsageMeter.InkSurface.READING) {
        // The optional hook sees the ink model before the start is computed, so it can adjust the
        // model first.
        DrawReadingInk(this, before, start, bucket, space, anchorWidth, points, colorHex, width, card)()
    }

    /** Commit a note's ink to the document under [rowId], keyed [remoteKey]. */
    internal suspend fun writeNoteInk(
        rowId: String,
        remoteKey: String?,
        added: List<NoteStroke>,
        erased: Collection<String>,
    ): Boolean = withContext(editDispatcher) {
        // Edits must not run before the document has loaded; this suspends until the loaded signal
        // completes.
        loaded.await()
        // The ink write runs under the shared edit lock, so it is serialised with other ink edits
        // and note preparation.
        val changed = editLock.withLock {
            ink.writeNote(rowId, remoteKey, added, erased)
        }
        // Change notification happens outside the lock and only when the write reports a change,
        // so a no-op write triggers nothing.
        if (changed) inkChanged()
        changed
    }

    /** Prepares the current round's note ink; when that changed the ink, bumps the
     *  ink version and, if [owe], records an owed ink round. */
    private suspend fun prepareNoteInk(owe: Boolean) {
        // With no note round in the current annotations there is nothing to prepare, and the ink
        // version is left unchanged.
        val round = NoteInkRound.of(annotations.doc) ?: return
        // A failed prepare is logged and counts as no change.
        val changed = editLock.withLock {
            // Catching CancellationException first and rethrowing it keeps coroutine cancellation
            // working; the generic Exception handler below would otherwise swallow it and report
            // no change.
            try {
                ink.prepareNotes(round)
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (failure: Exception) {
                Log.w("BradaniaPaper", "note ink: ${failure::class.simpleName}")
                false
            }
        }
        // The ink version is bumped only on a real change, and an owed round is recorded only in
        // that case.
        if (!changed) return
        inkVersion++
        if (owe) owesInkRound()
    }

    /** Whether ink was edited here and its sync is not held off. */
    private val inkOwed: Boolean get() = inkEdited && !inkSyncSuspended

    /**
     * Apply a finished ink edit and, if it changed the page, record it for undo, mark the ink for
     * sync and re-render.
     *
     * Only an edit that changed something earns any of that tail: when [op] returns null, nothing
     * else happens.
     */
    private fun inkEdit(surface: UsageMeter.InkSurface, op: suspend () -> DrawnInk?): Job = scope.launch(editDispatcher) {
        // Edits queued before loading finishes wait here, then apply in order on the
        // single-threaded dispatcher.
        loaded.await()
        editLock.withLock {
            // Returning from the launch also skips the usage count and change notification below.
            val drawn = op() ?: return@launch
            // Recorded under the lock, so undo entries follow the order strokes were committed.
            history.record(UndoHistory.Edit.Ink(InkChange.Drawn(mutableListOf(drawn))))
        }
        UsageMeter.inkStroke(surface)
        inkChanged()
    }

    /**
     * Erase an already-chosen set of strokes and pins as one gesture's worth of edits: one
     * lock, one undo entry, one change notification.
     *
     * [gesture] is recorded with the erase in the undo stack. [reading] is passed to each erase
     * along with the ink as it stands.
     */
    internal fun eraseInk(
        ids: Collection<String>,
        gesture: Long,
        reading: ((InkDocModel) -> ReadingInkStart.Start)? = null,
    ): Job =
        scope.launch(editDispatcher) {
            // The erase waits for the initial load, so it never runs against an empty ink model.
            loaded.await()
            val changed = editLock.withLock {
                // Ids that erase nothing are dropped, so a gesture over stale or duplicate ids
                // still yields one entry per real erase.
                val erased = ids.mapNotNull { id -> InkEdits.erase(ink, id, reading) }
                // An empty result records no undo entry and skips the change notification and
                // sync.
                if (erased.isEmpty()) return@withLock false
                history.recordErase(erased, gesture)
                true
            }
            if (changed) inkChanged()
        }

    /**
     * Runs outside the edit lock, after the undo entry is recorded.
     */
    private fun inkChanged() {
        inkVersion += 1
        handwritingChanged()
        owesInkRound()
    }

    /** Mark the ink dirty and re-arm the delayed ink-sync round. */
    private fun owesInkRound() {
        inkDirty = true
        inkEdited = true
        // Each edit cancels the pending round, so a burst of edits ends in one sync three seconds
        // after the last.
        inkSyncJob?.cancel()
        // The dirty flags are set even when no round is scheduled.
        if (!syncs) return
        inkSyncJob = scope.launch {
            delay(INK_SYNC_QUIET_MILLIS)
            sync(true)
        }
    }

    /**
     * waitingDismissed stays true after this call; nothing shown here clears it.
     */
    fun dismissWaiting() {
        waiting = null
        waitingDismissed = true
    }

    val pullsReadingState: Boolean
        get() = backend != null && BillingStore.entitlements.isUnlocked

    fun takeRemoteResumePage(): Int? = remoteResumePage.also { remoteResumePage = null }

    val isSyncRunning: Boolean
        get() = synchronized(syncLock) { running }

    fun toggleBookmark(pageIndex: Int): kotlinx.coroutines.Job {
        // Toggling adds the page when absent and removes it when present.
        bookmarks = if (pageIndex in bookmarks) bookmarks - pageIndex else bookmarks + pageIndex
        val snapshot = bookmarks
        // Persist the snapshot on editDispatcher; a failed save is ignored.
        return scope.launch(editDispatcher) { runCatching { bookmarkStore.save(snapshot) } }
    }

    /**
     * Resolves the waiting conflict [id]: [keepLocal] keeps the local version, otherwise the
     * remote one is adopted. Returns false when there's no backend or the remote annotations
     * can't be loaded. The resolution runs as an edit.
     */
    suspend fun resolveConflict(id: String, keepLocal: Boolean): Boolean {
        val remote = try {
            backend?.remoteAnnotationsJson() ?: return false
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.w("BradaniaPaper", "conflict list: ${e::class.simpleName}")
            return false
        }
        // The call suspends until the edit job finishes, so true means the resolution has been
        // applied.
        edit { model -> model.resolveConflict(id, keepLocal, remote) }.join()
        return true
    }

    fun sync(
        auto: Boolean = false,
        triggeredByRetry: Boolean = false,
        trigger: Analytics.SyncTrigger = if (auto) Analytics.SyncTrigger.EDIT else Analytics.SyncTrigger.MANUAL,
    ) {
        val backend = this.backend ?: run {
            firstPull.complete(Unit)
            return
        }
        val unlocked = BillingStore.entitlements.isUnlocked
        val lockedRetry = !unlocked && triggeredByRetry
        // A locked retry may still push pending annotation edits.
        if (!unlocked && !(lockedRetry && backend.canSyncAnnotations && annotations.pendingPushCount > 0)) {
            // The paywall is shown only for a manual request, never for an edit-triggered or retry
            // pass.
            if (!auto && !triggeredByRetry) {
                Paywall.require(Analytics.PaywallGate.SYNC)
            }
            // A locked retry leaves syncStatus as it was, so a background retry never switches the
            // reader to Locked.
            if (!triggeredByRetry) {
                syncStatus = ReaderState.SyncStatus.Locked
            }
            // firstPull is completed on every early return so callers awaiting the first pull are
            // not left suspended.
            firstPull.complete(Unit)
            return
        }
        // A call made while a pass runs only sets queued and returns; several such calls still
        // yield a single follow-up pass.
        synchronized(syncLock) {
            if (running) {
                queued = true
                return
            }
            running = true
        }
        // Only a fresh request resets the retry schedule; a retry-driven pass keeps its backoff
        // progress.
        if (!triggeredByRetry) {
            retry.reset()
        }
        lastSyncStartedAt = System.currentTimeMillis()
        syncStatus = ReaderState.SyncStatus.Running
        scope.launch {
            try {
                runPass(backend, lockedRetry, trigger)
            } finally {
                // running and queued are cleared under the lock in the finally block, so a failed
                // or cancelled pass still releases the slot.
                val again = synchronized(syncLock) {
                    running = false
                    queued.also { queued = false }
                }
                if (again) {
                    // The follow-up pass counts as a retry, so it skips the paywall and keeps the
                    // retry schedule.
                    sync(auto = true, triggeredByRetry = true, trigger = Analytics.SyncTrigger.EDIT)
                }
            }
        }
    }

    private suspend fun runPass(
        backend: PaperSyncBackend,
        lockedRetry: Boolean,
        trigger: Analytics.SyncTrigger,
    ) {
        loaded.await()

        // ── Ink sidecar ────────────────────────────────────────────────────────
        // Before the annotation half, and NOT inside its try: an ink failure
        // must not cost the annotations. A failure leaves the round owed.
        var inkLineCut = false
        if (!lockedRetry && !inkSyncSuspended) {
            prepareNoteInk(false)
            // The ink bytes are read and the dirty flag cleared in one locked step, so a stroke
            // landing mid-round is never lost: it sets inkDirty again after this point.
            val bytes = editLock.withLock {
                val doc = ink.doc
                // Cleared under the lock an edit also takes: a stroke landing
                // during the round below sets it again.
                if (doc != null) inkDirty = false
                doc
            }
            if (bytes != null) {
                // The edit flag is taken before the network call and handed back on any failure or
                // cancellation, so a failed round never drops the record that the unsent ink
                // carried edits.
                val carried = inkEdited
                inkEdited = false
                try {
                    val outcome = backend.syncInk(InkSyncEngine.Input(bytes), readingShare(), true)
                    Analytics.syncSucceeded(Analytics.SyncScope.INK, trigger)
                    // The ink round sent the reading share, so a position change is treated as
                    // pushed once the round succeeds.
                    positionDirty = false
                    // During an erasure hold nothing is adopted and further ink rounds stop.
                    if (outcome == null) {
                        // No answer from the backend: nothing to adopt.
                    } else if (outcome.erasureHold != null) {
                        // Once set, this flag stops all later ink rounds and the note-ink
                        // preparation after annotation sync for the life of this session.
                        inkSyncSuspended = true
                    } else {
                        val round = InkDeviceRecord.Round(outcome.remote)
                        adoptInkOutcome(bytes, outcome.doc, outcome.itemTable, round)
                    }
                } catch (e: CancellationException) {
                    inkDirty = true
                    inkEdited = inkEdited || carried
                    throw e
                } catch (failed: InkSidecarRoundFailed) {
                    // The local part of the round happened; the upload didn't.
                    adoptInkOutcome(bytes, failed.doc, failed.itemTable)
                    inkDirty = true
                    inkEdited = inkEdited || carried
                    // Only failures that clear on their own count toward the run of line cuts;
                    // other ink failures leave the round owed without lengthening it.
                    inkLineCut = SyncFailureKind.of(failed.cause ?: failed).clearsOnItsOwn
                    Log.w("BradaniaPaper", "ink sidecar: ${failed.cause?.let { it::class.simpleName }}")
                    Analytics.syncFailed(failed.cause ?: failed, Analytics.SyncScope.INK, trigger)
                } catch (e: Exception) {
                    inkDirty = true
                    inkEdited = inkEdited || carried
                    inkLineCut = SyncFailureKind.of(e).clearsOnItsOwn
                    Log.w("BradaniaPaper", "ink sync: ${e::class.simpleName}")
                    Analytics.syncFailed(e, Analytics.SyncScope.INK, trigger)
                }
            }
        }

        // The remote position is pulled at most once per session, and locked retries never pull
        // it. A failed pull falls back to the last remote page seen or the backend's last seen
        // position.
        if (!lockedRetry && !positionPulled) {
            positionPulled = true
            val seen = runCatching { backend.pullPosition() }.getOrNull()
            if (seen != null) remoteResumePage = seen
            agreedRemotePage = remoteResumePage ?: backend.lastSeenPosition()
        }
        // Completed even when the pull above had nothing to say.
        firstPull.complete(Unit)

        var failed = false
        var pushFailures = 0
        var permanentFailures = 0
        var linePushFailures = 0
        var lineOffline = false
        var unsentWrites = 0
        var refusedWrites = 0
        var refusal: ZoteroRefusal? = null
        var failure: Analytics.FailureReason? = null
        var failureKind: SyncFailureKind? = null
        if (backend.canSyncAnnotations) {
            // A null base means there is nothing to sync. The annotation half is then skipped and
            // the counters keep their zero defaults, so the pass reports Done with no unsent
            // writes.
            val base = editLock.withLock { annotations.beginSync() }
            if (base != null) {
                try {
                    val outcome = backend.syncAnnotations(base, trigger == Analytics.SyncTrigger.MANUAL)
                        // No answer from the backend ends the pass as if it had failed.
                        ?: throw IllegalStateException("no annotation sync outcome")
                    // Adoption and backfill share one locked section.
                    editLock.withLock {
                        adoptOutcome(outcome)
                        anchoring.backfillIn(annotations)
                    }
                    if (!inkSyncSuspended) prepareNoteInk(true)
                    settleGlyphsSoon()
                    val report = outcome.report
                    pushFailures = report.pushFailures
                    permanentFailures = report.permanentPushFailures
                    linePushFailures = report.linePushFailures
                    lineOffline = report.lineOffline
                    unsentWrites = report.unsentWrites
                    refusedWrites = report.refusedWrites
                    // The first rejection in this pass takes precedence over a refusal carried
                    // from earlier.
                    refusal = report.firstRejection?.zoteroRefusal() ?: report.heldRefusal
                    Analytics.syncCompleted(
                        pushFailures,
                        permanentFailures,
                        Analytics.SyncScope.ANNOTATIONS,
                        trigger,
                        Analytics.SyncCounts(
                            report.pulled,
                            report.created + report.updated + report.deleted,
                            report.conflicts,
                            annotations.pendingPushCount,
                        ),
                        linePushFailures,
                        report.firstPushStatus,
                    )
                } catch (e: CancellationException) {
                    // Cancelled, not failed: unwind without recording a failure.
                    annotations.abortSync()
                    throw e
                } catch (e: Exception) {
                    annotations.abortSync()
                    failed = true
                    failure = Analytics.classify(e)
                    failureKind = SyncFailureKind.of(e)
                    Analytics.syncFailed(e, Analytics.SyncScope.ANNOTATIONS, trigger)
                }
            }
        }

        val pending = annotations.pendingPushCount
        val behindTheLine = SyncRetryPlan.behindTheLine(
            failed, failureKind, pushFailures, permanentFailures, linePushFailures, lineOffline,
        )
        // The run resets only when both halves cleared the line. For example, an annotation pass
        // that is fine but an ink round cut off still adds one.
        lineCutsInARow = if (behindTheLine == null && !inkLineCut) 0 else lineCutsInARow + 1
        // A held pass shows Waiting even if a failure reason was also classified, since Waiting is
        // checked first.
        syncStatus = when {
            behindTheLine != null -> ReaderState.SyncStatus.Waiting(behindTheLine)
            failure != null -> ReaderState.SyncStatus.Failed(failure)
            else -> ReaderState.SyncStatus.Done(unsentWrites)
        }
        retry.noteOutcome(failed, unsentWrites, pending > 0, refusedWrites, failureKind, linePushFailures)
        // A dismissal lasts only while passes keep ending behind the line. A clear pass or any
        // manual pass shows the strip again.
        if (behindTheLine == null || trigger == Analytics.SyncTrigger.MANUAL) {
            waitingDismissed = false
        }
        waiting = behindTheLine
            ?.let { Waiting(it, pending, inkOwed) }
            ?.takeUnless { waitingDismissed && !it.hasUnsent }
        // The unsent strip shows only when the pass was not held, writes are still pending, and
        // this pass either failed or left writes unsent.
        unsent = if (behindTheLine == null && pending > 0 && (failed || unsentWrites > 0)) {
            Unsent(pending, retry.status?.paused ?: false, refusal)
        } else {
            null
        }
    }

    private suspend fun adoptOutcome(outcome: AnnotationSyncEngine.Outcome) {
        history.rebaseAfterSync(outcome)
        // The hook is detached while the synced doc is applied so that applying it doesn't count
        // as a user edit. The finally block restores it even if finishSync throws.
        annotations.onBeforeEdit = null
        try {
            annotations.finishSync(outcome.doc)
        } finally {
            annotations.onBeforeEdit = { burst -> pushUndo(burst) }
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
    fun syncIfStale(minIntervalMillis: Long = FOCUS_SYNC_INTERVAL_MILLIS) {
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

    internal suspend fun pushPosition(backend: PaperSyncBackend, pageIndex: Int) {
        // A failed or null push leaves agreedRemotePage unchanged, so the page stays eligible for
        // a later push.
        val theirs = runCatching { backend.pushPosition(pageIndex) }.getOrNull() ?: return
        agreedRemotePage = theirs
        val total = lastPosition?.second ?: return
        // When the remote answers with a different page, it is stored locally. This needs a known
        // page count, so nothing is stored before any recordPosition.
        if (theirs != pageIndex) ReadingStateStore.recordPosition(paper.documentId, theirs, total)
    }

    internal fun readingShare(): InkSyncEngine.ReadingStateShare? =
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
                runCatching { backend.markRead() }.onSuccess { ReadingStateStore.markPushed(paper.documentId) }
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
            FlushReadingState(this@PaperSession, leaving, backend, bytes, owesInk, wasPositionDirty, carried)()
        }.also { readingStateJob = it }
    }

    suspend fun awaitIdle() {
        // This polls every 50 ms until both the sync and the flush job are finished. It never
        // returns while either stays active.
        while (isSyncRunning || readingStateJob?.isActive == true) {
            delay(50L)
        }
    }

  /**
   * Writes the notes folder, waits for the reading-state flush, then polls until no sync is running
   * or scheduled before calling [onIdle].
   */
  internal fun beginClosing(onIdle: () -> Unit) {
    // Calling beginClosing again restarts the wait, so onIdle runs for the latest call only.
    closingJob?.cancel()
    closingJob = scope.launch {
      writeNotesFolderNow(true)
      flushReadingState()?.join()
      // Polling stops when the job is cancelled, so a revived session never reaches onIdle.
      while (isActive && (isSyncRunning || retry.isScheduled)) {
        delay(250)
      }
      onIdle()
    }
  }

  /** Cancels a pending [beginClosing] wait. */
  internal fun revive() {
    closingJob?.cancel()
    closingJob = null
  }

  internal fun dispose() {
    // The flag is set before the jobs are cancelled, so code running during teardown already sees
    // the session as disposed.
    disposed = true
    anchoring.close()
    periodicJob?.cancel()
    notesFolderJob?.cancel()
    inkSyncJob?.cancel()
    retry.close()
  }

  internal data class Unsent(val count: Int, val paused: Boolean, val refusal: ZoteroRefusal? = null)

  internal data class Waiting(val kind: SyncFailureKind, val pending: Int, val inkOwed: Boolean = false) {
    /**
     * Owed ink counts as unsent even when no items are pending.
     */
    val hasUnsent: Boolean
      get() = pending > 0 || inkOwed
  }

  /**
   * Adopt the document an ink round produced, without losing an edit that landed while the round
   * was running: when the model has moved past [sent], the round's [outcome] is merged into it.
   * The round's [itemTable] is committed with the doc it belongs to, and [round] is recorded.
   */
  internal suspend fun adoptInkOutcome(
    sent: ByteArray,
    outcome: ByteArray,
    itemTable: InkItemTable?,
    round: InkDeviceRecord.Round? = null,
  ) {
    val drawnMeanwhile = Ref.BooleanRef()
    val mergeFailed = Ref.BooleanRef()
    editLock.withLock {
      val adopted = adoptInkOutcome(sent, outcome, drawnMeanwhile, mergeFailed, ink.doc) ?: return@withLock
      ink.adopt(adopted, round)
      itemTable?.commit()
    }
    // An edit that landed mid-round, or a merge that failed, is still owed to the server.
    if (drawnMeanwhile.element || mergeFailed.element) {
      inkDirty = true
      inkEdited = true
    }
    markInkChanged()
  }

  /**
   * Returns the round's [outcome] when the model still holds the [sent] bytes; otherwise marks
   * [drawnMeanwhile] and merges the outcome into [current]. A failed merge sets [mergeFailed] and
   * yields null.
   */
  private fun adoptInkOutcome(
    sent: ByteArray?,
    outcome: ByteArray,
    drawnMeanwhile: Ref.BooleanRef,
    mergeFailed: Ref.BooleanRef,
    current: ByteArray?,
  ): ByteArray? {
    // Identity is checked before content, so an unchanged array skips the byte compare. A null
    // current model takes the outcome as is.
    if (current == null || current == sent || current.contentEquals(sent)) {
      return outcome // model unchanged since the round was sent
    }
    // The model changed during the round: merge the round's result into it.
    drawnMeanwhile.element = true
    // A throwing merge and a null merge result are treated alike: both set mergeFailed and return
    // null, so the caller must not apply the outcome.
    return runCatching { BradaniaCore.mergeInkRound(current, outcome) }.getOrNull() ?: run {
      mergeFailed.element = true
      null
    }
  }
}
