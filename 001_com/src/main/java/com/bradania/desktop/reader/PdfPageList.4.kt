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
import androidx.compose.ui.input.pointer.PointerType
import androidx.compose.ui.input.pointer.areAnyPressed
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.bradania.desktop.cite.CitationHoverState
import com.bradania.desktop.cite.CitationTarget
import com.bradania.desktop.cite.PageCitation
import com.bradania.desktop.cite.PageMarkerKey
import com.bradania.mendeley.pdf.OpenPdfDocument
import com.bradania.mendeley.ui.AppPrefs
import com.bradania.mendeley.ui.PageColor
import kotlin.math.max

// The horizontal page row: fills the width, and along the cross axis either takes the
// content's height (when the flow scrolls across) or fills the area.
@Composable
private fun pageListRow(
    listModifier: Modifier,
    flow: PageFlow,
    contentCrossDp: Dp,
    list: LazyListState,
    state: ReaderState,
    page: @Composable (Int) -> Unit,
) {
    LazyRow(
        modifier = listModifier.fillMaxWidth()
            .then(if (flow.crossScrolls) Modifier.height(contentCrossDp) else Modifier.fillMaxSize()),
        state = list,
        contentPadding = PaddingValues(horizontal = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The row's scope is passed on so pageListItems can add items to this LazyRow.
        pageListItems(state, page, this)
    }
}

// Forgets this page's placement when it leaves the list.
private fun DisposableEffectScope.pageDisposable(
    stickyDrag: StickyDrag,
    index: Int,
    pageCoordinates: Array<LayoutCoordinates?>,
    sentenceSide: DesktopSentenceLink.Side?,
    sentenceLink: DesktopSentenceLink,
): DisposableEffectResult = onDispose {
    // pageCoordinates is a one-slot holder. Clearing it stops later work from using the
    // coordinates of a page no longer in the list.
    pageCoordinates[0] = null
    stickyDrag.unplace(index)
    if (sentenceSide != null) sentenceLink.unplacePage(sentenceSide, index)
}

private fun onPagePositioned(
    layer: PageLayer,
    pageCoordinates: Array<LayoutCoordinates?>,
    matrix: MutableState<Matrix?>,
    stickyDrag: StickyDrag,
    index: Int,
    sentenceSide: DesktopSentenceLink.Side?,
    sentenceLink: DesktopSentenceLink,
    coordinates: LayoutCoordinates,
) {
    layer.onPositioned(coordinates)
    pageCoordinates[0] = coordinates
    // Both placements need the page matrix. Until it is known, the page stays unplaced for sticky
    // dragging and the sentence link.
    matrix.value?.let { stickyDrag.place(index, coordinates, it) }
    matrix.value?.let { m ->
        sentenceSide?.let { sentenceLink.placePage(it, index, coordinates, m) }
    }
}

// Pointer moving over the page: sticky markers win, then figure mentions, then citation markers.
private fun AwaitPointerEventScope.onPageMove(
    tool: ReaderState.Tool,
    inverse: Matrix?,
    sentenceSide: DesktopSentenceLink.Side?,
    sentenceLink: DesktopSentenceLink,
    state: ReaderState,
    figureHover: FigureHoverState,
    pageMentions: List<FigureMention>,
    index: Int,
    citeAllowed: Boolean,
    pageCitations: List<PageCitation>,
    citeHover: CitationHoverState,
    pxPerPoint: Float,
    matrix: MutableState<Matrix?>,
    currentPatches: State<List<TranslationPatch>>,
    currentStickies: State<List<StoredHighlight>>,
    markerPx: Float,
    hoverNote: MutableState<Pair<String, Offset>?>,
    overMention: MutableState<Boolean>,
    event: PointerEvent,
) {
    // Tools that draw on the page get no hover feedback at all.
    if (tool.drawsOnPage) return
    val inv = inverse ?: return
    val change = event.changes.firstOrNull() ?: return
    val position = change.position
    val pointerType = event.changes.first().type
    // The sentence link follows plain hovering only. It ignores pointers with a button held and
    // stylus or eraser input.
    if (sentenceSide != null && !event.buttons.areAnyPressed &&
        pointerType != PointerType.Stylus && pointerType != PointerType.Eraser
    ) {
        sentenceLink.pointer(state) {
            sentenceLink.locate(
                sentenceSide, index, inverse.map(position), pxPerPoint, matrix.value, currentPatches.value,
            )
        }
    }
    // A sticky marker under the pointer takes precedence: it clears the mention flag and the
    // figure hover, and skips the checks below.
    hoverNote.value = markerAt(matrix, currentStickies, markerPx, position)?.let { it to position }
    if (hoverNote.value != null) {
        overMention.value = false
        figureHover.over(null)
        return
    }
    val point = inv.map(position)
    val hit = pageMentions.firstOrNull { it.rect.containsPagePoint(point) }
    overMention.value = hit != null
    val m = matrix.value
    figureHover.over(
        if (hit != null && m != null && !event.buttons.areAnyPressed) {
            FigureHoverTarget(index, hit, m.mapped(hit.rect))
        } else {
            null
        }
    )
    // Citation markers are only checked when no figure mention was hit, the matrix is known,
    // citing is allowed and no button is held. Each rect is tested with a 1.5 slack around it.
    val cited = if (hit == null && m != null && citeAllowed && !event.buttons.areAnyPressed) {
        pageCitations.firstNotNullOfOrNull { c ->
            c.rects.firstOrNull { it.containsPagePoint(point, 1.5f) }?.let { c to it }
        }
    } else {
        null
    }
    citeHover.over(
        cited?.let { (citation, rect) ->
            val shown = m!!
            // The popup anchors below the lowest line of the marker.
            val under = citation.rects.maxOf { shown.mapped(it).bottom }
            CitationTarget(
                PageMarkerKey(index, citation.marker.range),
                citation.marker.text,
                citation.entries,
                shown.mapped(rect).let { it.copy(bottom = max(it.bottom, under)) },
            )
        }
    )
}

private fun AwaitPointerEventScope.onPageExit(
    figureHover: FigureHoverState,
    citeHover: CitationHoverState,
    sentenceLink: DesktopSentenceLink?,
    overMention: MutableState<Boolean>,
    hoverNote: MutableState<Pair<String, Offset>?>,
    event: PointerEvent,
) {
    // Leaving the page clears every hover state, so no popup or highlight stays behind.
    overMention.value = false
    hoverNote.value = null
    figureHover.over(null)
    citeHover.over(null)
    sentenceLink?.pointerLeft()
}

private fun AwaitPointerEventScope.onPagePress(
    citeHover: CitationHoverState,
    figureHover: FigureHoverState,
    sentenceLink: DesktopSentenceLink?,
    event: PointerEvent,
) {
    // Any press closes the citation and figure popups before the sentence link reacts.
    citeHover.dismiss()
    figureHover.dismiss()
    sentenceLink?.pressed()
}

private fun DrawScope.drawPageLayers(
    layer: PageLayer,
    sentenceLink: DesktopSentenceLink?,
    darkPages: Boolean,
    sentenceSide: DesktopSentenceLink.Side?,
    translationPatches: List<TranslationPatch>,
    pxPerPoint: Float,
    pageColor: PageColor,
    highlights: List<StoredHighlight>,
    selectedId: String?,
    primary: Color,
    searchHits: List<OpenPdfDocument.SearchHit>,
    currentHit: OpenPdfDocument.SearchHit?,
    inkFrames: List<InkSearchFrame>,
    pageMentions: List<FigureMention>,
    pageCitations: List<PageCitation>,
    state: ReaderState,
    index: Int,
    selection: ReaderState.Selection?,
    strokes: List<InkStroke>,
    stickies: List<StoredHighlight>,
    stickyDrag: StickyDrag,
    markerPx: Float,
    density: Float,
    grid: TileGrid,
    filter: ColorFilter?,
    matrix: MutableState<Matrix?>,
    sweep: MutableState<Pair<Offset, Offset>?>,
) {
    // The page image is always drawn. Every overlay needs the matrix, so without one only the page
    // shows.
    with(layer) { drawPage(grid, filter) }
    val m = matrix.value ?: return
    val sentenceShown = sentenceLink?.shown
    val tint = AppPrefs.findTintColor.on(darkPages)
    // On the translation side, a shown sentence adds its highlighted stretches to the translation
    // paint.
    if (sentenceShown != null && sentenceSide == DesktopSentenceLink.Side.TRANSLATION) {
        drawTranslationPaint(
            translationPatches, m, pxPerPoint, darkPages, pageColor,
            sentenceShown.stretches, tint, sentenceShown.look,
        )
    } else {
        drawTranslationPaint(translationPatches, m, pxPerPoint, darkPages, pageColor)
    }
    // Overlay order sets stacking: later layers paint over earlier ones. Ink, sticky markers and
    // the area sweep end on top.
    drawAnnotationMarks(highlights, selectedId, m, pxPerPoint, darkPages, primary)
    drawSearchHits(searchHits, currentHit, m)
    drawInkSearchFrames(inkFrames, m)
    drawMentionUnderlines(pageMentions, m, primary)
    drawCitationUnderlines(pageCitations, m, primary)
    drawShownTarget(state.shownTarget, index, m, tint, darkPages)
    if (sentenceShown != null && sentenceSide == DesktopSentenceLink.Side.SOURCE) {
        drawSentenceLight(sentenceShown.source, index, m, tint, darkPages, sentenceShown.look)
    }
    drawTextSelection(selection, m, primary)
    drawPageInk(strokes, m, pxPerPoint)
    drawStickyMarkers(stickies, selectedId, stickyDrag.over, index, m, markerPx, density, primary)
    drawAreaSweep(sweep.value)
}
