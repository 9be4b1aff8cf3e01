package com.bradania.desktop.reader

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.bradania.desktop.cite.ReferenceListEntry
import com.bradania.desktop.workspace.OpenPaper
import com.bradania.mendeley.ai.PaperCardMaker
import com.bradania.mendeley.library.ReadingStateStore
import com.bradania.mendeley.observability.Analytics
import com.bradania.mendeley.observability.ReadingTally
import com.bradania.mendeley.observability.UsageMeter
import com.bradania.mendeley.pdf.PageRenderCache
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

class ReaderState(private val paper: OpenPaper, private val scope: CoroutineScope) {
    private val session = PaperSessions.acquire(paper.documentId, paper.title)

    /** When this reading session started, for the closing summary. */
    private val sessionStartedAt = System.currentTimeMillis()

    /** The reading modes used in this session, reported when it closes. */
    private val sessionModes = mutableSetOf(PaperMode.PDF.storageValue)
    private var sessionSearches = 0
    private var sessionFigurePins = 0

    /**
     * This session's tally, installed on the session's annotations; it is
     * reported on close only if it is still the one installed there.
     */
    private val sessionTally =
        ReadingTally().also { session.annotations.tally = it }

    private var cache: PageRenderCache? = null
    private val listState = LazyListState()
    private val readingListState = LazyListState()
    val figureHover = FigureHoverState()
    private var selectionJob: Job? = null

    /** Set by [close]; afterwards page notes are ignored and close does nothing. */
    private var closed = false

    /** Serial for scroll requests, so a repeated request for the same page is still a new one. */
    private var scrollSerial = 0L
    val find = FindModel(scope)

    enum class JumpKind { REFERENCE, FIGURE }

    enum class Mode { PDF, READING }

    fun close() {
        if (closed) return
        closed = true
        selectionJob?.cancel()
        // Checking isInitialized avoids creating a card maker just to cancel it.
        if (paperCardMaker.isInitialized()) paperCard.cancel()
        archiveWatch?.cancel()
        find.close()
        figureHover.dismiss()
        // Position is saved only after the start was restored, otherwise closing during the wait
        // for the first pull would overwrite the saved resume page with page one.
        if (positionSettled && pageCount > 0 && recordsPosition) {
            /* A page still waiting out its dwell is counted as visited. */
            if (dwellJob?.isActive == true) {
                dwellJob?.cancel()
                session.recordVisit(currentPage, pageCount)
            }
            session.recordPosition(currentPage, pageCount)
        }
        // The tally may have been replaced by a later session on the same paper; only the owner of
        // the installed tally reports it and clears both tallies, so one session never reports or
        // detaches another's.
        if (session.annotations.tally === sessionTally) {
            Analytics.readingSession(
                System.currentTimeMillis() - sessionStartedAt,
                sessionModes,
                sessionSearches,
                sessionFigurePins,
                sessionTally,
            )
            session.annotations.tally = null
            session.ink.tally = null
        }
        translationEngine?.let { engine ->
            engine.close()
            // The shared paint is cleared only if it is still this engine, not one installed by
            // another session.
            if (session.translationPaint === engine) session.translationPaint = null
        }
        translationEngine = null
        setTranslationPaintSource(null)
        PaperSessions.release(session)
        UsageMeter.flush()
        document?.close()
        document = null
        cache?.evictAll()
    }

    /**
     * True once the starting position has been restored; page recording
     * waits for it.
     */
    var positionSettled by mutableStateOf(false)
        private set

    /**
     * Scrolls to the paper's explicit initial page when it is in range;
     * otherwise to the saved resume page, after waiting a bounded time for
     * the session's first reading-state pull. Marks the position settled.
     */
    private suspend fun restorePosition(count: Int) {
        val explicit = paper.initialPage?.takeIf { it in 0 until count }
        if (explicit != null) {
            scrollTo(pageIndex = explicit)
            session.recordOpen()
            positionSettled = true
            return
        }
        /* Waits at most 6 seconds for the first pull of reading state. */
        if (session.pullsReadingState) {
            // A timeout yields null and the restore continues with whatever resume page is stored
            // locally.
            withTimeoutOrNull(6_000) { session.firstPull.await() }
        }
        /* A missing or out-of-range saved page leaves the view at page one,
         * as does any scroll that already happened. */
        val resume = ReadingStateStore.resumePageIndex(paper.documentId)?.takeIf { it in 1 until count }
        // Any scroll offset or pending request means the user or a jump moved the view while
        // waiting for the pull; the saved page must not yank them back.
        val untouched = listState.firstVisibleItemIndex == 0 &&
            listState.firstVisibleItemScrollOffset == 0 &&
            scrollRequest == null
        if (resume != null && untouched) scrollTo(resume)
        session.recordOpen()
        positionSettled = true
    }

    /** Whether shown pages are recorded as reading position and visits. */
    var recordsPosition = false
    private var dwellJob: Job? = null

