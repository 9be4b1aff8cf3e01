package com.bradania.desktop.reader

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.bradania.desktop.cite.ReferenceListEntry
import com.bradania.zotero.annotations.StoredHighlight
import com.bradania.zotero.reader.ReaderTarget
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

// This part handles the transient highlight flash on the PDF, the reveal of a
// target with its timeouts, and the lookup and waiting of highlights by remote
// key. Members used here that are declared elsewhere in ReaderState:
//   val document: OpenPdfDocument?
//   val mode: Mode
//   val annotations: AnnotationDocModel
//   val pageCount: Int
//   val currentPage: Int
//   val readingSplitShown: Boolean
//   fun scrollTo(pageIndex: Int, top: Float?, ...)
//   fun goToPage(pageIndex: Int)
//   fun noteJumpOrigin(flag: Boolean, kind: JumpKind? = null)
//   var shownTarget: ShownTarget? (private set)
//   private suspend fun revealInReading(target: ReaderTarget, page: Int, rows: List<StoredHighlight>): Boolean
//   private fun revealAnnotation(rows: List<StoredHighlight>, page: Int)
//   private suspend fun revealWords(doc: OpenPdfDocument, page: Int, target: ReaderTarget)
//   class ReadingReveal
//   class ShownTarget(page: Int, rects: List<...>, visible: Boolean = false)
class ReaderState {
    enum class Mode { PDF, READING }

    private var shownTargetJob: Job? = null

    var readingReveal by mutableStateOf<ReadingReveal?>(null)
        private set

    // Blinks the target three times, keeps it shown for 2.5 s, then clears it.
    private fun flash(target: ShownTarget) {
        // Cancelling the running flash first means a new flash restarts the cycle and an older job
        // can never clear the newer target.
        shownTargetJob?.cancel()
        shownTargetJob = scope.launch {
            // Six steps of 160 ms alternate visible and hidden, starting visible, so the target
            // blinks three times in about 1 s before staying shown.
            repeat(6) {
                shownTarget = target.copy(visible = it % 2 == 0)
                delay(160)
            }
            shownTarget = target
            delay(2500)
            shownTarget = null
        }
    }

    /** Shows a reference on the opened PDF: scrolls to the target and flashes
     *  the resolved lines briefly. */
    fun showReferenceOnPdf(entry: ReferenceListEntry) {
        // The origin is recorded as not coming from the reading view before the scroll changes the
        // position.
        noteJumpOrigin(false)
        scrollTo(entry.pageIndex, entry.rect.top)
        flash(ShownTarget(entry.pageIndex, entry.lineRects))
    }

    /** Clears the pending reading reveal if it is still [reveal]. */
    fun consumeReadingReveal(reveal: ReadingReveal) {
        // Compared by serial so a reveal that has already been replaced by a newer one is not
        // cleared by a late consumer.
        if (readingReveal?.serial == reveal.serial) readingReveal = null
    }

    /** Brings [target] into view. Waits for the view and the document to be
     *  ready, then resolves the target's rows by annotation id, falling back
     *  to the remote key, and reveals them in the reading view, on the PDF,
     *  or by word matching. Without a document it does nothing. Returns the
     *  launched [Job] so callers can wait for the reveal to finish. */
    fun reveal(target: ReaderTarget, rememberOrigin: Boolean = false): Job = scope.launch {
        // A timeout is not an error: after 8 s the reveal goes on with whatever state exists.
        withTimeoutOrNull(8_000) { awaitReady() }
        // The document is read after the readiness wait, so a document that opens during that wait
        // is still used; if none is open by then, the reveal ends here.
        val doc = document ?: return@launch
        withTimeoutOrNull(8_000) { awaitDocument() }
        if (rememberOrigin) noteJumpOrigin(mode == Mode.READING && !readingSplitShown)
        // Clamps to a valid page: with pageCount 10 a target page of 12 becomes 9, and an empty
        // document (pageCount 0) gives page 0 rather than an inverted range.
        val page = target.page.coerceIn(0, (pageCount - 1).coerceAtLeast(0))

        val rows = target.annotationId?.let { id ->
            annotations.highlights.filter { it.id == id }
        }.orEmpty().ifEmpty {
            // Fall back to whatever row now carries the target's remote key.
            byRemoteKey(target.remoteAnnotationId)
        }

        // The reading view may take the reveal; then nothing else is done.
        if (revealInReading(target, page, rows)) return@launch

        if (rows.isNotEmpty()) revealAnnotation(rows, page)
        else if (target.remoteAnnotationId != null) {
            // The row isn't synced yet: go to its page and reveal it once
            // sync maps the remote key to a local row.
            revealWhenSynced(target.remoteAnnotationId, page)
        }
        else revealWords(doc, page, target)
    }

    /**
     * A null or empty key matches nothing, so rows without a remote key are never picked up by an
     * empty key.
     */
    private fun byRemoteKey(key: String?): List<StoredHighlight> =
        if (key.isNullOrEmpty()) emptyList()
        else annotations.highlights.filter { it.remoteKey == key }

    /** For rows whose remote key hasn't been mapped to a local row yet: go
     *  to the page immediately, then reveal the annotation when the sync
     *  delivers it. */
    private suspend fun revealWhenSynced(key: String, page: Int) {
        // Navigation happens before the wait so the user sees the page at once even if sync never
        // delivers the row.
        goToPage(page)
        // Wait up to 20s for sync to map this remote key to a local row.
        val rows = withTimeoutOrNull(20_000) {
            var found = byRemoteKey(key)
            // Polls every 100 ms; the surrounding 20 s timeout is the only exit when the key never
            // maps, and then nothing is revealed.
            while (found.isEmpty()) {
                delay(100)
                found = byRemoteKey(key)
            }
            found
        } ?: return
        // Only reveal if we're still on the same page (user didn't navigate
        // away).
        if (currentPage == page) revealAnnotation(rows, page)
    }

}
