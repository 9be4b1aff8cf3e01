package com.bradania.desktop.reader

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.Matrix
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEvent
import androidx.compose.ui.input.pointer.areAnyPressed
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.bradania.desktop.cite.CitationHoverState
import com.bradania.desktop.cite.CitationTarget
import com.bradania.desktop.cite.PageCitation
import com.bradania.desktop.cite.PageMarkerKey
import com.bradania.mendeley.annotations.StoredHighlight
import com.bradania.mendeley.pdf.OpenPdfDocument
import com.bradania.mendeley.ui.AppPrefs
import kotlin.math.max

/** The horizontal page row: pages 12dp apart with 16dp side padding, centred vertically. */
@Composable
private fun pageListRow(listModifier: Modifier, flow: PageFlow, contentCrossDp: Dp, listState: LazyListState,
                        state: ReaderState, page: @Composable (Int) -> Unit) {
    LazyRow(
        modifier = listModifier.fillMaxWidth()
            .then(if (flow.crossScrolls) Modifier.height(contentCrossDp) else Modifier.fillMaxSize()),
        state = listState,
        contentPadding = PaddingValues(horizontal = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        pageListItems(state, page)
    }
}

/** The tooltip shown for a hovered page note. */
@Composable
private fun pdfPageNote(note: StoredHighlight) {
    NoteTooltip(note)
}

/** The note editor for a page note (see [NotePanel]). */
@Composable
private fun pdfPageNotePanel(state: ReaderState, note: StoredHighlight) {
    NotePanel(state, note)
}

/** Clears this page's sticky-drag state when the effect leaves the composition. */
private fun DisposableEffectScope.pdfPageDispose(stickyDrag: StickyDrag, index: Int,
                                                 pageCoordinates: Array<LayoutCoordinates?>): DisposableEffectResult =
    onDispose { stickyDrag.forget(index, pageCoordinates[0]) }

/** Records the page's coordinates and re-places its sticky markers once the page matrix is known. */
private fun pdfPagePositioned(layer: PageLayer, pageCoordinates: Array<LayoutCoordinates?>,
                              matrix: MutableState<Matrix?>, stickyDrag: StickyDrag, index: Int,
                              coordinates: LayoutCoordinates) {
    layer.onPositioned(coordinates)
    // This single slot holds the latest coordinates so the dispose effect can hand them to forget.
    pageCoordinates[0] = coordinates
    // Markers are placed only once a matrix exists. Until then, positioning only records the
    // coordinates.
    matrix.value?.let { stickyDrag.place(index, coordinates, it) }
}

/** Hover over a page: a sticky marker under the pointer wins; otherwise a figure mention, then a citation marker,
 *  gets its hover card. No card is offered while a button is down. */
private fun AwaitPointerEventScope.pdfPageHover(tool: ReaderState.Tool, inverse: Matrix?,
                                                figureHover: FigureHoverState, pageMentions: List<FigureMention>,
                                                index: Int, citeAllowed: Boolean, pageCitations: List<PageCitation>,
                                                citeHover: CitationHoverState, matrix: MutableState<Matrix?>,
                                                currentStickies: State<List<StoredHighlight>>, markerPx: Float,
                                                hoverNote: MutableState<Pair<String, Offset>?>,
                                                overMention: MutableState<Boolean>, event: PointerEvent) {
    // While a drawing tool is active, hover is not evaluated and every hover state keeps its
    // previous value.
    if (tool.drawsOnPage) return
    // Without an inverse matrix no hit can be tested, so nothing is updated.
    val inv = inverse ?: return
    val pointer = event.changes.firstOrNull() ?: return
    val position = pointer.position
    // Sticky markers are hit-tested at the raw pointer position. Mentions and citations below are
    // tested against the inverse-mapped page point.
    hoverNote.value = markerAt(matrix, currentStickies, markerPx, position)?.let { it to position }
    // A marker under the pointer takes priority: the figure card is cleared and the citation card
    // is left as it was.
    if (hoverNote.value != null) {
        overMention.value = false
        figureHover.over(null)
        return
    }
    val point = inv.map(position)
    val hit = pageMentions.firstOrNull { it.rect.containsPagePoint(point) }
    overMention.value = hit != null
    val m = matrix.value
    figureHover.over(if (hit != null && m != null && !event.buttons.areAnyPressed)
        FigureHoverTarget(index, hit, m.mapped(hit.rect)) else null)
    // Citations are only hovered when no figure mention is hit and no button is pressed; the card is anchored
    // below the lowest band of the marker.
    val citedMark = if (hit == null && m != null && citeAllowed && !event.buttons.areAnyPressed)
        // Citation hits are tested in page space. The first citation in list order with a band
        // containing the point wins, and only that band is kept as the anchor.
        pageCitations.firstNotNullOfOrNull { citation -> citation.rects.firstOrNull { band -> band.containsPagePoint(point, 1.5f) }?.let { citation to it } }
    else null
    citeHover.over(
        citedMark?.let { (citation, band) ->
            val under = citation.rects.maxOf { m!!.mapped(it).bottom }
            CitationTarget(PageMarkerKey(index, citation.marker.range), citation.marker.text, citation.entries,
                m!!.mapped(band).let { it.copy(bottom = max(it.bottom, under)) })
        })
}

/**
 * Leaving the page clears every hover state, including the note under the pointer.
 */
private fun AwaitPointerEventScope.pdfPageLeave(figureHover: FigureHoverState, citeHover: CitationHoverState, overMention: MutableState<Boolean>,
                                                 hoverNote: MutableState<Pair<String, Offset>?>, event: PointerEvent) {
    overMention.value = false
    hoverNote.value = null
    figureHover.over(null)
    citeHover.over(null)
}

/** Dismisses both hover cards. */
private fun AwaitPointerEventScope.pdfPageDismiss(citeHover: CitationHoverState, figureHover: FigureHoverState,
                                                   event: PointerEvent) {
    citeHover.dismiss()
    figureHover.dismiss()
}

private fun DrawScope.pdfPageDraw(layer: PageLayer, translationPatches: List<TranslationPatch>,
                                   pxPerPoint: Float, darkPages: Boolean, highlights: List<StoredHighlight>,
                                   selectedId: String?, primary: Color, searchHits: List<OpenPdfDocument.SearchHit>,
                                   currentHit: OpenPdfDocument.SearchHit?, inkFrames: List<InkFrame>,
                                   pageMentions: List<FigureMention>, pageCitations: List<PageCitation>,
                                   state: ReaderState, index: Int, selection: ReaderState.Selection?,
                                   strokes: List<InkStroke>, stickies: List<StoredHighlight>, stickyDrag: StickyDrag,
                                   markerPx: Float, density: Float, grid: TileGrid, matrix: MutableState<Matrix?>,
                                   sweep: MutableState<Pair<Offset, Offset>?>) {
    // The tiles are drawn even before the page matrix is known. Every overlay below needs the
    // matrix and is skipped until then.
    with(layer) { drawPage(grid, if (darkPages) SmartInvert else null) }
    val pageMatrix = matrix.value ?: return
    // The draw order sets stacking: later layers paint over earlier ones, so the selection, ink,
    // sticky markers and the area sweep end up on top.
    drawTranslationPaint(translationPatches, pageMatrix, pxPerPoint, darkPages)
    drawAnnotationMarks(highlights, selectedId, pageMatrix, pxPerPoint, darkPages, primary)
    drawSearchHits(searchHits, currentHit, pageMatrix)
    drawInkSearchFrames(inkFrames, pageMatrix)
    drawMentionUnderlines(pageMentions, pageMatrix, primary)
    drawCitationUnderlines(pageCitations, pageMatrix, primary)
    // The find tint is resolved for dark or light pages before it is drawn.
    drawShownTarget(state.shownTarget, index, pageMatrix, AppPrefs.findTintColor.on(darkPages), darkPages)
    drawTextSelection(selection, pageMatrix, primary)
    drawPageInk(strokes, pageMatrix, pxPerPoint)
    drawStickyMarkers(stickies, selectedId, stickyDrag.over, index, pageMatrix, markerPx, density, primary)
    drawAreaSweep(sweep.value)
}

private fun DrawScope.pdfPageDraftDraw(draft: Offset, markerPx: Float, density: Float) =
    drawStickyDraft(draft, markerPx, density)

/**
 * Inverts each colour channel and keeps alpha: every RGB channel becomes 255 minus its value, so
 * white paper turns black and a 200 channel becomes 55.
 */
private val SmartInvert = ColorFilter.colorMatrix(
    androidx.compose.ui.graphics.ColorMatrix(
        floatArrayOf(-1f, 0f, 0f, 0f, 255f, 0f, -1f, 0f, 0f, 255f, 0f, 0f, -1f, 0f, 255f, 0f, 0f, 0f, 1f, 0f),
    ),
)
