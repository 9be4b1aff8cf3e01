package com.bradania.desktop.reader

import androidx.compose.ui.geometry.Offset
import com.bradania.desktop.ocr.OcrSelection
import com.bradania.desktop.ocr.PaperOcr
import com.bradania.desktop.ui.help.HintCenter
import com.bradania.zotero.ai.PaperCardMaker
import com.bradania.zotero.annotations.StoredHighlight
import com.bradania.zotero.help.HintId
import com.bradania.zotero.pdf.OpenPdfDocument
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class ReaderState(
    private val scope: CoroutineScope,
    private val ocr: PaperOcr,
    private val paperCardMaker: Lazy<PaperCardMaker>,
) {

    private var selectionJob: Job? = null
    private var anchor: Pair<Int, Int>? = null

    /**
     * Starts or extends a selection on the recognized text layer. Returns false
     * when the page has no recognized text or no caret lies under the point.
     */
    private fun pressOnRecognized(
        pageIndex: Int,
        point: Offset,
        /** Move just this end of the live recognized selection instead of starting over. */
        extend: Boolean = false,
    ): Boolean {
        val page = ocr.page(pageIndex) ?: return false
        val caret = OcrSelection.caretAt(
            page,
            x = point.x.toDouble(),
            y = point.y.toDouble(),
        ) ?: return false
        val live = selection
        val held = ocrAnchor
        // Extending keeps the held anchor; both ends must be on the same page.
        if (extend && live != null && live.recognized &&
            live.pageIndex == pageIndex && held != null && held.first == pageIndex
        ) {
            // The held caret stays fixed and only the pressed end moves, so repeated extends keep
            // the same start.
            applyRecognized(pageIndex, OcrSelection.between(page, held.second, caret))
            return true
        }
        // A fresh press drops any live selection and both anchors before the new OCR anchor is
        // set, so a later drag follows the recognized layer, not the PDF text path.
        selection = null
        // A press on an annotation selects it.
        selectedAnnotationId = hitAnnotation(pageIndex, point)?.id
        anchor = null
        ocrAnchor = pageIndex to caret
        return true
    }

    internal var ocrAnchor: Pair<Int, OcrSelection.Caret>? = null

    private fun applyRecognized(pageIndex: Int, selected: OcrSelection.Selected?) {
        selectedAnnotationId = null
        // OCR positions are encoded as `line * 100000 + offset`.
        selection = selected?.let {
            Selection(
                pageIndex,
                range = it.start.line * 100000 + it.start.offset..
                    it.end.line * 100000 + it.end.offset,
                text = it.text,
                rects = it.rects,
                recognized = true,
            )
        }
        // Records use of the OCR highlight feature.
        if (selected != null) HintCenter.featureUsed(HintId.OCR_HL_PEN)
    }

    fun dragTo(pageIndex: Int, point: Offset) {
        ocrAnchor?.let { (anchorPage, anchorCaret) ->
            if (pageIndex != anchorPage) return
            val page = ocr.page(pageIndex) ?: return
            // Snap with a 14.0 band while dragging.
            val caret = OcrSelection.caretAt(
                page,
                x = point.x.toDouble(),
                y = point.y.toDouble(),
                slack = 14.0,
            ) ?: return
            // A pending PDF-text selection job could otherwise finish later and overwrite this
            // recognized selection.
            selectionJob?.cancel()
            applyRecognized(pageIndex, OcrSelection.between(page, anchorCaret, caret))
            return
        }
        val doc = document ?: return
        val (anchorPage, anchorChar) = anchor ?: return
        if (pageIndex != anchorPage) return
        selectionJob?.cancel() // every drag move supersedes the last
        // Each move launches a new job; the previous one is cancelled first so a slower earlier
        // result cannot replace the latest.
        selectionJob = scope.launch { doc.dragTo(pageIndex, point, this@ReaderState, anchorChar) }
    }

    /**
     * A right-click selects too. Preserves the existing selection or selected
     * annotation when the right-click lands on it.
     *
     * [stickyRadius] is the click reach for STICKY NOTES only — every other
     * annotation kind still needs a direct hit.
     */
    fun selectForContextMenu(pageIndex: Int, point: Offset, stickyRadius: Float = 10f) {
        val live = selection
        // A right-click inside the current selection keeps it, so the menu acts on what is already
        // selected.
        if (live != null && live.pageIndex == pageIndex &&
            live.rects.any { it.containsPagePoint(point) }
        ) return
        hitAnnotation(pageIndex, point, stickyRadius)?.let { hit ->
            if (selectedAnnotationId != hit.id) selectAnnotation(hit.id)
            return
        }
        selectWordAt(pageIndex, point)
    }

    fun selectWordAt(pageIndex: Int, point: Offset) {
        val doc = document ?: return
        selectionJob?.cancel()
        selectionJob = scope.launch { doc.selectWordAt(pageIndex, point, this@ReaderState) }
    }

    private suspend fun apply(doc: OpenPdfDocument, pageIndex: Int, range: IntRange) {
        selection = selectionOf(doc, pageIndex, range)
    }

    fun clearSelection() {
        // Both anchors are cleared too, so the next drag does nothing until a new press sets an
        // anchor.
        selectionJob?.cancel()
        selection = null
        selectedAnnotationId = null
        anchor = null
        ocrAnchor = null
    }

    /** Select a stored highlight; clears any text selection first. */
    fun selectAnnotation(id: String?) {
        // Cancelling stops a running selection job from setting a text selection after the
        // annotation is chosen.
        selectionJob?.cancel()
        selection = null
        selectedAnnotationId = id
    }

    /** The in-memory highlight for the selected annotation id, if any. */
    val selectedAnnotation: StoredHighlight?
        get() = selectedAnnotationId
            ?.let { id -> annotations.highlights.firstOrNull { it.id == id } }

    /**
     * The stored highlight under the point. A STICKY NOTE is hit when the point
     * lies within [stickyRadius] of its rect's top-left corner; when several
     * stickies are in reach, the latest-drawn one wins. Every other annotation
     * kind requires a direct hit.
     */
    fun hitAnnotation(pageIndex: Int, point: Offset, stickyRadius: Float = 10f): StoredHighlight? {
        val x = point.x
        val y = point.y
        val onPage = annotations.highlights.filter { it.pageIndex == pageIndex }
        // lastOrNull picks the sticky note latest in the list when several are in reach. Stickies
        // are tested before any direct hit, so a nearby sticky wins even over a shape under the
        // point.
        onPage.lastOrNull { h ->
            h.kind == "sticky_note" && h.pageRects.any { r ->
                abs(x - r.left) <= stickyRadius && abs(y - r.top) <= stickyRadius
            }
        }?.let { return it }
        // Smallest hit wins. Ties keep the later (newer) record — `minByOrNull`
        // returns the first of equal minima.
        return onPage.asReversed()
            .filter { it.kind != "sticky_note" } // handled above
            .mapNotNull { h -> hitRect(point, h)?.let { h to it } }
            .minByOrNull { (_, area) -> AnnotationGeometry.area(area) }?.first
    }

    /** The selected annotation's own rect group, when it's an editable area. */
    val selectedArea: StoredHighlight?
        get() = selectedAnnotationId
            ?.let { id -> shownHighlights.filter { it.id == id } }
            ?.let(AnnotationGeometry::editableArea)

    /** The selected free text annotation, if any. */
    val selectedFreeText: StoredHighlight?
        get() = selectedAnnotationId?.let { id ->
            shownHighlights.firstOrNull { it.id == id && it.kind == "text" }
        }

    /**
     * Created on first access only; the Lazy is shared, so every read returns the same instance.
     */
    internal val paperCard: PaperCardMaker by paperCardMaker

}
