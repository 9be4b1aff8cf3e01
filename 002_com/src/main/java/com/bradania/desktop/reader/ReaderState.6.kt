package com.bradania.desktop.reader

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.bradania.desktop.ocr.PaperOcr
import com.bradania.desktop.workspace.OpenPaper
import com.bradania.zotero.ai.PaperCardMaker
import com.bradania.zotero.billing.OpenRepairFirst
import com.bradania.zotero.billing.Paywall
import com.bradania.zotero.library.ReadingStateStore
import com.bradania.zotero.observability.Analytics
import com.bradania.zotero.observability.Milestones
import com.bradania.zotero.observability.ReadingTally
import com.bradania.zotero.observability.UsageMeter
import com.bradania.zotero.onboarding.FirstStepsChecklist
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Everything one open paper seats behind the tabs: paper, pdf, and reading position.
 */
internal class ReaderState(
    private val paper: OpenPaper,
    private val scope: CoroutineScope,
    val session: PaperSession,
) {
    /**
     * Session-level reading metrics, reported once when the reader closes.
     */
    private val sessionStartedAt = System.currentTimeMillis()
    private val sessionModes = mutableSetOf<String>()

    /** Searches in this session, reported in the session end event. */
    private var sessionSearches = 0

    /** Figure pins in this session, reported in the session end event. */
    private var sessionFigurePins = 0
    private val sessionTally = ReadingTally()

    /** Whether `paper_open` was already reported for this reader. */
    private var openReported = false

    val listState = LazyListState()
    val readingListState = LazyListState()

    val figureHover = FigureHoverState()

    /** Translation of the current text selection. */
    val selectionTranslation = SelectionTranslation()
    private var selectionJob: Job? = null

    /**
     * Set by [close]. Guards against re-entry and stops late page callbacks from recording.
     */
    var closed = false

    /**
     * Stamp bumped on every [scrollTo], so a repeated request with identical arguments
     * still fires.
     */
    private var scrollSerial = 0L

    private val ocr = PaperOcr(paper.documentId, scope)
    private val find = FindModel(session.search, this, { document }, scope, { ocr.pageData(it) })

    /**
     * Restore finished (or nothing to restore). Gates dwell accrual and close-time write-back.
     */
    var positionSettled by mutableStateOf(false)
        private set

    /**
     * Whether page changes and closing write the reading position back.
     */
    var recordsPosition = true

    /** Pending delayed visit credit for the last shown page. */
    private var dwellJob: Job? = null

    private val paperCardMaker: Lazy<PaperCardMaker> = lazy { PaperCardMaker(scope) }
    private var archiveWatch: Job? = null
    private var noteStampWatch: Job? = null
    private var fileAnnotationsWatch: Job? = null

    private fun noteOpened(pageCount: Int) {
        // Reporting happens once per reader, however many times the page count arrives.
        if (openReported) return
        openReported = true
        // A non-positive open timestamp falls back to this reader's construction time when
        // measuring open latency.
        val startedAt = paper.openedAtMillis.takeIf { it > 0L } ?: sessionStartedAt
        Analytics.paperOpen(
            System.currentTimeMillis() - startedAt, pageCount, paper.openedVia,
            !paper.groupId.isNullOrEmpty()
        )
        if (!Paywall.isFreeSurface(paper)) Milestones.paperOpened(paper.documentId)
        if (paper.isOwnLibraryPaper) {
            FirstStepsChecklist.notePaperOpened(paper.documentId)
            OpenRepairFirst.noteOwnPaperOpened()
        }
        // The first reader to bind its tally owns the reading session.
        if (session.annotations.tally == null) {
            session.annotations.tally = sessionTally
            session.ink.tally = sessionTally
        }
    }

    fun close() {
        if (closed) return
        closed = true
        selectionJob?.cancel()
        // Checking isInitialized avoids creating the card maker just to cancel it.
        if (paperCardMaker.isInitialized()) paperCard.cancel()
        archiveWatch?.cancel()
        noteStampWatch?.cancel()
        fileAnnotationsWatch?.cancel()
        find.close()
        figureHover.dismiss()
        ocr.close()
        // Skipped until restore has settled, so an unfinished restore never overwrites the saved
        // position with page 0.
        if (positionSettled && pageCount > 0 && recordsPosition) {
            // A visit still pending its dwell delay is credited immediately, so closing soon after
            // arriving on a page still counts that page.
            if (dwellJob?.isActive == true) { dwellJob?.cancel(); session.recordVisit(currentPage, pageCount) }
            session.recordPosition(currentPage, pageCount)
        }
        // Only the reader whose tally is bound ends the reading session.
        if (session.annotations.tally === sessionTally) {
            Analytics.readingSession(
                System.currentTimeMillis() - sessionStartedAt, sessionModes,
                sessionSearches, sessionFigurePins, sessionTally
            )
            session.annotations.tally = null
            session.ink.tally = null
        }
        selectionTranslation.hide()
        // Close our engine; only clear the session's slot if it still holds ours.
        translationEngine?.let { engine ->
            engine.close()
            // Another reader may have since installed its own engine in the session, and that
            // engine must stay.
            if (session.translationPaint === engine) session.translationPaint = null
        }
        // Both are cleared even when there was no engine, so the closed reader keeps no
        // translation state.
        translationEngine = null
        translationPaintSource = null
        PaperSessions.release(session)
        UsageMeter.flush()
        document?.close()
        document = null
        cache?.evictAll()
    }

    private suspend fun restorePosition(count: Int) {
        val explicitPage = paper.initialPage?.takeIf { it in 0 until count }
        if (explicitPage != null) {
            scrollTo(explicitPage)
            session.recordOpen()
            positionSettled = true
            return
        }
        // Wait briefly for the cross-device pull so a remote resume page can win;
        // the timeout bounds the wait when the backend is unreachable.
        if (session.pullsReadingState) {
            // The timeout returns null instead of throwing, so restore carries on with whatever
            // position the local store holds.
            withTimeoutOrNull(timeMillis = 6_000) { session.firstPull.await() }
        }
        // The remote resume page wins over the stored one and is persisted locally first. Only
        // pages 1 and up are applied, so a saved page 0 is never scrolled to.
        val settled = (session.takeRemoteResumePage()?.takeIf { it in 0 until count }
            ?.also { page -> ReadingStateStore.recordPosition(paper.documentId, page, count) }
            ?: ReadingStateStore.resumePageIndex(paper.documentId))?.takeIf { it in 1 until count }
        // Only apply it if the reader hasn't since scrolled.
        if (settled != null && listState.firstVisibleItemIndex == 0 && listState.firstVisibleItemScrollOffset == 0 && scrollRequest == null) {
            scrollTo(settled)
        }
        session.recordOpen()
        positionSettled = true
    }

    // Records the shown page, and credits a visit only once it stays shown for 1.5 s,
    // so flicking past pages never counts them.
    fun notePageShown(pageIndex: Int) {
        // Nothing is recorded before restore settles, so the initial scroll to the resume page is
        // never mistaken for reading.
        if (!positionSettled || pageCount == 0 || closed || !recordsPosition) return
        session.recordPosition(pageIndex, pageCount)
        // Each newly shown page cancels the previous pending credit, so only a page held for the
        // full delay counts.
        dwellJob?.cancel()
        dwellJob = scope.launch {
            delay(1500L)
            session.recordVisit(pageIndex, pageCount)
        }
    }

    fun scrollTo(
        pageIndex: Int,
        pageY: Float? = null,
        pageX: Float? = null,
        keepIfVisible: Boolean = false,
        asCurrent: Boolean = false,
    ) {
        // With no pages and no document there is nothing to scroll. With a document but zero
        // pages, the request is clamped to page 0.
        if (pageCount == 0 && document == null) return
        // The upper bound is at least 0, so coerceIn never receives an empty range when pageCount
        // is 0.
        val page = pageIndex.coerceIn(0, (pageCount - 1).coerceAtLeast(0))
        // The serial makes each request distinct, so a repeat of the same page scrolls again.
        scrollSerial += 1L
        scrollRequest = ScrollRequest(page, pageY, scrollSerial, pageX, keepIfVisible, asCurrent)
    }

    fun goToPage(pageIndex: Int) {
        // The mode switches to PDF only when the reading split is hidden. With the split shown,
        // the PDF list is already visible.
        if (mode != Mode.PDF && !readingSplitShown) mode = Mode.PDF
        scrollTo(pageIndex)
    }

    fun goToTypedPage(pageIndex: Int) {
        if (mode == Mode.READING && !readingSplitShown) {
            // Source pages are 1-based while pageIndex is 0-based. For example, pageIndex 4 finds
            // the first item from source page 5 or later.
            val index = readingItems.indexOfFirst { it.sourcePage >= pageIndex + 1 }
            if (index >= 0) {
                readingListState.requestScrollToItem(index)
                return
            }
        }
        // When no reading item reaches that page, the jump falls back to the PDF view.
        goToPage(pageIndex)
    }

    /**
     * Where the reader stood before their first jump.
     */
    var jumpOrigin by mutableStateOf<JumpOrigin?>(null)
        private set

    fun noteJumpOrigin(reading: Boolean, kind: JumpKind = JumpKind.REFERENCE) {
        // Only the first jump's origin is kept, and later jumps just update its kind.
        jumpOrigin?.let { origin ->
            if (origin.kind != kind) jumpOrigin = origin.copy(kind = kind)
            return
        }
        val list = if (reading) readingListState else listState
        jumpOrigin = JumpOrigin(reading, list.firstVisibleItemIndex, list.firstVisibleItemScrollOffset, kind)
    }

    /**
     * The last target a jump revealed.
     */
    var shownTarget by mutableStateOf<ShownTarget?>(null)
        private set

    enum class JumpKind { REFERENCE, FIGURE, NOTE }

    enum class Mode { PDF, READING }
}
