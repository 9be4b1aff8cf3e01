package com.bradania.desktop.reader

import android.graphics.RectF
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.ui.geometry.Offset
import com.bradania.desktop.ocr.OcrSelection
import com.bradania.zotero.pdf.OpenPdfDocument
import com.bradania.zotero.pdf.PdfViewport
import com.bradania.zotero.reader.NoteSource
import com.bradania.zotero.reader.ReaderTarget
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class ReaderState(
    internal val scope: CoroutineScope,
    private val listState: LazyListState,
    private val readingListState: LazyListState,
) {
    private var selectionJob: Job? = null

    /** Page and character index where the last plain press on text landed. */
    internal var anchor: Pair<Int, Int>? = null
    internal var ocrAnchor: Pair<Int, OcrSelection.Caret>? = null

    enum class Mode {
        PDF,
        READING,
    }

    /**
     * Finds [target]'s quote on [page] and returns where it sits, in page points. A PDF target's
     * stored range is used when the text under it still agrees with the opening of the folded quote;
     * otherwise the page is searched for a needle made from the quote. Returns an empty list when
     * nothing is found.
     */
    private suspend fun locateWords(
        doc: OpenPdfDocument,
        page: Int,
        target: ReaderTarget,
    ): List<RectF> {
        val quote = target.quote?.let(::foldWords).orEmpty()

        // The stored range only counts for targets taken from the PDF itself.
        val range = if (target.mode == NoteSource.Mode.PDF) target.range else null
        if (range != null) {
            // If the range can't be read this gives "", which counts as a miss.
            val said = runCatching { foldWords(doc.selectedText(page, range)) }.getOrDefault("")
            val probe = quote.take(40)
            // An empty probe means the target has no quote, so any readable text under the range
            // is accepted; the two-way prefix test also accepts a range that is shorter or longer
            // than the first 40 folded characters.
            if (said.isNotEmpty() && (probe.isEmpty() || said.startsWith(probe) || probe.startsWith(said))) {
                val hit = runCatching { doc.selectionRects(page, range) }.getOrNull()
                // hit is non-null here because orEmpty() of null is empty, so the non-empty check
                // rules null out.
                if (hit.orEmpty().isNotEmpty()) return hit!!
            }
        }

        val rawQuote = target.quote ?: return emptyList()
        val needle = searchNeedle(rawQuote)
        // Needles shorter than four characters are not searched, since they would likely match in
        // the wrong place; the search falls back to no rectangles.
        if (needle.length < 4) return emptyList()
        // Only the first match is used, and a failing search gives an empty list rather than
        // throwing.
        return runCatching { doc.search(page, needle).firstOrNull()?.rects }.getOrNull().orEmpty()
    }

    fun jumpBack() {
        val origin = jumpOrigin ?: return
        jumpOrigin = null
        if (origin.reading) {
            // A reading-view origin is dropped without scrolling if the viewer has since left
            // reading mode.
            if (mode != Mode.READING) return
            readingListState.requestScrollToItem(origin.itemIndex, origin.scrollOffset)
        } else {
            // Back to the PDF position the jump started from, dropping any pending scroll request.
            if (mode != Mode.PDF && !readingSplitShown) mode = Mode.PDF
            scrollRequest = null
            listState.requestScrollToItem(origin.itemIndex, origin.scrollOffset)
        }
    }

    /** Drops the stored jump origin, so [jumpBack] does nothing until the next jump. */
    fun forgetJumpOrigin() {
        jumpOrigin = null
    }

    /**
     * Clears a scroll request once the viewer has carried it out (see [ScrollRequest]), but only
     * if it is still the current request, matched by serial, and counts the landing in [scrollLanded].
     */
    fun consumeScrollRequest(request: ScrollRequest) {
        // An older request that finished late must not clear a newer one, but every landing is
        // still counted.
        if (scrollRequest?.serial == request.serial) scrollRequest = null
        scrollLanded++
    }

    /**
     * Brings [pageIndex] on screen for a note's source badge. In reading mode, when there is room
     * for it and a document is open, the PDF is shown beside the reading view and scrolled to the
     * page; otherwise the PDF page is opened.
     */
    fun revealSourcePage(pageIndex: Int) {
        if (mode == Mode.READING && readingSplitRoom && document != null) {
            setReadingSplit(true)
            scrollTo(pageIndex)
        } else {
            goToPage(pageIndex)
        }
    }

    /** Asks the viewer to take keyboard focus. */
    fun requestFocus() {
        focusRequests++
    }

    /** A viewport for page [pageIndex] as drawn at [pxPerPoint], at least one pixel each way. */
    fun viewport(pageIndex: Int, pxPerPoint: Float): PdfViewport {
        val size = pageSizes[pageIndex]
        return PdfViewport(
            pageIndex = pageIndex,
            pxPerPoint = pxPerPoint,
            scrollX = 0f,
            scrollY = 0f,
            widthPx = (size.width * pxPerPoint).toInt().coerceAtLeast(1),
            heightPx = (size.height * pxPerPoint).toInt().coerceAtLeast(1),
        )
    }

    /**
     * Starts a text selection at the character under [point], or, with [extend], grows the current
     * selection on the same page to reach that character. A press that hits no text is first offered
     * to the recognized text; failing that, a plain press clears the selection and selects the
     * annotation found within [stickyRadius] of [point], if any. A plain press on text also selects
     * the annotation under it and becomes the new [anchor].
     *
     * Runs on [scope], cancelling the previous press that is still running.
     */
    fun pressAt(pageIndex: Int, point: Offset, extend: Boolean, stickyRadius: Float = 10f) {
        val doc = document ?: return
        // Cancelling first keeps an earlier, slower press from finishing after this one and
        // overwriting its result.
        selectionJob?.cancel()
        selectionJob = scope.launch {
            // The selection is read at the start, before the suspending lookup, so a later change
            // during the lookup does not alter which selection gets extended.
            val current = selection
            val charIndex = doc.charIndexAt(pageIndex, point)
            // Recognized text is tried only when the PDF has no character there, so real text
            // always wins over the OCR layer.
            if (charIndex < 0 && pressOnRecognized(pageIndex, point, extend)) return@launch
            if (charIndex < 0) {
                // An extending press off any text leaves the current selection as it is.
                if (extend) return@launch
                ocrAnchor = null
                selection = null
                setSelectedAnnotationId(hitAnnotation(pageIndex, point, stickyRadius)?.id)
                return@launch
            }
            // Extending only works on the page of the current selection; a press on another page
            // starts over as a plain press.
            if (extend && current != null && current.pageIndex == pageIndex) {
                // The range is widened to cover both the old selection and the new character, so
                // extending backwards keeps the far end. With 10..20 and a press at 5, the result
                // is 5..20.
                val range = minOf(current.range.first, charIndex)..maxOf(current.range.last, charIndex)
                apply(doc, pageIndex, range)
            } else {
                selection = null
                setSelectedAnnotationId(hitAnnotation(pageIndex, point, stickyRadius)?.id)
                anchor = pageIndex to charIndex
                ocrAnchor = null
            }
        }
    }
}
