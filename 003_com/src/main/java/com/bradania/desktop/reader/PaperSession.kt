package com.bradania.desktop.reader

import android.util.Log
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import com.bradania.desktop.export.NotesFolder
import com.bradania.desktop.handwriting.DesktopHandwriting
import com.bradania.desktop.platform.DesktopPlatform
import com.bradania.desktop.workspace.OpenPaper
import com.bradania.mendeley.annotations.AnnotationDocModel
import com.bradania.mendeley.annotations.AnnotationSidecarStore
import com.bradania.mendeley.annotations.AnnotationSyncEngine
import com.bradania.mendeley.billing.BillingStore
import com.bradania.mendeley.billing.Paywall
import com.bradania.mendeley.core.BradaniaCore
import com.bradania.mendeley.ink.InkDocModel
import com.bradania.mendeley.ink.InkPoint
import com.bradania.mendeley.ink.InkRemoteMerge
import com.bradania.mendeley.ink.InkSidecarStore
import com.bradania.mendeley.ink.InkSyncEngine
import com.bradania.mendeley.library.ReadingStateStore
import com.bradania.mendeley.mendeley.AccountStore
import com.bradania.mendeley.observability.Analytics
import com.bradania.mendeley.observability.UsageMeter
import com.bradania.mendeley.pdf.OpenPdfDocument
import com.bradania.mendeley.reader.BookmarkStore
import com.bradania.mendeley.sync.SyncFailureKind
import com.bradania.mendeley.ui.AppPrefs
import java.util.concurrent.CancellationException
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
import kotlin.jvm.internal.Ref

