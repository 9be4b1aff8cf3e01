package com.bradania.desktop.reader

import android.graphics.RectF
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.spring
import androidx.compose.foundation.HorizontalScrollbar
import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListLayoutInfo
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ColorMatrix
import androidx.compose.ui.graphics.Matrix
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEvent
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.areAnyPressed
import androidx.compose.ui.input.pointer.isCtrlPressed
import androidx.compose.ui.input.pointer.isMetaPressed
import androidx.compose.ui.input.pointer.isShiftPressed
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.Canvas
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.layout.LocalPinnableContainer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import com.bradania.desktop.cite.CitationCardPopup
import com.bradania.desktop.ui.help.HintSpot
import com.bradania.zotero.help.HintId
import com.bradania.desktop.cite.CitationHoverState
import com.bradania.desktop.cite.CitationTarget
import com.bradania.desktop.cite.PageCitation
import com.bradania.desktop.cite.PageMarkerKey
import com.bradania.desktop.i18n.Strings
import com.bradania.zotero.annotations.StoredHighlight
import com.bradania.zotero.pdf.OpenPdfDocument
import com.bradania.zotero.reader.AreaHandle
import com.bradania.zotero.reading.citation.CitationMention
import com.bradania.zotero.ui.AppPrefs
import com.bradania.zotero.ui.PageColor
import kotlin.math.abs
import kotlin.math.min
import kotlin.ranges.coerceIn
import com.bradania.zotero.ink.StoredStroke
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.ui.input.pointer.isTertiaryPressed

private const val WHEEL_ZOOM_STEP = 1.1f

/**
 * Shows the pages of [state] on a background in the surround colour of [pageColor], using the
 * dark surround when [dark] or [darkPages] is set. [darkPages] inverts the pages, [rtl] mirrors
 * spreads. Nothing is shown while no page sizes are known.
 */
@Composable
fun PdfPageList(
    state: ReaderState,
    dark: Boolean,
    modifier: Modifier = Modifier,
    darkPages: Boolean = false,
    rtl: Boolean = false,
    pageColor: PageColor = PageColor.PAPER,
) {
    // Returning before BoxWithConstraints also skips the surround background.
    if (state.pageSizes.isEmpty()) return
    val surround = Color(pageColor.surround(SURROUND, dark || darkPages, SURROUND_DARK))
    BoxWithConstraints(modifier.fillMaxSize().background(surround)) {
        // Flow, navigation, effects and the page list itself.
        pdfPageListContent(state, rtl, darkPages, pageColor, this)
    }
}

fun pageFilter(darkPages: Boolean, pageColor: PageColor): ColorFilter? = when {
    // Dark pages replace the page colour's own matrix. SmartInvert maps white to black, black to
    // white, and pure red (255, 0, 0) to (255, 85, 85); alpha is kept.
    darkPages -> SmartInvert
    else -> pageColor.pageMatrix(false)?.let { ColorFilter.colorMatrix(ColorMatrix(it)) }
}

// Inverts the brightness of a page while keeping its hues.
val SmartInvert = ColorFilter.colorMatrix(
    ColorMatrix(floatArrayOf(
        0.333f, -0.667f, -0.667f, 0f, 255f,
        -0.667f,  0.333f, -0.667f, 0f, 255f,
        -0.667f, -0.667f,  0.333f, 0f, 255f,
        0f,       0f,       0f,    1f,   0f,
    ))
)

/**
 * Index of the item under the centre of the viewport, or else of the visible item whose centre
 * is nearest to it; null when no item is visible.
 */
fun centerPage(info: LazyListLayoutInfo): Int? {
    val items = info.visibleItemsInfo
    if (items.isEmpty()) return null
    // With offsets 0 and 1200 the centre is 600; the integer division drops any half pixel.
    val viewportCenter = (info.viewportStartOffset + info.viewportEndOffset) / 2

    // The containment test is half-open, so a centre on the boundary between two items picks the
    // later one. The nearest-centre fallback covers a centre that falls in a gap between items.
    return items
        .firstOrNull { viewportCenter >= it.offset && viewportCenter < it.offset + it.size }
        ?.index
        ?: items.minByOrNull { abs(it.offset + it.size / 2 - viewportCenter) }?.index
}

