package com.bradania.desktop.reader

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.bradania.desktop.handwriting.DesktopHandwriting
import com.bradania.desktop.workspace.OpenPaper
import com.bradania.mendeley.annotations.AnnotationDocModel
import com.bradania.mendeley.annotations.AnnotationSidecarStore
import com.bradania.mendeley.billing.Paywall
import com.bradania.mendeley.ink.InkDocModel
import com.bradania.mendeley.ink.InkSidecarStore
import com.bradania.mendeley.observability.Analytics
import com.bradania.mendeley.reader.BookmarkStore
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.sync.Mutex

class PaperSession(
    val paper: OpenPaper,
    /** The backend syncs run through; null when this paper doesn't sync. */
    private val backend: PaperSyncBackend?,
    internal val scope: CoroutineScope,
    onlineProbe: SyncRetryScheduler.OnlineProbe?,
) {
    val annotations: AnnotationDocModel = AnnotationDocModel(AnnotationSidecarStore(paper.file))
    val ink = InkDocModel(InkSidecarStore(paper.file))
    val anchoring = PaperAnchoring(paper.file, annotations)

    /** Bumped whenever the ink changes. */
    var inkVersion by mutableIntStateOf(0)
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

    /** Runs annotation edits one at a time, in the order they were made. */
    private val editDispatcher: CoroutineDispatcher = Dispatchers.Default.limitedParallelism(1)

    private val editLock = Mutex()
    private var replay: MutableList<Replayed>? = null

    /**
     * Snapshots each annotation doc state into the undo history just before an edit changes it.
     * This runs during construction, before history is declared below, so it relies on no edit
     * being made until init finishes.
     */
    init {
        annotations.setOnBeforeEdit { before -> history.record(before) }
    }

    private var notesFolderJob: Job? = null
    var lastReanchor by mutableStateOf<PaperAnchoring.Outcome?>(null)
        private set
    /**
     * Holds at most one pending signal and drops the older one, so a burst of imports never
     * suspends the emitter and collectors see at least one notification.
     */
    private val archiveImports =
        MutableSharedFlow<Unit>(extraBufferCapacity = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    val archiveImported: SharedFlow<Unit> = archiveImports
    internal var inkDirty = false
    private var inkSyncJob: Job? = null
    internal var inkEdited = false
    private var lineCutsInARow = 0
    internal val history = UndoHistory()
    var syncStatus by mutableStateOf<ReaderState.SyncStatus>(ReaderState.SyncStatus.Idle)
        private set
    var unsent by mutableStateOf<ReaderState.Unsent?>(null)
        private set
    var waiting by mutableStateOf<ReaderState.Waiting?>(null)
        private set
    private var waitingDismissed = false

    /** Retries a failed sync when the scheduler decides it's time. */
    private val retry = SyncRetryScheduler(scope, onlineProbe) {
        sync(auto = true, triggeredByRetry = true, trigger = Analytics.SyncTrigger.RETRY)
    }
    private val firstPull = CompletableDeferred<Unit>()
    private var lastSyncStartedAt = 0L
    private val syncLock = Any()
    private var running = false
    private var queued = false
    private var inkSyncSuspended = false
    private var periodicJob: Job? = null
    private var lastUnlocked: Boolean? = null
    internal var positionDirty = false
    private var readingStateJob: Job? = null
    private var refs = 0
    private var closingJob: Job? = null
    private var disposed = false

    /** A noted op, plus the ids of the rows it created. */
    private class Replayed(
        val op: suspend (AnnotationDocModel) -> Unit,
        val created: List<String>,
    )

    /** Records [op] for replay, if a replay is being collected. */
    internal fun noteForReplay(op: suspend (AnnotationDocModel) -> Unit, before: ByteArray) {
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
}