class PaperSession internal constructor(
    val paper: OpenPaper,
    /** The backend syncs run through; null when this paper doesn't sync. */
    private val backend: PaperSyncBackend?,
    internal val scope: CoroutineScope,
    onlineProbe: SyncRetryScheduler.OnlineProbe?,
) {
    val annotations = AnnotationDocModel(AnnotationSidecarStore(paper.file))

    /** The paper's ink model; edits to it run through [inkEdit] and [eraseInk]
     *  under [editLock]. */
    val ink: InkDocModel = InkDocModel(InkSidecarStore(paper.file))

    /** Anchor machinery; its backfill runs under [editLock] after a changing edit.
     *  See [PaperAnchoring]. */
    internal val anchoring: PaperAnchoring = PaperAnchoring(paper.file, annotations)

    // <h> Loaded state

    /** Bumped on every ink change (see [inkChanged]). */
    var inkVersion by mutableIntStateOf(0)
        /**
         * The setter is private so only inkChanged advances the version.
         */
        private set

    /** Called when the ink changes: bump [inkVersion] and tell the handwriting service. */
    fun markInkChanged() {
        // Compose state, so every reader of inkVersion recomposes on each change even if the ink
        // content ends up the same.
        inkVersion++
        handwritingChanged()
    }

    private fun handwritingChanged() {
        // Passes along whether the paper is a free surface, so the handwriting service sees the
        // current paywall status on every ink change.
        DesktopHandwriting.inkDidChange(paper.file, Paywall.isFreeSurface(paper))
    }

    var bookmarks by mutableStateOf<Set<Int>>(emptySet())
        private set

    private val bookmarkStore = BookmarkStore(paper.file)

    /**
     * The password a protected PDF was opened with, or null for an unencrypted one. Volatile, since it is
     * written and read on different threads.
     */
    @Volatile
    var pdfPassword: String? = null

    /**
     * True exactly when a backend was supplied; a session built with a null backend never syncs.
     */
    val syncs: Boolean get() = backend != null

    /** The translation currently painted over the page, if any. */
    internal var translationPaint by mutableStateOf<ReaderTranslationPaint?>(null)

    /**
     * Completed once the paper has loaded; awaitLoaded suspends until then and returns at once
     * after that.
     */
    private val loaded = CompletableDeferred<Unit>()

    suspend fun awaitLoaded() = loaded.await()

    /**
     * A single-thread view of Default, so launched edits start in launch order and never run in
     * parallel with each other.
     */
    private val editDispatcher: CoroutineDispatcher = Dispatchers.Default.limitedParallelism(1)

    /** One mutex shared by edits and maintenance ops, so they never interleave. */
    private val editLock = Mutex()

    private var replay: MutableList<Replayed>? = null

    /**
     * Snapshots each annotation doc state into the undo history just before an edit changes it.
     * This runs during construction, before history is declared below, so it relies on no edit
     * being made until init finishes.
     */
    init {
        annotations.onBeforeEdit = { before -> pushUndo(before) }
    }

    private var notesFolderJob: Job? = null

    private val lastReanchorState = mutableStateOf<PaperAnchoring.Summary?>(null)

    /** The most recent anchor-settling summary, until dismissed. */
    internal var lastReanchor: PaperAnchoring.Summary? by lastReanchorState
        /**
         * Only dismissReanchor and settleAnchors change this value.
         */
        private set

    /**
     * Holds at most one pending signal and drops the older one, so a burst of imports never
     * suspends the emitter and collectors see at least one notification.
     */
    private val archiveImports =
        MutableSharedFlow<Unit>(extraBufferCapacity = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)

    val archiveImported: SharedFlow<Unit> = archiveImports.asSharedFlow()

    /** Counts archive imports the open reader has taken in. */
    var archiveEpoch by mutableIntStateOf(0)
        private set

    fun bumpArchiveEpoch() {
        archiveEpoch++
    }

    /**
     * Whether the ink has local edits still owed to a sync round.
     */
    var inkDirty = false
        internal set

    private var inkSyncJob: Job? = null

    /** Ink was edited since a pass last took the doc; a failed push restores it. */
    internal var inkEdited = false

    /** Consecutive passes that ended cut off from the server. */
    private var lineCutsInARow = 0

    /** Undo history of finished ink edits. */
    val history: UndoHistory = UndoHistory()

    private val syncStatusState = mutableStateOf<ReaderState.SyncStatus>(ReaderState.SyncStatus.Idle)
    private val unsentState = mutableStateOf<Unsent?>(null)
    private val waitingState = mutableStateOf<Waiting?>(null)

    /** This pane's sync state, e.g. Running while a pass is in flight or
     *  Locked when the paywall gate is shut. */
    var syncStatus: ReaderState.SyncStatus
        get() = syncStatusState.value
        private set(v) {
            syncStatusState.value = v
        }

    /** Edits that did not reach the server, or null. */
    var unsent: Unsent?
        get() = unsentState.value
        private set(v) {
            unsentState.value = v
        }

    /** This pane's waiting notice, or null. */
    var waiting: Waiting?
        get() = waitingState.value
        private set(v) {
            waitingState.value = v
        }

    /**
     * Set once the notice is dismissed and never cleared here.
     */
    private var waitingDismissed = false

    /** Retries a failed sync when the scheduler decides it's time. */
    internal val retry = SyncRetryScheduler(scope, onlineProbe) {
        sync(auto = true, triggeredByRetry = true, trigger = Analytics.SyncTrigger.RETRY)
    }

    /** Completes once the doc is loaded and the first ink pull has been tried, failed or not. */
    internal val firstPull = CompletableDeferred<Unit>()

    /** Wall-clock time the latest sync pass started. */
    var lastSyncStartedAt: Long = 0L
        private set

    /** Guards [running] and [queued]. */
    private val syncLock = Any()

    private var running = false

    private var queued = false

    /** Set once an ink sync comes back with an erasure hold; ink is not synced again while it is set. */
    private var inkSyncSuspended = false

    private var periodicJob: Job? = null

    /** Last seen entitlement state; null until the first report. */
    private var lastUnlocked: Boolean? = null

    internal var positionDirty = false

    private var readingStateJob: Job? = null

    internal var refs = 0

    private var closingJob: Job? = null

    var disposed = false
        private set

    /** A noted op, plus the ids of the rows it created. */
    private class Replayed(
        val op: suspend (AnnotationDocModel) -> Unit,
        val created: List<String>,
    )

    /** Records [op] for replay, if a replay is being collected. */
    internal fun noteForReplay(op: suspend (AnnotationDocModel) -> Unit, before: ByteArray?) {
        /**
         * Nothing is recorded unless a replay list has been set up; a null list means no
         * collection is in progress.
         */
        val replay = replay ?: return
        replay.add(Replayed(op, createdRows(before, annotations.doc)))
    }

    companion object {
        private const val TAG = "BradaniaPaper"
        /**
         * Times in milliseconds: 3 s of quiet ink before an ink sync, a 5 min periodic sync, and
         * at least 1 min between focus syncs.
         */
        const val INK_SYNC_QUIET_MILLIS = 3_000L
        const val PERIODIC_SYNC_MILLIS = 300_000L
        const val FOCUS_SYNC_INTERVAL_MILLIS = 60_000L
    }

    /** Load local data then run the first reconciliation pass. */
    internal fun start() {
        scope.launch {
            /** Runs [block], logging instead of throwing when it fails. */
            fun step(name: String, block: () -> Unit) = runCatching(block).onFailure { t ->
                Log.w("BradaniaPaper", "$name: ${t::class.simpleName}")
            }

            // Bind the reading-state store to the active account, or the anonymous one.
            step("reading state") {
                ReadingStateStore.bind(
                    DesktopPlatform.context,
                    AccountStore.activeIdOrAnonymous,
                )
            }
            // Each load is caught on its own, so one failure does not stop the others or the first
            // sync.
            try { annotations.load() } catch (t: Throwable) {
                Log.w("BradaniaPaper", "annotations load: ${t::class.simpleName}")
            }
            // inkVersion is bumped only when the ink load returns without throwing.
            try { ink.load(); inkVersion++ } catch (t: Throwable) {
                Log.w("BradaniaPaper", "ink load: ${t::class.simpleName}")
            }
            try { bookmarks = bookmarkStore.load() } catch (t: Throwable) {
                Log.w("BradaniaPaper", "bookmarks load: ${t::class.simpleName}")
            }
            // Completed even when a load above failed, since each failure is only logged, so the
            // notes writer and writeNotesFolderNow still run on partial data.
            loaded.complete(Unit)
            // The first sync pass, once local data is in.
            sync(auto = true, trigger = Analytics.SyncTrigger.OPEN)
        }
        // The periodic sync tick: every five minutes while the paper is open.
        periodicJob = scope.launch {
            var skipped = 0
            // Starts false so the first iteration never syncs, leaving the opening pass to the
            // launch above.
            var passesDone = false
            while (true) {
                // The first tick waits a full period before syncing.
                if (passesDone && refs > 0 && BillingStore.entitlements.isUnlocked()) {
                    // The count of skipped ticks is passed in, so the back-off decision can depend
                    // on how many ticks in a row were skipped.
                    if (PeriodicSync.standsBack(retry.isWaiting, inkOwed, lineCutsInARow, skipped)) {
                        // Backing off: count the skipped tick.
                        skipped++
                    } else {
                        // A tick that syncs resets the run of skipped ticks.
                        skipped = 0
                        sync(auto = true,
                            trigger = Analytics.SyncTrigger.BACKGROUND)
                    }
                }
                if (!isActive) break
                // 300_000 ms is five minutes.
                delay(PERIODIC_SYNC_MILLIS)
                passesDone = true
            }
        }
        // The notes-folder writer: once loading is done, react to each change of
        // the configured folder or of the paper's highlights.
        notesFolderJob = scope.launch {
            // Waiting here keeps the writer from writing highlights before they are loaded.
            loaded.await()
            // collectLatest cancels a write still in progress when the folder or highlights change
            // again, so only the newest pair is written.
            snapshotFlow { NotesFolder.folder to annotations.highlights }
                .collectLatest { writeNotesFolderNow(askMendeley = false) }
        }
    }

    /** Writes this paper's highlights into the notes folder, if one is set and
     *  the local data has finished loading. */
    suspend fun writeNotesFolderNow(askMendeley: Boolean): Unit {
        // Skips the write until loading has completed, matching the collector's wait.
        if (NotesFolder.folder != null && loaded.isCompleted) NotesFolder.write(paper, annotations.highlights, askMendeley)
    }

    /** Runs [op] on the shared [AnnotationDocModel] under [editLock], serialized
     *  on [editDispatcher]. A change pushes one undo snapshot, is noted for
     *  replay, backfills anchors and then triggers a sync. */
    fun edit(op: suspend (AnnotationDocModel) -> Unit): Job = scope.launch(editDispatcher) {
        loaded.await()
        // The lock is taken only after the load settles, so a waiting edit holds no lock while it
        // blocks and maintenance can queue behind it in order.
        val changed = editLock.withLock {
            val before = annotations.doc
            // Only the first change of this op pushes an undo snapshot.
            var first = true
            annotations.onBeforeEdit = { snapshot ->
                if (first) {
                    first = false
                    pushUndo(snapshot)
                }
            }
            try {
                op(annotations)
            } finally {
                // Restored even when op throws, so later edits outside this method keep pushing
                // every snapshot to undo.
                annotations.onBeforeEdit = ::pushUndo
            }
            // Change is detected by reference identity of the doc, so an op that rebuilds an equal
            // doc still counts as a change.
            val changed = annotations.doc !== before
            if (changed) {
                noteForReplay(op, before)
                // Backfill runs inside the lock so no other edit or maintenance op sees the doc
                // before its anchors are filled.
                anchoring.backfillIn(annotations)
            }
            changed
        }
        // The sync is started after the lock has been released.
        if (changed) sync(true)
    }

    /** Annotation maintenance. Shares [editLock] with [edit] and pushes no undo
     *  snapshot while [op] runs. Returns whether the op changed anything.
     *  Does not sync. */
    internal suspend fun maintain(op: suspend (AnnotationDocModel) -> Unit): Boolean =
        withContext(editDispatcher) {
            loaded.await()
            editLock.withLock {
                val before = annotations.doc
                // Clearing the hook means maintenance changes never reach the undo stack, yet they
                // are still noted for replay below.
                annotations.onBeforeEdit = null
                try {
                    op(annotations)
                } finally {
                    annotations.onBeforeEdit = ::pushUndo
                }
                val changed = annotations.doc !== before
                if (changed) {
                    noteForReplay(op, before)
                }
                changed
            }
        }

    /**
     * Runs [op] against the ink on the edit lane, under the edit lock, once the paper has loaded.
     * Returns whether the ink document changed.
     */
    internal suspend fun maintainInk(op: suspend (InkDocModel) -> Unit): Boolean = withContext(editDispatcher) {
        // Waiting before taking the lock means a caller blocked on loading never holds editLock,
        // so other edits are not stalled behind it.
        loaded.await()
        editLock.withLock {
            val before = ink.doc
            op(ink)
            // Reference comparison: the ink counts as changed only when op replaced ink.doc with a
            // different object, so an op that mutates the same instance in place reports false.
            ink.doc !== before
        }
    }

    fun dismissReanchor() {
        lastReanchor = null
    }

    fun noteArchiveImported() {
        // tryEmit never suspends; if the flow has no buffer room the signal is dropped and tryEmit
        // returns false, which is ignored here.
        archiveImports.tryEmit(Unit)
    }

    /**
     * Anchor settling: refresh drifted anchors, record the summary, and save only when something moved.
     * [isOpen] tells [settle] to stop once the paper closes.
     */
    suspend fun settleAnchors(
        pdf: OpenPdfDocument,
        isOpen: () -> Boolean,
        force: Boolean = false,
    ) {
        // Anchors can only be settled once the stored paper has been read.
        loaded.await()
        // A failed settle just leaves anchors un-refreshed, so log it and carry on.
        val summary = try {
            anchoring.settle(pdf, isOpen, ::maintain, force)
        } catch (e: CancellationException) {
            // Rethrowing before the generic Exception catch keeps coroutine cancellation
            // propagating; without it the catch below would swallow it, log a warning and return
            // normally.
            throw e        // a closed paper aborts its settle mid-read; that must not read as an anchoring failure
        } catch (e: Exception) {
            Log.w("BradaniaPaper", "anchors: ${e::class.simpleName}")
            null
        } ?: return
        lastReanchor = summary
        // Persist only when something moved.
        if (summary.moved > 0) sync(true)
    }

    /** When editing a local file there is no document id; otherwise the paper's document id. */
    internal val inkDocumentId: String?
        get() = if (paper.isLocal) null else paper.documentId

    /**
     * Draws a finished stroke into [pageIndex], appending it to the ink on the edit lane.
     */
    fun drawInk(
        pageIndex: Int,
        points: List<InkPoint>,
        colorHex: String,
        widthPt: Double,
    ): Job = inkEdit(UsageMeter.InkSurface.PDF) {
        val strokeId = ink.addStroke(pageIndex, inkDocumentId, points, colorHex, widthPt)
        // A null stroke id from addStroke yields a null result rather than a DrawnInk.
        strokeId?.let { DrawnInk(it) }
    }

    /**
     * Appends a finished stroke onto the reading ink for [bucket] and saves it on the edit lane.
     */
    fun drawReadingInk(
        bucket: Long,
        identityJson: String,
        space: String,
        anchorWidth: Double?,
        points: List<InkPoint>,
        colorHex: String,
        width: Double,
        /** Extra work run on the same edit lane ahead of the ink write. */
        before: (suspend (InkDocModel) -> Unit)? = null,
    ): Job = inkEdit(UsageMeter.InkSurface.READING) {
        // Running before inside the same edit block orders it ahead of the stroke write with no
        // other edit in between.
        before?.invoke(ink)
        val strokeId = ink.addReadingStroke(bucket, identityJson, space, anchorWidth, inkDocumentId, points, colorHex, width)
        strokeId?.let { DrawnInk(it) }
    }

    /** Runs a drawing edit under the edit lock once the paper has loaded,
     *  records the drawn ink for undo, and reports the change. */
    private fun inkEdit(
        surface: UsageMeter.InkSurface,
        op: suspend () -> DrawnInk?,
    ): Job = scope.launch(editDispatcher) {
        // Edits launched before the paper loads suspend here and run only after loading completes.
        loaded.await()
        val stroke = editLock.withLock {
            // A null result leaves history untouched, and the return below skips the meter and the
            // change report.
            op()?.also { history.record(UndoHistory.Edit.Ink(InkChange.Drawn(mutableListOf(it)))) }
        } ?: return@launch
        UsageMeter.inkStroke(surface)
        inkChanged()
    }

    /** Erase a set of strokes as ONE undoable edit ([InkEdits.erase]); nothing
     *  is recorded when no stroke was erased. [before] runs under the edit lock
     *  ahead of the erase. */
    fun eraseInk(ids: Collection<String>, gesture: Long, identityJson: String? = null, before: (suspend (InkDocModel) -> Unit)? = null): Job =
        scope.launch(editDispatcher) {
            loaded.await()
            val split = editLock.withLock {
                before?.invoke(ink)
                // Ids that InkEdits.erase maps to null are dropped, so unknown or already-erased
                // ids are skipped.
                ids.mapNotNull { InkEdits.erase(ink, it, identityJson) }.also {
                    // Leaving the whole coroutine here means an erase that removed nothing records
                    // no history and never calls inkChanged.
                    if (it.isEmpty()) return@launch
                    history.recordErase(it, gesture)
                }
            }
            inkChanged()
        }

    /** True when the ink was edited, ink sync is enabled and not suspended. */
    private val inkOwed: Boolean get() = inkEdited && AppPrefs.inkSyncEnabled && !inkSyncSuspended

    /** The shared tail of every ink change: bump [inkVersion], then notify the
     *  handwriting and owe an ink round. */
    private fun inkChanged() {
        // The version is bumped before the handwriting and ink-round hooks, so both see the new
        // value.
        inkVersion++
        handwritingChanged()
        owesInkRound()
    }

    /**
     * Marks the ink as owing a round and, when ink sync is on, schedules one.
     * Each call restarts the wait, so a burst of edits syncs once.
     */
    private fun owesInkRound() {
        inkDirty = true
        inkEdited = true
        // Cancelling the pending wait restarts the 3000 ms delay, so only the last edit of a burst
        // launches a round.
        inkSyncJob?.cancel()
        // The flags above are set even when ink sync is off, so a later round still sees the owed
        // edits.
        if (syncs && AppPrefs.inkSyncEnabled) {
            inkSyncJob = scope.launch {
                delay(INK_SYNC_QUIET_MILLIS)
                sync(auto = true)
            }
        }
    }

    /**
     * Keep a paper card's handwriting into the ink document.
     *
     * @return whether the card was held.
     */
    suspend fun keepPaperCard(cardJson: ByteArray): Boolean {
        val heldRef = Ref.BooleanRef()
        // The change reports whether the card was held; maintainInk separately reports whether the
        // document changed.
        val changed = maintainInk { doc -> PaperSessionKeepCardChange(cardJson, heldRef).run(doc) }
        val held = heldRef.element
        if (changed) {
            // The ink document changed; bump the version so open views reload it.
            inkVersion++
            inkDirty = true
            inkEdited = true
            // Push the change right away when ink sync is on.
            if (syncs && AppPrefs.inkSyncEnabled) sync(auto = true)
        }
        // Whether the card was held is returned even when the document did not change.
        return held
    }

    /**
     * Adopt the document an ink round produced, without losing an edit that
     * landed while the round was running. [sent] is the doc the round read and
     * [outcome] is what the round produced from it; if the live doc has since
     * moved past [sent] (an edit landed mid-round), the live doc is merged with
     * the outcome instead of being overwritten.
     */
    internal suspend fun adoptInkOutcome(sent: ByteArray, outcome: ByteArray) {
        run {
            editLock.withLock {
                // Compared by reference, not content: any edit that replaced the doc object counts
                // as mid-round, even if its bytes match what was sent.
                val live = ink.doc
                val adopted = when {
                    // No edit landed mid-round: the outcome is the whole truth.
                    live === sent -> outcome
                    // With no live doc there is nothing to merge into, so the outcome is taken as
                    // is.
                    live == null -> outcome
                    // A mid-round edit landed: merge the round's answer into it.
                    else -> runCatching { InkRemoteMerge.merge(live, outcome) }
                        .getOrElse { live } // a failed merge keeps the live doc
                }
                // A real edit happened iff the doc moved past what the round saw.
                if (live !== sent) {
                    inkDirty = true
                    inkEdited = true
                }
                // Adopting inside the lock keeps an edit from landing between reading the live doc
                // and replacing it.
                ink.adopt(adopted)
            }
            // The version bump and notification run after the lock is released.
            inkVersion++
            handwritingChanged()
        }
    }

    /** Whether there is an edit to undo. */
    val canUndo get() = history.canUndo

    /** Whether there is an undone edit to redo. */
    val canRedo get() = history.canRedo

    /**
     * Record an annotations edit as an undoable step, keeping the snapshot from
     * before the edit.
     */
    internal fun pushUndo(before: ByteArray) {
        history.record(UndoHistory.Edit.Annotations(before))
    }

    /**
     * Undo the newest edit. [step] names the action for the status line.
     */
    fun undo() = step(UndoHistory.Direction.UNDO, "undid")

    /** Redo the newest undone edit. */
    fun redo() = step(UndoHistory.Direction.REDO, "redid")

    /**
     * Runs on the edit dispatcher and returns the launched Job rather than waiting for the step.
     */
    private fun step(direction: UndoHistory.Direction, what: String) = scope.launch(editDispatcher) {
        // The stacks are meaningless until the load settles, so a step waits for
        // it rather than racing it.
        loaded.await()
        // Whether the step moved the ink, and whether it moved anything at all.
        val inkMovedRef = Ref.BooleanRef()
        val movedRef = Ref.BooleanRef()
        editLock.withLock {
            // The applier records whether this edit touched the ink, which decides which
            // follow-up runs below.
            history.step(direction, undoEditApplier(what, movedRef, inkMovedRef))
            // An annotations-only step puts back the anchors the restored notes need.
            if (movedRef.element && !inkMovedRef.element) anchoring.backfillIn(annotations)
        }
        // An ink step goes through inkChanged; an annotations-only step syncs writes directly.
        if (inkMovedRef.element) {
            inkChanged()
        } else if (movedRef.element) {
            sync(auto = true)
        }
    }

    /** Flip one page's bookmark and persist the whole set to the session's
     * own [bookmarkStore]. Returns the persist [Job]. */
    fun toggleBookmark(pageIndex: Int): Job {
        // bookmarks is replaced by a new set, never changed in place, so the snapshot handed to
        // the save stays fixed.
        bookmarks = if (pageIndex in bookmarks) {
            bookmarks - pageIndex
        } else {
            bookmarks + pageIndex
        }
        // Capturing the set here means a later toggle cannot change what this launch saves.
        val snapshot = bookmarks
        return scope.launch(editDispatcher) {
            // A failed save is swallowed; the in-memory set keeps the toggle anyway.
            runCatching { bookmarkStore.save(snapshot) }
        }
    }

    /**
     * Resolve one conflict (keep local or remote) against the remote
     * annotations. False when it cannot run: no backend, or fetching the
     * remote annotations failed.
     */
    suspend fun resolveConflict(id: String, keepLocal: Boolean): Boolean {
        val sync = backend ?: return false
        val book = try {
            sync.remoteAnnotationsJson()
        } catch (t: CancellationException) {
            throw t
        } catch (t: Exception) {
            Log.w("BradaniaPaper", "conflict list: ${t::class.simpleName}")
            return false
        }
        // Without the cloud list there is nothing to resolve against.
        if (book == null) return false
        // join() waits for the edit so true is returned only after the op has run.
        edit { it.resolveConflict(id, keepLocal, book) }.join()
        return true
    }

    /** Hide this pane's waiting notice and remember that it was dismissed. */
    fun dismissWaiting() { waiting = null; waitingDismissed = true }

    /** Reading state is pulled only with a backend, an unlocked entitlement,
     * ink sync on, and a paper outside any group. */
    val pullsReadingState: Boolean
        get() = backend != null && BillingStore.entitlements.isUnlocked() &&
            AppPrefs.inkSyncEnabled && paper.groupId == null

    val isSyncRunning: Boolean
        get() = synchronized(syncLock) { running }

    /**
     * Start a sync pass. Without a backend it only completes [firstPull].
     * While locked, only a retry with pending pushes runs; a manual call
     * shows the paywall instead.
     *
     * A call during a running pass is queued and runs once after it, so no
     * two passes run at the same time.
     */
    fun sync(
        auto: Boolean = false,
        triggeredByRetry: Boolean = false,
        trigger: Analytics.SyncTrigger =
            if (auto) Analytics.SyncTrigger.EDIT else Analytics.SyncTrigger.MANUAL,
    ) {
        // firstPull is completed on every early return so anything awaiting it never hangs when no
        // pull will run.
        val sync = backend ?: run { firstPull.complete(Unit); return }
        val unlocked = BillingStore.entitlements.isUnlocked()
        // A retry may still push pending annotations while locked
        val allowLockedRetry = triggeredByRetry && !unlocked && sync.canSyncAnnotations && annotations.pendingPushCount > 0
        if (!unlocked && !allowLockedRetry) {
            // Only a manual call shows the paywall; automatic edits and retries fail silently.
            if (!auto && !triggeredByRetry) Paywall.require(Analytics.PaywallGate.SYNC)
            // Retries leave the current status as it is.
            if (!triggeredByRetry) syncStatus = ReaderState.SyncStatus.Locked
            firstPull.complete(Unit)
            return
        }
        synchronized(syncLock) {
            // Calls made during a pass collapse into one queued rerun; several requests still give
            // only one extra pass.
            if (running) {
                queued = true
                return
            }
            running = true
        }
        // Only a fresh request resets the backoff; a retry leaves it so the delay keeps growing.
        if (!triggeredByRetry) retry.reset()
        lastSyncStartedAt = System.currentTimeMillis()
        syncStatus = ReaderState.SyncStatus.Running
        scope.launch {
            try {
                runPass(sync, allowLockedRetry, trigger)
            } finally {
                // Run once more if a sync was requested while this pass ran.
                val again = synchronized(syncLock) {
                    running = false
                    queued.also { queued = false }
                }
                if (again) {
                    // A queued request reruns as a retry so it keeps the status, skips
                    // retry.reset(), and can still push pending annotations while locked.
                    sync(auto = true, triggeredByRetry = true, trigger = Analytics.SyncTrigger.EDIT)
                }
            }
        }
    }

    /**
     * One sync pass: pushes and pulls ink, then annotations, and records how
     * the pass ended.
     */
    private suspend fun runPass(backend: PaperSyncBackend, lockedRetry: Boolean, trigger: Analytics.SyncTrigger) {
        loaded.await()
        var inkLineCut = false
        var annotationsFailed = false
        var pushFailures = 0
        var linePushFailures = 0
        var noArchive = false
        var annotationFailure: Analytics.FailureReason? = null
        var annotationError: SyncFailureKind? = null
        when {
            // The ink share of sync stays off while the switch is. A pass still
            // takes the annotations below; only the local ink never leaves the
            // device.
            lockedRetry -> Unit // A locked retry syncs the annotations only.
            !AppPrefs.inkSyncEnabled || inkSyncSuspended -> Unit
            else -> {
                val pages = editLock.withLock {
                    // The doc is taken under the lock and the dirty flag is cleared with it, so an
                    // edit made during the push sets it again rather than being lost.
                    ink.doc?.also { inkDirty = false }
                } ?: null
                if (pages != null) {
                    // Ink edited before this point counts as already pushed once the doc is taken;
                    // keeping the old flag lets a failed push restore it alongside any edits made
                    // during the push.
                    val requestedDuringPush = inkEdited
                    inkEdited = false
                    try {
                        val outcome = checkNotNull(backend.syncInk(InkSyncEngine.Input(pages), readingShare())) { "ink sync did not run" }
                        Analytics.syncSucceeded(Analytics.SyncScope.INK, trigger)
                        positionDirty = false
                        val conflict = outcome.erasureHold
                        when {
                            conflict != null -> inkSyncSuspended = true // An erasure hold suspends ink sync.
                            else -> adoptInkOutcome(pages, outcome.doc)
                        }
                    } catch (e: CancellationException) {
                        // Cancellation restores both flags before rethrowing, so the next pass
                        // pushes the same ink again.
                        inkDirty = true
                        inkEdited = inkEdited || requestedDuringPush
                        throw e
                    } catch (e: Exception) {
                        inkDirty = true
                        inkEdited = inkEdited || requestedDuringPush
                        // Only failures that clear on their own count toward the run of cut-off
                        // passes; other ink errors leave the count alone.
                        inkLineCut = SyncFailureKind.of(e).clearsOnItsOwn
                        // Logs the exception's class only, not its message.
                        Log.w("BradaniaPaper", "ink sync: ${e::class.simpleName}")
                        Analytics.syncFailed(e, Analytics.SyncScope.INK, trigger)
                    }
                }
            }
        }
        // The first ink pull has been tried, whatever its outcome.
        firstPull.complete(Unit)
        if (backend.canSyncAnnotations) {
            val merging = editLock.withLock {
                // A fresh replay list is started under the same lock that takes the doc, so edits
                // made during the merge are collected from that moment on.
                annotations.doc?.also { replay = mutableListOf() }
            } ?: null
            if (merging != null) {
                try {
                    val outcome = checkNotNull(backend.syncAnnotations(merging)) { "annotation sync did not run" }
                    // Adopt and back-fill under the lock, like every other access to the doc during sync.
                    editLock.withLock {
                        adoptOutcome(outcome)
                        anchoring.backfillIn(annotations)
                    }
                    pushFailures = outcome.report.pushFailures
                    linePushFailures = outcome.report.linePushFailures
                    noArchive = outcome.report.lineOffline
                    val report = outcome.report
                    Analytics.syncSucceeded(
                        Analytics.SyncScope.ANNOTATIONS, trigger,
                        Analytics.SyncCounts(
                            pulled = report.pulled, pushed = report.created + report.updated + report.deleted,
                            conflicts = report.conflicts, pending = annotations.pendingPushCount,
                        ),
                    )
                } catch (e: CancellationException) {
                    editLock.withLock {
                        // The replay list is dropped on cancellation too, so a pass that never
                        // finishes leaves no list collecting edits.
                        replay = null
                    }
                    throw e
                } catch (e: Exception) {
                    editLock.withLock {
                        replay = null
                    }
                    annotationsFailed = true
                    val failure = Analytics.classify(e)
                    annotationFailure = failure
                    annotationError = SyncFailureKind.of(e)
                    Analytics.syncFailed(e, Analytics.SyncScope.ANNOTATIONS, trigger)
                }
            }
        }
        val pushesWaiting = annotations.pendingPushCount
        val breakOff = when {
            annotationsFailed -> annotationError?.takeIf { it.clearsOnItsOwn }
            // When every failed push failed on the line, the pass counts as cut off even though
            // the merge itself succeeded; for example, 3 failures with 3 on the line give OFFLINE
            // or UNREACHABLE, while 3 with 2 on the line do not.
            pushFailures > 0 && linePushFailures >= pushFailures -> if (noArchive) SyncFailureKind.OFFLINE else SyncFailureKind.UNREACHABLE
            else -> null
        }
        // Any pass that is neither cut off nor an ink line cut resets the run to zero.
        lineCutsInARow = if (breakOff != null || inkLineCut) lineCutsInARow + 1 else 0
        syncStatus = when {
            breakOff != null -> ReaderState.SyncStatus.Waiting(breakOff)
            // Reached only when the failure does not clear on its own; a failure that does is
            // shown as Waiting instead.
            annotationFailure != null -> ReaderState.SyncStatus.Failed(annotationFailure!!)
            else -> ReaderState.SyncStatus.Done(pushFailures)
        }
        retry.noteOutcome(annotationsFailed, pushFailures, pushesWaiting > 0, annotationError, linePushFailures)
        // A pass that got through, or a tap that asked again, clears the
        // dismissal; otherwise a dismissed notice stays away.
        if (breakOff == null || trigger == Analytics.SyncTrigger.MANUAL) waitingDismissed = false
        // A dismissed notice comes back only when it has unsent work to show.
        waiting = breakOff?.let { Waiting(it, pushesWaiting, inkOwed).takeUnless { shown -> waitingDismissed && !shown.hasUnsent } }
        // Unsent is shown only for a pass that was not cut off but still left pushes waiting after
        // a failure, so Waiting and Unsent are never set together.
        unsent = if (breakOff == null && pushesWaiting > 0 && (annotationsFailed || pushFailures > 0)) {
            Unsent(pushesWaiting, retry.status?.paused ?: false)
        } else {
            null
        }
    }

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
            annotations.onBeforeEdit = ::pushUndo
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
        if (was == false && unlocked) sync(auto = true, trigger = Analytics.SyncTrigger.BACKGROUND)
    }

    /** Starts a background sync if unlocked and the last sync started at least
     *  [minIntervalMillis] ago. */
    fun syncIfStale(minIntervalMillis: Long = FOCUS_SYNC_INTERVAL_MILLIS) {
        if (!BillingStore.entitlements.isUnlocked) return
        // With the default of 60_000, a sync that started 30 seconds ago is skipped.
        if (System.currentTimeMillis() - lastSyncStartedAt < minIntervalMillis) return
        sync(auto = true, trigger = Analytics.SyncTrigger.BACKGROUND)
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
            scope.launch { PaperSessionRecordVisit(b, this@PaperSession).run() }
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
        return scope.launch { PaperSessionFlushReadingState(b, bytes, this@PaperSession, wasPositionDirty = pos, carried = carry).run() }.also { readingStateJob = it }
    }

    /** Suspends until neither a sync nor a reading-state cycle is running. */
    suspend fun awaitIdle() {
        // Polls every 50 ms, and does not return while either job stays active.
        while (isSyncRunning || readingStateJob?.isActive == true) delay(50)
    }

    internal fun beginClosing(onIdle: () -> Unit) {
        // Cancelling first keeps only one closing pass alive, so onIdle runs at most once for the
        // latest request.
        closingJob?.cancel()
        closingJob = scope.launch {
            writeNotesFolderNow(askMendeley = true)
            // The join waits for the reading-state flush to finish before polling, so a sync it
            // starts is counted as running; a null result skips the wait.
            flushReadingState()?.join()
            // Wait until no sync is running or scheduled for a retry.
            while (isActive && (isSyncRunning || retry.isScheduled)) delay(250)
            onIdle()
        }
    }

    internal fun revive() {
        // Cancelling the pending close means onIdle never fires for a session that was reopened.
        closingJob?.cancel()
        closingJob = null
    }

    internal fun dispose() {
        disposed = true
        periodicJob?.cancel()
        notesFolderJob?.cancel()
        inkSyncJob?.cancel()
        // The retry scheduler is closed with the session, so no retry outlives it.
        retry.close()
    }

    /** What this title has locally that the library has not received. */
    data class Unsent(val count: Int, val paused: Boolean)

    /** A sync failure together with what is still unsent. */
    data class Waiting(val kind: SyncFailureKind, val pending: Int, val inkOwed: Boolean = false) {
        /** True when changes are pending or ink is still owed. */
        val hasUnsent: Boolean get() = pending > 0 || inkOwed
    }
}
