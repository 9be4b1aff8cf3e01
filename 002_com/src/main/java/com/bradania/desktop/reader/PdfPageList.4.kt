package com.bradania.desktop.reader

import android.graphics.RectF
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
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.bradania.desktop.cite.CitationHoverState
import com.bradania.desktop.cite.CitationTarget
import com.bradania.desktop.cite.PageCitation
import com.bradania.desktop.cite.PageMarkerKey
import com.bradania.zotero.annotations.StoredHighlight
import com.bradania.zotero.pdf.OpenPdfDocument
import com.bradania.zotero.reader.AreaHandle
import com.bradania.zotero.reading.citation.CitationMention
import com.bradania.zotero.ui.AppPrefs
import com.bradania.zotero.ui.PageColor

@Composable
private fun PageListRow(
    listModifier: Modifier,
    flow: PageFlow,
    contentCrossDp: Dp,
    list: LazyListState,
    state: ReaderState,
    page: @Composable (Int) -> Unit,
) {
    // [contentCrossDp] sizes the row's cross axis when the flow scrolls
    // across; otherwise the row fills the available space.
    LazyRow(
        modifier = listModifier
            .fillMaxWidth()
            .then(
                if (flow.crossScrolls) Modifier.height(contentCrossDp) else Modifier.fillMaxSize(),
            ),
        state = list,
        contentPadding = PaddingValues(horizontal = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Items are added to this row's list scope, so they share its padding and spacing.
        pageListRowContent(state, page, this)
    }
}

private fun handlePageHover(
    tool: ReaderState.Tool,
    inverse: Matrix?,
    figureHover: FigureHoverState,
    citeAllowed: Boolean,
    pageCitations: List<PageCitation>,
    pageMentions: List<FigureMention>,
    index: Int,
    citeHover: CitationHoverState,
    matrix: MutableState<Matrix?>,
    currentArea: State<StoredHighlight?>,
    geometryDrag: AnnotationGeometryDrag,
    currentFreeText: State<StoredHighlight?>,
    overHandle: MutableState<AreaHandle?>,
    currentStickies: State<List<StoredHighlight>>,
    markerPx: Float,
    hoverNote: MutableState<Pair<String, Offset>?>,
    overMention: MutableState<Boolean>,
    scope: AwaitPointerEventScope,
    event: PointerEvent,
) {
                    // Hover tracking is skipped while an ink tool draws on
                    // the page.
                    if (tool.drawsOnPage) return
                    // Only the first pointer change of the event is considered.
                    val change = event.changes.firstOrNull() ?: return
                    // Without an inverse nothing is updated, so every hover value keeps what the
                    // last event left in it.
                    val mapping = inverse ?: return
                    val view = change.position
                    // Hover only resolves the area handle under the cursor.
                    val handle = if (tool == ReaderState.Tool.SELECT && !event.buttons.areAnyPressed) {
                        // An area handle wins over the free-text body. Only an area with exactly
                        // one rect gets handles. Its hit test runs in view space, while the
                        // free-text test runs in page space through `mapping`.
                        matrix.value?.let { m ->
                            currentArea.value?.pageRects?.singleOrNull()?.let { rawRect ->
                                geometryDrag.handleAt(
                                    AnnotationGeometry.viewBox(m.mapped(rawRect)),
                                    view,
                                )
                            } ?: currentFreeText.value?.let { note ->
                                note.takeIf { AnnotationGeometry.hitsFreeText(it, mapping.map(view)) }
                                    ?.let { AreaHandle.BODY }
                            }
                        }
                    } else {
                        null
                    }
                    // With another tool, or while any button is down, this clears the handle, so a
                    // press never reports a handle from an earlier hover.
                    overHandle.value = handle
                    // Comment-mark preview, anchored at the cursor.
                    val hovered = markerAt(matrix, currentStickies, markerPx, view)
                    hoverNote.value = hovered?.let { it to view }
                    // A comment preview owns the hover: the mention and
                    // figure cards stay down beneath it.
                    if (hoverNote.value != null) {
                        overMention.value = false
                        figureHover.over(null)
                        return
                    }
                    // Mentions and citations are hit-tested in page space, unlike the handle test
                    // above, which works on view positions.
                    val point = mapping.map(view)
                    val m = matrix.value
                    var citedHere: Pair<PageCitation, RectF>? = null
                    if (m != null && citeAllowed && !event.buttons.areAnyPressed) {
                        // The first citation with a band under the point is taken, and the rest
                        // are not checked.
                        for (ref in pageCitations) {
                            val band = ref.rects
                                .firstOrNull { it.containsPagePoint(point, 1.5f) }
                                ?: continue
                            citedHere = ref to band
                            break
                        }
                    }
                    val inMention = pageMentions.firstOrNull {
                        it.rect.containsPagePoint(point) && (citedHere == null
                            // A reference mention yields to the citation under
                            // the cursor; any other mention wins over it.
                            || it.kind != CitationMention.Kind.REFERENCE)
                    }
                    // `overMention` follows the cursor even while a button is held. Only the
                    // figure card below is held back during a press.
                    overMention.value = inMention != null
                    figureHover.over(
                        if (
                            inMention != null &&
                            m != null &&
                            !event.buttons.areAnyPressed
                        ) {
                            FigureHoverTarget(index, inMention, m.mapped(inMention.rect))
                        } else {
                            null
                        }
                    )
                    // At most one popover is offered per move: a matched mention takes the hover
                    // and the citation card is cleared.
                    val cited = citedHere.takeIf { inMention == null }
                    citeHover.over(
                        cited?.let { (ref, rect) ->
                            val under = ref.rects.maxOf { m!!.mapped(it).bottom }
                            CitationTarget(
                                key = PageMarkerKey(index, ref.marker.range),
                                label = ref.marker.text,
                                entries = ref.entries,
                                anchor = m!!.mapped(rect)
                                    .let { it.copy(bottom = maxOf(it.bottom, under)) },
                            )
                        }
                    )
}

/**
 * Unlike `dismissHovers`, this also resets the mention, comment-preview and handle states, not
 * just the two popovers.
 */
private fun handlePageExit(
    figureHover: FigureHoverState,
    citeHover: CitationHoverState,
    overMention: MutableState<Boolean>,
    hoverNote: MutableState<Pair<String, Offset>?>,
    overHandle: MutableState<AreaHandle?>,
    scope: AwaitPointerEventScope,
    it: PointerEvent,
) {
                    // Leaving the page ends its hover and drops any popover
                    // it spawned.
                    overMention.value = false
                    hoverNote.value = null
                    overHandle.value = null
                    figureHover.over(null)
                    citeHover.over(null)
}

/**
 * Mention, comment-preview and handle states are left as they are; only the popovers close.
 */
private fun dismissHovers(
    citeHover: CitationHoverState,
    figureHover: FigureHoverState,
    scope: AwaitPointerEventScope,
    it: PointerEvent,
) {
                        // A press dismisses both popovers.
                        citeHover.dismiss()
                        figureHover.dismiss()
}

/**
 * Pairs with `trackPageCoordinates`, which fills `pageCoordinates[0]`. The slot is read only when
 * the effect is disposed.
 */
private fun stickyDragEffect(
    stickyDrag: StickyDrag,
    index: Int,
    pageCoordinates: Array<LayoutCoordinates?>,
    scope: DisposableEffectScope,
): DisposableEffectResult = scope.onDispose {
    // Drops this page's placement once it leaves composition.
    stickyDrag.forget(index, pageCoordinates[0])
}

private fun trackPageCoordinates(
    layer: PageLayer,
    pageCoordinates: Array<LayoutCoordinates?>,
    matrix: MutableState<Matrix?>,
    stickyDrag: StickyDrag,
    index: Int,
    coordinates: LayoutCoordinates,
) {
    layer.onPositioned(coordinates)
    // The single-element array holds the latest coordinates so that disposal can hand them to
    // `stickyDrag.forget`. It stays null if the page was never positioned.
    pageCoordinates[0] = coordinates
    // The sticky drag learns where this page sits once its matrix is known.
    matrix.value?.let { stickyDrag.place(index, coordinates, it) }
}

private fun drawPageLayers(
    layer: PageLayer,
    translationPatches: List<MlTranslationOverlay.PageTranslation>,
    pxPerPoint: Float,
    darkPages: Boolean,
    pageColor: PageColor,
    highlights: List<StoredHighlight>,
    selectedId: String?,
    primary: Color,
    textMeasurer: TextMeasurer,
    state: ReaderState,
    geometryDrag: AnnotationGeometryDrag,
    searchHits: List<OpenPdfDocument.SearchHit>,
    currentHit: OpenPdfDocument.SearchHit?,
    inkFrames: List<RectF>,
    pageMentions: List<FigureMention>,
    pageCitations: List<PageCitation>,
    index: Int,
    selection: ReaderState.Selection?,
    strokes: List<com.bradania.zotero.annotations.InkStroke>,
    stickies: List<StoredHighlight>,
    stickyDrag: StickyDrag,
    markerPx: Float,
    density: Float,
    grid: TileGrid,
    filter: ColorFilter?,
    matrix: MutableState<Matrix?>,
    sweep: MutableState<Pair<Offset, Offset>?>,
    canvas: DrawScope,
) {
            // Page tiles first; every mark below is drawn through the page
            // matrix.
            with(layer) { canvas.drawPage(grid, filter) }
            // With no matrix yet, only the tiles are drawn, since every overlay needs the mapping.
            val m = matrix.value ?: return
            // Translation paint goes directly over the tiles, so highlights and every later layer
            // stay visible above it.
            drawTranslationPaint(canvas, translationPatches, m, pxPerPoint, darkPages, pageColor)
            // Every saved mark, then the active drag, then the precise search layer
            // over them so the current match stays discernible too.
            val viewedId = state.selectedArea
                ?.takeIf { it.pageIndex == index }?.id
            drawAnnotationMarks(
                canvas,
                highlights,
                selectedId,
                m,
                pxPerPoint,
                darkPages,
                primary,
                textMeasurer,
                viewedId,
                geometryDrag.preview,
            )
            drawSearchHits(canvas, searchHits, currentHit, m)
            drawInkSearchFrames(canvas, inkFrames, m)
            // Underlines for figure mentions and citations.
            drawMentionUnderlines(canvas, pageMentions, m, primary)
            drawCitationUnderlines(canvas, pageCitations, m, primary)
            // The jumped-to target, tinted for light or dark pages.
            drawShownTarget(
                canvas,
                state.shownTarget,
                index,
                m,
                AppPrefs.findTintColor.on(darkPages),
                darkPages,
            )
            drawTextSelection(canvas, selection, m, primary)
            drawPageInk(canvas, strokes, m, pxPerPoint)
            // Sticky markers come after selection and ink so those layers never cover them.
            drawStickyMarkers(
                canvas,
                stickies,
                selectedId,
                stickyDrag.over,
                index,
                m,
                markerPx,
                density,
                primary,
            )
            // The live area sweep.
            drawAreaSweep(canvas, sweep.value)
}
