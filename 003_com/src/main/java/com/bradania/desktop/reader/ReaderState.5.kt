package com.bradania.desktop.reader

import com.bradania.mendeley.annotations.StoredHighlight
import com.bradania.mendeley.billing.BillingStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

class ReaderState(
    private val scope: CoroutineScope,
) {
    /** The active reader surface. */
    enum class Mode { PDF, READING }

    // ---- page navigation ------------------------------------------------------------------

    /** Monotonic counter tagging each reading reveal so the pane re-fires even for a repeat. */
    private var scrollSerial: Long = 0

    /**
     * Navigate to (reveal) a [target] in BOTH modes. Shared by every results list. A target coming
     * from the reading surface may switch the reader into reading mode; the reading pane is then
     * driven, otherwise the PDF pane.
     *
     * Waits (bounded) for the reader load and the page layout before revealing.
     */
    fun reveal(target: ReaderTarget, rememberOrigin: Boolean = false): Job = scope.launch {
        // Each wait is bounded to 8 s. Once it times out, the code continues and relies on the
        // document check below.
        withTimeoutOrNull(8000L) { awaitReaderLoad() }
        // With no loaded document nothing is revealed, even if the load wait timed out.
        val doc = document ?: return@launch
        withTimeoutOrNull(8000L) { awaitPageLayout() }
        // Remember the origin BEFORE switching panes; it counts as a reading origin only when the
        // reader is in reading mode without the split.
        if (rememberOrigin) noteJumpOrigin(mode == Mode.READING && !readingSplitShown)
        // Clamps into 0..pageCount-1. With zero pages the upper bound is held at 0, so the page is
        // 0 instead of coerceIn throwing on an empty range.
        val page = target.page.coerceIn(0, (pageCount - 1).coerceAtLeast(0))
        // The rows of the highlight being visited ([ReaderTarget.annotationId]), else those matching
        // the remote annotation id. The set is empty for non-annotation navigation.
        val targetRows = target.annotationId?.let { id ->
            annotations.highlights.filter { it.id == id }
        }.orEmpty()
        // Local highlight-id matches take priority. The remote id is consulted only when there are
        // none.
        val rows = targetRows.ifEmpty { annotationsFor(target.remoteAnnotationId) }

        // While the reading surface is in use, drive it rather than the PDF.
        if (revealInReading(target, page, rows)) return@launch
        // PDF-surface navigation: reveal the annotation (select + flash + scroll) via its rows.
        if (rows.isNotEmpty()) {
            revealAnnotation(rows, page)
        } else if (target.remoteAnnotationId != null) {
            // The reveal points at an annotation this device doesn't have locally yet. Wait for the
            // matching local row, then reveal the annotation properly. If it never appears, nothing
            // further is shown.
            revealWhenSynced(target.remoteAnnotationId, page)
        } else {
            revealWords(doc, page, target)
        }
    }

    /** Local rows whose Mendeley id is [remoteId]; empty if there are none or [remoteId] is blank. */
    private fun annotationsFor(remoteId: String?): List<StoredHighlight> {
        // Null and empty ids both give an empty list, so a blank remote id never matches rows with
        // an empty mendeleyId.
        val id = remoteId?.takeIf { it.isNotEmpty() } ?: return emptyList()
        return annotations.highlights.filter { it.mendeleyId == id }
    }

    /**
     * An entry ([remoteId]) that isn't locally available yet. Goes to [page], waits (bounded) for the
     * matching local row to appear, then reveals the annotation properly (select + flash + scroll).
     * Skips the reveal if the user navigated away, and times out quietly if the row never lands.
     */
    private suspend fun revealWhenSynced(remoteId: String, page: Int) {
        goToPage(page)
        val rows = withTimeoutOrNull(20000L) {
            var found = annotationsFor(remoteId)
            // Polls every 100 ms for the remote id to turn up among the local rows. The 20 s bound
            // makes a null result, so the method returns with only the page change done.
            while (found.isEmpty()) {
                delay(100)
                found = annotationsFor(remoteId)
            }
            found
        } ?: return
        // Only flash if we're still on the revealed page; otherwise the user navigated away.
        if (currentPage == page) revealAnnotation(rows, page)
    }

    /**
     * Drive reading reveals while the reading pane is active; returns whether it did. Bails out if
     * the reading html never loads.
     */
    private suspend fun revealInReading(
        target: ReaderTarget,
        page: Int,
        rows: List<StoredHighlight>,
    ): Boolean {
        // A target from the reading surface switches a plain PDF reader into reading mode, when
        // reading is available to the user.
        val fromReading = target.mode == NoteSource.Mode.READING
        // The switch is only allowed from plain PDF mode without the split, and only when reading
        // is unlocked or free.
        if (fromReading && mode == Mode.PDF && !readingSplitShown &&
            (BillingStore.entitlements.isUnlocked || freeSurface)
        ) {
            toggleMode()
        }
        // Only reading mode drives the reading pane; with the split open, only reading targets do.
        if (mode != Mode.READING || (!fromReading && readingSplitShown)) return false
        // Wait for the reading html — but only if it isn't already ready, so we don't await a
        // Loading→Ready TRANSITION that already happened (which would burn the whole 8s).
        if (readingStatus == ReadingStatus.Loading || readingStatus == ReadingStatus.Idle) {
            withTimeoutOrNull(8000L) {
                // Polls every 20 ms rather than awaiting a status change, so a state that became
                // Ready before this check is still seen at once; the timeout ends the poll after 8
                // s at most.
                while (readingStatus == ReadingStatus.Loading || readingStatus == ReadingStatus.Idle) {
                    kotlinx.coroutines.delay(20)
                }
            }
        }
        // Reached when the status left Loading/Idle without becoming Ready, or when the 8 s wait
        // ran out. In both cases the caller goes on to reveal in the PDF.
        if (readingStatus != ReadingStatus.Ready) {
            // Reading unavailable: fall back to the PDF unless the split is shown; the caller
            // continues to the flash.
            if (!readingSplitShown) mode = Mode.PDF
            return false
        }
        // Anchor by the target's block id, else the first row's anchor block.
        val blockId = target.blockId ?: rows.firstOrNull()?.anchorBlockId
        // Paint the target range only for targets coming from the reading surface.
        val range = if (fromReading) target.range else null
        val highlightId = rows.firstOrNull()?.id
        // A click re-reveals the same fragment; bump the serial so the reading pane re-fires its
        // scroll.
        scrollSerial += 1
        setReadingReveal(ReadingReveal(blockId, page, range, highlightId, scrollSerial))
        return true
    }

    /**
     * Reveal an existing annotation: navigate, scroll to it, then select + flash. Preferring the row
     * on the revealed page, fall back to the first. A sticky NOTE shows its existing note instead of
     * being selected.
     */
    private fun revealAnnotation(rows: List<StoredHighlight>, page: Int) {
        // Rows may cover several pages. The row on the clamped target page wins, and otherwise the
        // first row is used; callers only pass a non-empty list, so first() cannot throw.
        val row = rows.firstOrNull { it.pageIndex == page } ?: rows.first()
        goToPage(row.pageIndex)
        val rects = row.pageRects
        scrollTo(
            row.pageIndex,
            rects.maxOfOrNull { maxOf(it.top, it.bottom) },
            animate = true,
        )
        // A STICKY NOTE opens its existing note directly; everything else selects the annotation.
        if (row.kind == "sticky_note") showNote(row.id)
        else selectAnnotation(row.id)
        // Every rect from all rows on the chosen page is flashed, not just the selected row's.
        flash(ShownTarget(row.pageIndex, rows.filter { it.pageIndex == row.pageIndex }.flatMap { it.pageRects }))
    }

}