private const val SURROUND = 0xFFE6E1D8.toInt()

private const val SURROUND_DARK = 0xFF101315.toInt()

private const val STICKY_MARKER_DP = 18f

private const val LANDING_MARGIN = 0.08f

/**
 * Handles scroll wheel events on the initial pass, before the list sees them.
 */
@OptIn(ExperimentalComposeUiApi::class)
internal fun Modifier.wheelNavigation(state: ReaderState, flow: () -> PageFlow, turns: PagedTurns, zoom: Float, onZoom: (ZoomAnchor, Float) -> Unit): Modifier =
    onPointerEvent(PointerEventType.Scroll, PointerEventPass.Initial) { event ->
        onWheelEvent(state, flow, zoom, onZoom, turns, event)
    }

/**
 * Passes the drag of the middle mouse button to [pan]; restarts when [key] changes.
 */
internal fun Modifier.middleButtonPan(key: Any, pan: (Offset) -> Unit): Modifier = pointerInput(key) {
    awaitPointerEventScope {
        // The loop runs inside one pointer scope until [key] changes and the input restarts.
        middleButtonPanLoop(pan)
    }
}

/**
 * Touch navigation for paged reading, one gesture at a time; restarts when [state] changes.
 */
internal fun Modifier.pagedTouchNavigation(state: ReaderState, flow: () -> PageFlow): Modifier = pointerInput(state) {
    val list = state.listState
    // awaitEachGesture waits until every pointer is up before starting the next gesture, so one
    // touch sequence never spans two calls.
    awaitEachGesture {
        pagedTouchNavigationGesture(flow, state, list)
    }
}

/** Pans by each drag of the middle mouse button; runs until the pointer input restarts. */
private suspend fun AwaitPointerEventScope.middleButtonPanLoop(pan: (Offset) -> Unit) {
    while (true) {
        val event = awaitPointerEvent()
        // Events without the middle button held pass through, so other drags are unaffected.
        if (!event.buttons.isTertiaryPressed) continue
        val change = event.changes.firstOrNull() ?: continue
        val delta = change.position - change.previousPosition
        if (delta != Offset.Zero) {
            pan(delta)
            change.consume()
        }
    }
}

/** One tap of paged touch navigation: a tap on either half of the view turns one page that way. */
private suspend fun AwaitPointerEventScope.pagedTouchNavigationGesture(
    flow: () -> PageFlow,
    state: ReaderState,
    list: LazyListState,
) {
    // A down already consumed by a child still starts a tap here.
    awaitFirstDown(requireUnconsumed = false)
    // A cancelled gesture turns no page.
    val up = waitForUpOrCancellation() ?: return
    // A tap exactly on the centre line counts as the right side.
    val rightSide = up.position.x >= size.width / 2f
    state.turnPage(flow(), list.firstVisibleItemIndex, rightSide)
}

// The page list: lays out one page tile per page in the flow's direction.