    fun notePageShown(pageIndex: Int) {
        /* Nothing is recorded until the starting position is settled. */
        if (!positionSettled) return
        if (pageCount == 0 || closed || !recordsPosition) return
        session.recordPosition(pageIndex, pageCount)
        /* A page counts as visited only once it has stayed shown for 1.5 s. */
        dwellJob?.cancel()
        // Each new page cancels the previous dwell, so fast scrolling past pages records no visits
        // for them.
        dwellJob = scope.launch {
            delay(1500)
            session.recordVisit(pageIndex, pageCount)
        }
    }

    /** Where the reader was before the last reference or figure jump. */
    var jumpOrigin by mutableStateOf<JumpOrigin?>(null)
        private set

    /**
     * Records the current scroll position of the PDF or reading list as the
     * jump origin. An origin already held is kept; only its kind is updated.
     */
    fun noteJumpOrigin(reading: Boolean, kind: JumpKind = JumpKind.REFERENCE) {
        val current = jumpOrigin
        // The origin is not overwritten while held, only retagged with the latest jump kind.
        if (current != null) {
            // Keeping the held position means a chain of jumps returns to where reading began, not
            // to the previous jump target.
            if (current.kind != kind) jumpOrigin = current.copy(kind = kind)
            return
        }
        val state = if (reading) readingListState else listState
        jumpOrigin =
            JumpOrigin(reading, state.firstVisibleItemIndex, state.firstVisibleItemScrollOffset, kind)
    }

    private var shownTargetJob: Job? = null

    var shownTarget by mutableStateOf<ShownTarget?>(null)
        private set

    /** Blinks [target], then shows it steadily for a while before clearing it. */
    private fun flash(target: ShownTarget) {
        // Cancelling first keeps a new flash from being cleared early by the previous one's timer.
        shownTargetJob?.cancel()
        shownTargetJob = scope.launch {
            // Six steps of 160 ms each: visible on even beats, so the target blinks on three times
            // over 960 ms before the steady 2.5 s display.
            repeat(BLINK_PRESSES) { beat ->
                shownTarget = target.copy(visible = beat % 2 == 0)
                delay(BLINK_HALF_CYCLE_MS)
            }
            shownTarget = target
            delay(2_500)
            shownTarget = null
        }
    }

    /**
     * Jumps the PDF to a reference-list entry, noting the origin first, and
     * blinks the entry's lines.
     */
    fun showReferenceOnPdf(entry: ReferenceListEntry) {
        noteJumpOrigin(reading = false)
        scrollTo(pageIndex = entry.pageIndex, pageY = entry.rect.top)
        flash(ShownTarget(entry.pageIndex, entry.lineRects))
    }

    /**
     * A pending request for the reading split to reveal a target; its serial
     * tells repeated requests for the same target apart.
     */
    var readingReveal by mutableStateOf<ReadingReveal?>(null)
        private set

    private val paperCardMaker: Lazy<PaperCardMaker> = lazy { PaperCardMaker(scope) }
    private var archiveWatch: Job? = null

    /** Clears the reveal if it is still the given one. */
    fun consumeReadingReveal(reveal: ReadingReveal) {
        // Comparing serials keeps a newer reveal issued meanwhile from being cleared by an older
        // one's consumer.
        if (readingReveal?.serial == reveal.serial) readingReveal = null
    }

    /**
     * Requests a scroll to [pageIndex], clamped to the document, optionally to
     * [pageY] and [pageX] on that page; [keepIfVisible] is passed on to the viewer.
     */
    fun scrollTo(pageIndex: Int, pageY: Float? = null, pageX: Float? = null, keepIfVisible: Boolean = false) {
        if (pageCount == 0 && document == null) return
        // Clamps into the document; with a document open but pageCount still 0 the upper bound is
        // raised to 0, so the target is page 0 rather than an invalid range.
        val target = pageIndex.coerceIn(0, (pageCount - 1).coerceAtLeast(0))
        // A fresh serial makes the request differ from the last even for the same page and
        // offsets.
        scrollSerial += 1
        scrollRequest = ScrollRequest(target, pageY, scrollSerial, pageX, keepIfVisible = keepIfVisible)
    }

    /** Shows [pageIndex] in the PDF, leaving reading mode unless the split is shown. */
    fun goToPage(pageIndex: Int) {
        // With the split shown, the PDF is already visible beside the reading list, so the mode is
        // left alone.
        if (mode != Mode.PDF && !readingSplitShown) mode = Mode.PDF
        scrollTo(pageIndex)
    }

    /**
     * In reading mode, scrolls the reading list to the first item from
     * [pageIndex] on; otherwise, or when there is none, goes to the PDF page.
     */
    fun goToTypedPage(pageIndex: Int) {
        if (mode == Mode.READING && !readingSplitShown) {
            // sourcePage is compared against pageIndex + 1, so reading items carry one-based page
            // numbers while pageIndex is zero-based; e.g. pageIndex 4 matches the first item with
            // sourcePage 5 or later.
            val index = readingItems.indexOfFirst { it.sourcePage >= pageIndex + 1 }
            if (index >= 0) {
                readingListState.requestScrollToItem(index)
                return
            }
        }
        goToPage(pageIndex)
    }

}

/** Number of on/off steps in the landing blink. */
private const val BLINK_PRESSES = 6

/** Duration of each blink step. */
private const val BLINK_HALF_CYCLE_MS = 160L
