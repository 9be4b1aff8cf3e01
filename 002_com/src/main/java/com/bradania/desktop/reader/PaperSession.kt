package com.bradania.desktop.reader

import androidx.compose.runtime.getValue
import androidx.compose.runtime.internal.StabilityInferred
import androidx.compose.runtime.setValue
import com.bradania.desktop.handwriting.DesktopHandwriting
import com.bradania.desktop.workspace.OpenPaper
import com.bradania.zotero.annotations.AnnotationDocModel
import com.bradania.zotero.annotations.AnnotationSidecarStore
import com.bradania.zotero.billing.Paywall
import com.bradania.zotero.ink.InkDocModel
import com.bradania.zotero.ink.InkSidecarStore
import com.bradania.zotero.observability.Analytics
import com.bradania.zotero.reader.BookmarkStore
import com.bradania.zotero.ui.singletonIntStateOf
import com.bradania.zotero.ui.singletonStateOf
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.sync.Mutex

// Links an open paper with its annotation, ink, bookmark, position and sync state.
@StabilityInferred(parameters = 0)
class PaperSession(
    val paper: OpenPaper,
    private val backend: PaperSyncBackend?,
    internal val scope: CoroutineScope,
    onlineProbe: SyncRetryScheduler.OnlineProbe?,
) {
    /** The paper's annotations, parsed from (and written back to) its sidecar. */
    val annotations = AnnotationDocModel(AnnotationSidecarStore(paper.file))

    /** The paper's handwriting, kept in its sidecar. */
    val ink = InkDocModel(InkSidecarStore(paper.file))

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

    /** Runs this paper's model edits one at a time. */
    private val editDispatcher = Dispatchers.Default.limitedParallelism(1)
    /** Guards this paper's model edits across coroutines. */
    private val editLock = Mutex()
    private var notesFolderJob: Job? = null

    /** Result of the last reanchor pass, or null until one has run. */
    internal var lastReanchor: Any? by singletonStateOf<Any?>(null)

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

    /** True while unsaved ink edits exist. */
    internal var inkDirty = false
    /** True once this session has drawn or erased ink. */
    internal var inkEdited = false

    /** The pending debounced ink sync. */
    private var inkSyncJob: Job? = null
    private var lineCutsInARow = 0

    /**
     * Undo steps for this paper's annotation edits.
     */
    internal val history = UndoHistory()

    var syncStatus by singletonStateOf<ReaderState.SyncStatus>(ReaderState.SyncStatus.Idle)
        private set

    /** Unsaved local edits awaiting the next sync push. */
    private var unsent by singletonStateOf<Any?>(null)
    /** What a sync is waiting on, or null. */
    private var waiting by singletonStateOf<Any?>(null)
    /**
     * Records that the user dismissed the waiting notice.
     */
    private var waitingDismissed = false

    /**
     * Completes after the first pull from the server finishes.
     */
    private val firstPull = CompletableDeferred<Unit>()

    @Volatile private var remoteResumePage: Int? = null

    private var lastSyncStartedAt = 0L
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
    /** True while the ink sync is held off. */
    private var inkSyncSuspended = false
    private var periodicJob: Job? = null

    private val retry: SyncRetryScheduler

    /** Last editable state; null when unknown. */
    private var lastUnlocked: Boolean? = null
    /** Cursor position awaiting debounce-then-push. */
    internal var positionDirty = false
    private var readingStateJob: Job? = null
    private var positionPulled = false
    /** Server's current page as last agreed. */
    @Volatile internal var agreedRemotePage: Int? = null
    /** Last position recorded. */
    internal var lastPosition: Pair<Int, Int>? = null
    private var positionPushJob: Job? = null

    /** Open/close refcount. */
    private var refs = 0
    private var closingJob: Job? = null
    /**
     * Set once teardown has happened.
     */
    private var disposed = false

    init {
        // Each local annotation edit records an undo step first.
        annotations.onBeforeEdit = { before -> history.pushAnnotationStep(before) }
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
}
