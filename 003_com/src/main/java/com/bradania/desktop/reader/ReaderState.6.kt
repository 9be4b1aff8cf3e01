package com.bradania.desktop.reader

import android.graphics.RectF
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.ui.geometry.Offset
import com.bradania.mendeley.pdf.OpenPdfDocument
import com.bradania.mendeley.pdf.PdfViewport
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class ReaderState(private val scope: CoroutineScope) {
    private val listState = LazyListState()
    private val readingListState = LazyListState()
    private var selectionJob: Job? = null
    private var anchor: Pair<Int, Int>? = null

    enum class Mode {
        PDF,
        READING,
    }

    /**
     * Goes to [page] and, when the quoted words of [target] can be found there, scrolls to
     * them and flashes their rects.
     */
    private suspend fun revealWords(doc: OpenPdfDocument, page: Int, target: ReaderTarget) {
        val rects = locateWords(doc, page, target)
        goToPage(page)
        if (rects.isNotEmpty()) {
            // Scrolls to the lowest edge of all rects, taking the larger of top and bottom since
            // either may be greater.
            scrollTo(page, rects.maxOf { maxOf(it.top, it.bottom) }, smooth = true)
            flash(ShownTarget(page, rects))
        }
    }

    /**
     * Finds the rects of the words [target] quotes on [page]. A saved PDF range is trusted
     * only while the text under it still matches the quote; otherwise the quote is searched.
     */
    private suspend fun locateWords(doc: OpenPdfDocument, page: Int, target: ReaderTarget): List<RectF> {
        val quote = target.quote?.let { foldWords(it) } ?: ""
        // A stored range is only meaningful for notes taken in PDF mode, so other modes fall
        // through to search.
        val range = target.range?.takeIf { target.mode == NoteSource.Mode.PDF }
        if (range != null) {
            val said = runCatching { foldWords(doc.selectedText(page, range)) }.getOrDefault("")
            val probe = quote.take(40)
            // The saved range is trusted when its text and the first 40 folded characters of the
            // quote agree in either direction as a prefix; an empty quote accepts any non-empty
            // text under the range.
            if (said.isNotEmpty() && (probe.isEmpty() || said.startsWith(probe) || probe.startsWith(said))) {
                runCatching { doc.selectionRects(page, range) }
                    .getOrNull()
                    ?.takeIf { it.isNotEmpty() }
                    ?.let { return it }
            }
        }
        val needle = searchNeedle(target.quote ?: return emptyList())
        // Too short a needle would match almost anywhere
        if (needle.length < 4) return emptyList()
        // Only the first match on the page is used; a failed search yields no rects rather than an
        // error.
        return runCatching { doc.search(page, needle) }.getOrNull()?.firstOrNull()?.rects ?: emptyList()
    }

    fun jumpBack() {
        val origin = jumpOrigin ?: return
        jumpOrigin = null
        if (origin.reading) {
            // A reading-mode origin is only restored while still in reading mode, and the origin
            // is consumed either way.
            if (mode != Mode.READING) return
            readingListState.requestScrollToItem(origin.itemIndex, origin.scrollOffset)
        } else {
            if (mode != Mode.PDF && !readingSplitShown) mode = Mode.PDF
            scrollRequest = null
            listState.requestScrollToItem(origin.itemIndex, origin.scrollOffset)
        }
    }

    fun forgetJumpOrigin() {
        jumpOrigin = null
    }

    fun consumeScrollRequest(request: ScrollRequest) {
        // Only clears the request if no newer one, with a different serial, has replaced it.
        if (scrollRequest?.serial == request.serial) scrollRequest = null
    }

    fun revealSourcePage(pageIndex: Int) {
        if (mode == Mode.READING && readingSplitRoom && document != null) {
            readingSplit = true
            scrollTo(pageIndex)
        } else {
            goToPage(pageIndex)
        }
    }

    fun requestFocus() {
        focusRequests++
    }

    fun viewport(pageIndex: Int, pxPerPoint: Float): PdfViewport {
        val size = pageSizes[pageIndex]
        return PdfViewport(
            pageIndex,
            pxPerPoint,
            0f,
            0f,
            (size.width * pxPerPoint).toInt().coerceAtLeast(1),
            (size.height * pxPerPoint).toInt().coerceAtLeast(1),
        )
    }

    /**
     * Handles a press on [pageIndex]: extends the current selection when [extend] is set and it
     * is on the same page, otherwise drops it, picks any annotation under the point and
     * anchors a new selection at the pressed character.
     */
    fun pressAt(pageIndex: Int, point: Offset, extend: Boolean, stickyRadius: Float = 10f) {
        val doc = document ?: return
        selectionJob?.cancel()
        // Cancelling the previous job first keeps a stale press from overwriting the selection of
        // a newer one.
        selectionJob = scope.launch {
            val current = selection
            val charIndex = doc.charIndexAt(pageIndex, point)
            // A negative index means no character under the point; an extending press then leaves
            // the selection as it was.
            if (charIndex < 0) {
                if (!extend) {
                    selection = null
                    selectedAnnotationId = hitAnnotation(pageIndex, point, stickyRadius)?.id
                }
                return@launch
            }
            if (extend && current != null && current.pageIndex == pageIndex) {
                // The extended range spans both the old selection and the new character, so
                // pressing inside it never shrinks it.
                val range = IntRange(
                    minOf(current.range.first, charIndex),
                    maxOf(current.range.last, charIndex),
                )
                apply(doc, pageIndex, range)
            } else {
                selection = null
                selectedAnnotationId = hitAnnotation(pageIndex, point, stickyRadius)?.id
                anchor = pageIndex to charIndex
            }
        }
    }
}