@Composable
internal fun PageLists(state: ReaderState, flow: PageFlow, listModifier: Modifier, page: @Composable (Int) -> Unit) {
    val list = state.listState
    val density = flow.density
    // flow sizes are in pixels; dividing by density converts them to dp.
    val contentCrossDp = (flow.contentCross / density).dp
    val sized = listModifier.fillMaxHeight().then(
        if (flow.crossScrolls) Modifier.width(contentCrossDp) else Modifier.fillMaxSize()
    )
    when (flow.direction) {
        ScrollDirection.VERTICAL -> LazyColumn(
            modifier = sized,
            state = list,
            contentPadding = PaddingValues(vertical = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            pageListItems(state, page)
        }
        ScrollDirection.HORIZONTAL -> {
            // The block's start flips with RTL, so lay the row out in that
            // direction: index 0 on the reading-start side either way.
            val dir = if (flow.rtl) LayoutDirection.Rtl else LayoutDirection.Ltr
            // Each page's own content is laid out left to right.
            CompositionLocalProvider(LocalLayoutDirection provides dir) {
                LazyRow(
                    modifier = listModifier.fillMaxWidth().then(
                        if (flow.crossScrolls) Modifier.height(contentCrossDp) else Modifier.fillMaxSize()
                    ),
                    state = list,
                    contentPadding = PaddingValues(horizontal = 16.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    items(state.pageCount) { i ->
                        Box(
                            modifier = Modifier.requiredSize(
                                (flow.pageWidth(i) / flow.density).dp,
                                (flow.pageHeight(i) / flow.density).dp
                            ),
                            contentAlignment = Alignment.Center
                        ) {
                            CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) { page(i) }
                        }
                    }
                }
            }
        }
        // User scrolling is off, so this list moves only when the state scrolls it. PageScrollbars
        // gives it no main-axis bar for that reason.
        ScrollDirection.PAGED -> LazyColumn(
            modifier = sized,
            state = list,
            horizontalAlignment = Alignment.CenterHorizontally,
            userScrollEnabled = false
        ) {
            // Each page fills the pane when its slot fits, so paged pages sit edge to edge.
            fittedPageListItems(state, flow, density, page)
        }
    }
}

/**
 * Scrollbar(s) for the active list. The main axis uses the list's adapter
 * (none in paged mode); when the flow cross-scrolls, the off-axis overflow
 * gets an adapter over [ReaderState.crossState].
 */
@Composable
internal fun BoxScope.PageScrollbars(state: ReaderState, flow: PageFlow) {
    val verticalMod = Modifier.align(Alignment.CenterEnd).fillMaxHeight().padding(vertical = 2.dp)
    val horizontalMod = Modifier.align(Alignment.BottomCenter).fillMaxWidth().padding(horizontal = 2.dp)
    // This is remembered outside the branches, so the adapter exists on every composition whether
    // or not the flow cross-scrolls.
    val cross = rememberScrollbarAdapter(state.crossState)
    when (flow.direction) {
        ScrollDirection.HORIZONTAL ->
            HorizontalScrollbar(
                adapter = rememberScrollbarAdapter(state.listState),
                modifier = horizontalMod,
                // The bar must pair with what scrolling actually does.
                reverseLayout = flow.rtl
            )
        ScrollDirection.VERTICAL ->
            VerticalScrollbar(adapter = rememberScrollbarAdapter(state.listState), modifier = verticalMod)
        ScrollDirection.PAGED -> Unit
    }
    if (flow.crossScrolls) {
        // The cross bar runs perpendicular to the main axis.
        if (flow.horizontal) {
            VerticalScrollbar(adapter = cross, modifier = verticalMod)
        } else {
            HorizontalScrollbar(adapter = cross, modifier = horizontalMod)
        }
    }
}

/**
 * The zoom anchor under a pointer: the visible page the pointer falls on, or
 * the nearest one; null when no page is visible.
 */
private fun zoomAnchor(
    info: LazyListLayoutInfo,
    flow: PageFlow,
    crossScroll: Int,
    pointer: Offset
): ZoomAnchor? {
    val main = flow.mainOf(pointer)
    val item = info.visibleItemsInfo.firstOrNull { item ->
        val start = item.offset - info.viewportStartOffset
        main >= start && main < start + item.size
    } ?: info.visibleItemsInfo
        // Fallback for a pointer outside the block's main-axis span: the item
        // whose centre is closest.
        .minByOrNull { abs(it.offset - info.viewportStartOffset + it.size / 2 - main) }
        ?: return null

    val mainInsetPx = flow.pageInset(item.index).toFloat()
    val crossInsetPx = flow.crossStart(item.index)
    val pageMainPx = flow.pageMain(item.index).toFloat()
    val pageCrossPx = flow.pageCross(item.index).toFloat()
    val mainInPage = main - (item.offset - info.viewportStartOffset + mainInsetPx)
    // Moves the pointer into content cross coordinates and then into the page. For example,
    // crossScroll 100, pointer cross 50 and crossStart 30 give 120, which on a 600px page is a
    // fraction of 0.2.
    val crossInPage = crossScroll + flow.crossOf(pointer) - crossInsetPx
    return ZoomAnchor(
        pageIndex = item.index,
        // Main-axis fraction within the page, past the page's inset.
        fractionMain = (mainInPage / pageMainPx).coerceIn(0f, 1f),
        // Cross-axis fraction within the page, including the cross scroll.
        fractionCross = (crossInPage / pageCrossPx).coerceIn(0f, 1f),
        pointer = pointer
    )
}

/**
 * The zoom anchor at a position local to a specific page. Returns null when
 * that page isn't among the visible items.
 */
internal fun zoomAnchorOnPage(
    info: LazyListLayoutInfo,
    flow: PageFlow,
    crossScroll: Int,
    pageIndex: Int,
    coordinate: Offset
): ZoomAnchor? {
    // The position comes from the item's layout offset, so a page that isn't laid out has no
    // anchor.
    val item = info.visibleItemsInfo.firstOrNull { it.index == pageIndex } ?: return null
    // The coordinate is page-local x/y. The flow maps these fractions to main and cross below, so
    // the stored fractionX/fractionY are axis fractions, not x/y.
    val fractionX = (coordinate.x / flow.pageWidth(pageIndex)).coerceIn(0f, 1f)
    val fractionY = (coordinate.y / flow.pageHeight(pageIndex)).coerceIn(0f, 1f)
    val mainFraction = flow.mainFraction(fractionX, fractionY)
    val crossFraction = flow.crossFraction(fractionX, fractionY)
    val pageMainPx = flow.pageMain(pageIndex)
    val pageCrossPx = flow.pageCross(pageIndex)
    // This is the inverse of zoomAnchor's main mapping. With item offset 200, viewportStartOffset
    // -16, inset 10, fraction 0.5 and a 400px page, the result is 216 + 10 + 200 = 426.
    val main = (item.offset - info.viewportStartOffset) + flow.pageInset(pageIndex) +
        mainFraction * pageMainPx
    // This is the inverse of zoomAnchor's crossInPage, so the result is back in viewport cross
    // coordinates.
    val cross = flow.crossStart(pageIndex) - crossScroll + crossFraction * pageCrossPx
    return ZoomAnchor(
        pageIndex = pageIndex,
        fractionMain = mainFraction,
        fractionCross = crossFraction,
        pointer = flow.pointerAt(main, cross)
    )
}

// Routes wheel scrolls from the raw input: per-notch distances scaled by the
// density, ctrl/meta-wheel zoom anchored at the pointer, and shift-wheel
// cross-axis panning.
private fun AwaitPointerEventScope.onWheelEvent(
    state: ReaderState,
    flow: () -> PageFlow,
    zoom: Float,
    onZoom: (ZoomAnchor, Float) -> Unit,
    turns: PagedTurns,
    event: PointerEvent,
) {
    val change = event.changes.firstOrNull() ?: return
    val list = state.listState
    val cross = state.crossState
    val pageFlow = flow()
    val zooming = event.keyboardModifiers.isCtrlPressed || event.keyboardModifiers.isMetaPressed
    val scroll = change.scrollDelta
    // The horizontal axis wins when both axes are set; one notch at density 2 gives 1 × 64 × 2 =
    // 128 px.
    val notches = if (scroll.x != 0f) scroll.x else scroll.y
    val delta = notches * 64f * pageFlow.density

    // Zoom takes precedence, so shift with ctrl or meta zooms instead of panning.
    if (event.keyboardModifiers.isShiftPressed && pageFlow.crossScrolls && !zooming) {
        cross.dispatchRawDelta(delta)
        change.consume()
        return
    }
    if (zooming) {
        val factor = when {
            scroll.y < 0f -> 1.1f
            else -> 1f / 1.1f
        }
        val updated = clampZoom(zoom * factor)
        // Horizontal-only wheel input has scroll.y of zero, so it never zooms, though line 54
        // still consumes it.
        if (updated != zoom && scroll.y != 0f) {
            zoomAnchor(list.layoutInfo, pageFlow, cross.value, change.position)?.let { onZoom(it, updated) }
        }
        change.consume()
        return
    }
    when (pageFlow.direction) {
        // vertical flow is left to the list's own wheel handling
        ScrollDirection.VERTICAL -> return

        ScrollDirection.HORIZONTAL -> list.dispatchRawDelta(delta)

        ScrollDirection.PAGED -> {
            val position = list.place()
            // Inside a page, the turn counter resets and the delta is clamped by clampWithin; at
            // the edge, a turn happens only once pastEnd accepts the notches at this time.
            if (!pageFlow.atEnd(position, forward = notches > 0f)) {
                turns.reset()
                list.dispatchRawDelta(pageFlow.clampWithin(position, delta))
            } else if (turns.pastEnd(notches, System.nanoTime())) {
                pageFlow.turn(position.pageIndex, forward = notches > 0f)?.let { turn ->
                    list.requestScrollToItem(turn.pageIndex, turn.offset)
                }
            }
        }
    }
    // VERTICAL returns before this, so the list still receives that event.
    change.consume()
}

private fun LazyListScope.pageListItems(
    state: ReaderState,
    page: @Composable (Int) -> Unit,
) {
    items(state.pageCount, key = { it }) { index ->
        page(index)
    }
}

/**
 * Pages centred in boxes that fill the pane's height when their slot fits the
 * viewport, and take the slot's own height otherwise.
 */
private fun LazyListScope.fittedPageListItems(
    state: ReaderState,
    flow: PageFlow,
    density: Float,
    page: @Composable (Int) -> Unit,
) {
    items(state.pageCount, key = { it }) { index ->
        // a slot longer than the viewport keeps its own height instead of filling the pane
        val fits = flow.slot(index) <= flow.viewportMain
        val size = when {
            fits -> Modifier.fillParentMaxHeight()
            else -> Modifier.height((flow.slot(index) / density).dp)
        }
        Box(size, contentAlignment = Alignment.Center) {
            page(index)
        }
    }
}

/** Row items whose content is always laid out left to right. */
private fun LazyListScope.pageRowListItems(
    state: ReaderState,
    page: @Composable (Int) -> Unit,
) {
    items(state.pageCount, key = { it }) { index ->
        CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
            page(index)
        }
    }
}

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
        pageRowListItems(state, page)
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
                    val hovered = matrix.markerAt(currentStickies, markerPx, view)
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
                    if (m != null && !event.buttons.areAnyPressed) {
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
                    // and the citation card is cleared. A reference mention yields to the citation
                    // even while the citation's card is not allowed.
                    val cited = citedHere.takeIf { inMention == null && citeAllowed }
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
 * One page: its render, every mark drawn over it, the tools' pointer input, and the popups
 * that hang off it (hover peek, open notes, drafts, figure and citation cards).
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
internal fun PdfPage(
    state: ReaderState,
    index: Int,
    zoom: Float,
    pxPerPoint: Float,
    darkPages: Boolean,
    pageColor: PageColor,
    pace: ScrollPace,
    stickyDrag: StickyDrag,
    touchNavigation: PageTouchNavigation?,
) {
    val size = state.pageSizes[index]
    val density = LocalDensity.current.density
    val (layer, grid) = rememberPageLayer(state, index, pxPerPoint, pace)
    // Maps page points to view pixels; null until the page's transform is loaded.
    val matrix = remember(index) { mutableStateOf<Matrix?>(null) }
    LaunchedEffect(index, pxPerPoint, state.document) { updatePdfPageMatrix(state, index, pxPerPoint, matrix) }
    // Maps view pixels back to page points; the copy keeps the forward matrix intact.
    val inv = remember(matrix.value) {
        matrix.value?.let { Matrix(it.values.copyOf()).apply { invert() } }
    }
    val filter = pageFilter(darkPages, pageColor)
    val onPage = state.shownHighlights.filter { it.pageIndex == index }
    val stickies = onPage.filter { it.kind == "sticky_note" }
    val stickyDraft = state.stickyDraft?.takeIf { it.pageIndex == index }
    val freeTextDraft = state.freeTextDraft?.takeIf { it.pageIndex == index }
    val selection = state.selection?.takeIf { it.pageIndex == index }
    val selectedId = state.selectedAnnotationId
    val inkVersion = state.inkVersion
    val inkHidden = state.inkHidden
    val strokes = remember(index, inkVersion, inkHidden) {
        if (inkHidden) emptyList() else state.ink.pageStrokes(index)
    }
    // The painted translation items of this page become fill patches.
    val overlay = state.translationPaintMade?.overlay
    val translationPatches = remember(overlay, index, darkPages) {
        overlay?.itemsByPage?.get(index).orEmpty().mapNotNull { TranslationPaintPatch.of(it, darkPages) }
    }
    val (searchHits, currentHit) = state.find.hitsOn(index)
    val inkFrames = state.inkFramesOn(index)
    val primary = MaterialTheme.colorScheme.primary
    val textMeasurer = rememberTextMeasurer()
    val geometryDrag = remember(index) { AnnotationGeometryDrag(density) }
    val lastClick = remember { mutableStateOf(0L to Offset.Zero) }
    val pageMentions = state.mentions[index].orEmpty()
    val overMention = remember(index) { mutableStateOf(false) }
    val overHandle = remember(index) { mutableStateOf<AreaHandle?>(null) }
    val figureHover = state.figureHover
    val figureShownHere = figureHover.shown?.pageIndex == index
    val hoverNote = remember(index) { mutableStateOf<Pair<String, Offset>?>(null) }
    val pageCitations = state.citations.onPage(index)
    val citeHover = state.citationHover
    val citeShownHere = (citeHover.shown?.key as? PageMarkerKey)?.pageIndex == index
    val resolver = state.citations.resolver
    // A resolver adopted after this composition restarts the effect: the scan is left to that run, as one begun here
    // would be cancelled on the way while the page still counts as being scanned.
    LaunchedEffect(index, state.document, resolver) { if (resolver === state.citations.resolver) scanPageCitations(state, index) }
    if (pageCitations.isNotEmpty()) LaunchedEffect(Unit) { offerCitationsHint() }
    if (citeShownHere) LaunchedEffect(Unit) { featureCitationsUsed() }
    // Citation cards only open while nothing else on the page is being worked on.
    val citeAllowed = state.tool == ReaderState.Tool.SELECT && state.selection == null &&
        state.selectedAnnotationId == null && state.openNoteId == null && state.stickyDraft == null
    if (citeShownHere) {
        // An open card closes as soon as another page activity starts or the list scrolls.
        LaunchedEffect(citeAllowed, state.listState.isScrollInProgress) {
            if (!citeAllowed || state.listState.isScrollInProgress) citeHover.dismiss()
        }
    }
    if (figureShownHere) {
        // Drawing tools and scrolling both close the figure card.
        LaunchedEffect(state.tool.drawsOnPage, state.listState.isScrollInProgress) {
            if (state.tool.drawsOnPage || state.listState.isScrollInProgress) figureHover.dismiss()
        }
    }
    val sweep = remember(index) { mutableStateOf<Pair<Offset, Offset>?>(null) }
    // One slot written by layout on every pass without recomposing; effects and gestures read it.
    val pageCoordinates = remember(index) { arrayOfNulls<LayoutCoordinates>(1) }
    val pinnable = LocalPinnableContainer.current
    // The page may be laid out before its transform loads; this places it once the matrix arrives.
    LaunchedEffect(matrix.value) { placePageCoordinates(pageCoordinates, matrix, stickyDrag, index) }
    DisposableEffect(index) { stickyDragEffect(stickyDrag, index, pageCoordinates, this) }
    val markerPx = STICKY_MARKER_DP * density
    val tool = state.tool
    val liveInk = remember(index) { LiveInk() }
    // The gesture loops restart only on index, inverse or tool, so they read these through state.
    val currentStickies = rememberUpdatedState(stickies)
    val currentArea = rememberUpdatedState(state.selectedArea?.takeIf { it.pageIndex == index })
    val currentFreeText = rememberUpdatedState(state.selectedFreeText?.takeIf { it.pageIndex == index })

    Box(
        Modifier
            .requiredSize((size.width * zoom).dp, (size.height * zoom).dp)
            .onGloballyPositioned { trackPageCoordinates(layer, pageCoordinates, matrix, stickyDrag, index, it) }
            .background(if (darkPages) Color.Black else Color.White)
            .pointerHoverIcon(
                when {
                    overHandle.value != null -> handleCursor(overHandle.value)
                    tool == ReaderState.Tool.STICKY || tool == ReaderState.Tool.AREA ||
                        tool == ReaderState.Tool.IMAGE || tool.drawsOnPage -> PointerIcon.Crosshair
                    overMention.value || hoverNote.value != null || citeShownHere -> PointerIcon.Hand
                    else -> PointerIcon.Text
                },
            )
            .onPointerEvent(PointerEventType.Move) { event ->
                handlePageHover(
                    tool, inv, figureHover, citeAllowed, pageCitations, pageMentions, index, citeHover,
                    matrix, currentArea, geometryDrag, currentFreeText, overHandle, currentStickies,
                    markerPx, hoverNote, overMention, this, event,
                )
            }
            .onPointerEvent(PointerEventType.Exit) { handlePageExit(figureHover, citeHover, overMention, hoverNote, overHandle, this, it) }
            .onPointerEvent(PointerEventType.Press) { dismissHovers(citeHover, figureHover, this, it) }
            .pointerInput(index, inv, tool) {
                // No page input is handled until the inverse exists.
                val toPage = inv ?: return@pointerInput
                awaitEachGesture {
                    awaitPageGesture(
                        tool, toPage, state, index, zoom, geometryDrag, sweep, matrix, currentStickies,
                        markerPx, pageCoordinates, pinnable, stickyDrag, hoverNote, lastClick, currentArea,
                        pxPerPoint, currentFreeText,
                    )
                }
            }
            .pageInkInput(state, index, inv, pxPerPoint, liveInk, touchNavigation)
            .pageMarkerInput(state, index, inv?.values, liveInk, touchNavigation),
    ) {
        Canvas(Modifier.fillMaxSize()) {
            drawPageLayers(
                layer, translationPatches, pxPerPoint, darkPages, pageColor, onPage, selectedId, primary,
                textMeasurer, state, geometryDrag, searchHits, currentHit, inkFrames, pageMentions,
                pageCitations, index, selection, strokes, stickies, stickyDrag, markerPx, density, grid,
                filter, matrix, sweep, this,
            )
        }
        LiveInkLayer(liveInk, matrix.value, pxPerPoint, density)
        InkContextMenuPopup(state, index, pxPerPoint)
        if (figureShownHere) FigureHoverCard(state, figureHover)
        if (citeShownHere) CitationCardPopup(citeHover, state::showReferenceOnPdf)
        val mapped = matrix.value ?: return@Box
        pageCitations.firstOrNull()?.rects?.firstOrNull()?.let { HintSpot(mapped.mapped(it), HintId.CITATIONS) }
        // The hover peek, skipped for notes that are already open.
        hoverNote.value?.takeIf { it.first !in state.openNoteIds }?.let { (id, cursor) ->
            stickies.firstOrNull { it.id == id }?.let { note ->
                Popup(offset = IntOffset(cursor.x.toInt() + 16, cursor.y.toInt() + 16)) { PdfPageNoteTooltip(note) }
            }
        }
        // An open note pops out beside the sticky or the markup that holds it.
        for (note in state.openNoteIds.mapNotNull { id -> stickies.firstOrNull { it.id == id } ?: state.noteMarkup(id)?.takeIf { it.pageIndex == index } }) {
            key(note.id) {
                val anchor = note.pageRects.first()
                val at = mapped.map(Offset(anchor.left, anchor.top))
                Popup(
                    offset = IntOffset((at.x + markerPx).toInt(), (at.y - markerPx / 2).toInt()),
                    // Dismissal is ignored while the note's text is being edited.
                    onDismissRequest = { if (state.noteEdit == null) state.dismissNote() },
                    // Only the note being edited takes focus.
                    properties = PopupProperties(focusable = state.noteEdit?.first == note.id),
                ) { PdfPageNotePanel(state, note) }
            }
        }
        // A sticky note being placed: its marker plus the draft editor.
        stickyDraft?.let { pending ->
            val at = mapped.map(Offset(pending.x, pending.y))
            Canvas(Modifier.fillMaxSize()) { drawPdfPageStickyDraft(at, markerPx, density) }
            Popup(
                offset = IntOffset((at.x + markerPx).toInt(), (at.y - markerPx / 2).toInt()),
                onDismissRequest = state::cancelStickyNote,
                properties = PopupProperties(focusable = true),
            ) { PdfPageNoteDraftPanel(state) }
        }
        // A free text being placed: its caret plus the draft editor.
        freeTextDraft?.let { pending ->
            val at = mapped.map(Offset(pending.x, pending.y))
            Canvas(Modifier.fillMaxSize()) { drawPdfPageFreeTextDraft(at, 14f * pxPerPoint, primary) }
            Popup(
                offset = IntOffset(at.x.toInt(), (at.y + 16f * pxPerPoint).toInt()),
                onDismissRequest = state::cancelFreeText,
                properties = PopupProperties(focusable = true),
            ) { PdfPageFreeTextDraftPanel(state) }
        }
    }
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
    translationPatches: List<TranslationPaintPatch>,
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
    strokes: List<StoredStroke>,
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
            canvas.drawTranslationPaint(translationPatches, m, pxPerPoint, darkPages, pageColor)
            // Every saved mark, then the active drag, then the precise search layer
            // over them so the current match stays discernible too.
            val viewedId = state.selectedArea
                ?.takeIf { it.pageIndex == index }?.id
            canvas.drawAnnotationMarks(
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
            canvas.drawSearchHits(searchHits, currentHit, m)
            canvas.drawInkSearchFrames(inkFrames, m)
            // Underlines for figure mentions and citations.
            canvas.drawMentionUnderlines(pageMentions, m, primary)
            canvas.drawCitationUnderlines(pageCitations, m, primary)
            // The jumped-to target, tinted for light or dark pages.
            canvas.drawShownTarget(
                state.shownTarget,
                index,
                m,
                AppPrefs.findTintColor.on(darkPages),
                darkPages,
            )
            canvas.drawTextSelection(selection, m, primary)
            canvas.drawPageInk(strokes, m, pxPerPoint)
            // Sticky markers come after selection and ink so those layers never cover them.
            canvas.drawStickyMarkers(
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
            canvas.drawAreaSweep(sweep.value)
}

/**
 * Passes the note through unchanged, so all tooltip behaviour comes from NoteTooltip.
 */
@Composable
private fun PdfPageNoteTooltip(note: StoredHighlight) {
    NoteTooltip(note)
}

/** Editing panel for a stored note. */
@Composable
private fun PdfPageNotePanel(
    state: ReaderState,
    note: StoredHighlight,
) {
    NotePanel(state, note)
}

/**
 * Arguments are forwarded in the same order.
 */
private fun DrawScope.drawPdfPageFreeTextDraft(c: Offset, linePx: Float, primary: Color) {
    drawFreeTextDraft(c, linePx, primary)
}

@Composable
private fun PdfPageFreeTextDraftPanel(
    state: ReaderState,
) {
    FreeTextDraftPanel(state)
}

private fun DrawScope.drawPdfPageStickyDraft(c: Offset, markerPx: Float, density: Float) {
    drawStickyDraft(c, markerPx, density)
}

@Composable
private fun PdfPageNoteDraftPanel(
    state: ReaderState,
) {
    NoteDraftPanel(state)
}

/** Tooltip body: the note text, or a placeholder when the note is empty or blank. */
@Composable
internal fun NoteTooltipContent(note: StoredHighlight) {
    // A null, empty or whitespace-only note shows the localized placeholder instead. Text past
    // eight lines ends in an ellipsis, so a long note cannot grow the tooltip without bound.
    Text(
        text = note.text?.takeIf { it.isNotBlank() } ?: Strings.get("reader.note.empty"),
        modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
        overflow = TextOverflow.Ellipsis,
        maxLines = 8,
        style = MaterialTheme.typography.bodySmall,
    )
}
