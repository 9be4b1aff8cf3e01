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
import com.bradania.mendeley.handwriting.InkStroke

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
    val viewportWidthPx = maxWidth
    val viewportHeightPx = maxHeight
    val filter = pageFilter(darkPages, pageColor)
    // The page at the viewport centre anchors position, percentage and outline.
    val pagedFlow = state.layout.shared.pagedFlow
    state.centerPage = pagedFlow.centerPage()
    state.settleContinuousViewportLayout()
    val spreadMode = state.layout.shared.spread
    // A null renderedDetail makes this false. With renderScale 2 and a viewport height of 800, a
    // detail 1500 high counts as vertically sized and one 1600 high does not.
    val verticalSized = state.fillLimit > 1 &&
        state.renderedDetail?.height?.let { it < state.renderScale * viewportHeightPx.value } == true
    // Spreads land with a margin; single pages get none.
    state.landingAlignment = if (spreadMode) viewportWidthPx.value * LANDING_MARGIN else 0f
    val flowState = FlowState(
        scale = state.renderScale,
        pageSizes = state.pageSizes,
        rendered = state.renderedDetail?.let { d -> PageSize(d.width, d.height) },
        fillLimit = state.fillLimit,
        verticalSized = verticalSized,
    )
    val sequence = pagedFlow.sequence
    val pageIndexes = pagedFlow.pageIndexes
    // The effect runs after composition and again only when the constraints change, so the state
    // sees a new size from the following pass on.
    LaunchedEffect(viewportWidthPx, viewportHeightPx) {
        state.viewportWidthPx = viewportWidthPx.value
        state.viewportHeightPx = viewportHeightPx.value
    }
    if (state.step.short || (state.step.verticalScroll && !state.step.continuous)) {
        // Only the page of the first visible item is shown.
        val pageIndex = state.listState.firstVisibleItemIndex
        // An index past the end of pageIndexes shows nothing but the surround.
        val logicalPage = pageIndexes.getOrNull(pageIndex) ?: return@BoxWithConstraints
        FullPage(
            state = state,
            pageIndex = logicalPage,
            bitmap = state.pages[logicalPage],
            viewport = viewportWidthPx,
            flowState = flowState,
            filter = filter,
            modifier = Modifier,
        )
        return@BoxWithConstraints
    }
    LazyRow(
        state = state.listState,
        modifier = Modifier.onGloballyPositioned { c ->
            state.viewportNetStartPx = c.positionInWindow().x
            state.viewportNetEndPx = c.positionInWindow().x + c.size.width
        },
        flingBehavior = state.fling,
        // The list is only scrolled programmatically.
        userScrollEnabled = false,
        reverseLayout = !state.step.pagesForward(rtl) && !state.step.continuous,
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        items(sequence) { isEmpty ->
            if (isEmpty) {
                // A blank slot is one sheet wide, so the pages beside it keep their place in the
                // spread.
                Spacer(Modifier.width(flowState.sheetWidthDp))
            } else {
                TwoPageSpread(
                    state = state,
                    indexes = pageIndexes,
                    bitmaps = state.pages,
                    rtl = rtl && spreadMode,
                    flowState = flowState,
                    filter = filter,
                    viewportWidth = viewportWidthPx,
                    viewportHeight = viewportHeightPx,
                    modifier = Modifier.animateItem(
                        fadeInSpec = null,
                        fadeOutSpec = null,
                        placementSpec = if (state.step.animatePlacement) {
                            spring(stiffness = Spring.StiffnessMediumLow)
                        } else {
                            // Snapping keeps the items still while a scroll animation runs.
                            snap()
                        },
                    ),
                )
            }
        }
    }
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
        handleWheel(state, flow, zoom, onZoom, turns, event)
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
            items(state.model.pageCount) { i -> page(i) }
        }
        ScrollDirection.HORIZONTAL -> {
            // The block's start flips with RTL, so lay the row out in that
            // direction: index 0 on the reading-start side either way.
            val dir = if (flow.rtl) LayoutDirection.Rtl else LayoutDirection.Ltr
            // Pages composed inside the row inherit this direction too.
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
                    items(state.model.pageCount) { i ->
                        Box(
                            modifier = Modifier.requiredSize(
                                (flow.pageWidth(i) / flow.density).dp,
                                (flow.pageHeight(i) / flow.density).dp
                            ),
                            contentAlignment = Alignment.Center
                        ) { page(i) }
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
            // Each item is one spread starting at p * spread. The inner loop stops at pageCount,
            // so with 5 pages and spread 2 the last spread holds page 4 alone.
            items(state.pagedCount) { p ->
                val i0 = p * state.spread
                // Center a partial last spread, and center every page when the
                // content is narrower than the viewport.
                val pad = (flow.pageInset(i0) / density).dp
                // requiredSize ignores the list's constraints, so a zoomed page keeps its pixel
                // size even when it exceeds the viewport.
                val size = Modifier.requiredSize(
                    (flow.pageMain(i0) / density).dp,
                    (flow.pageCross(i0) / density).dp
                )
                // With unbounded wrapContentWidth, a spread wider than the padded width keeps its
                // full size instead of being clamped, and overflows evenly on both sides.
                val tile = if (flow.horizontal) {
                    // Side-by-side spread, offset by its inset.
                    Modifier.padding(start = pad).then(size)
                } else {
                    // Row of facing pages, centered in the available width.
                    Modifier.fillMaxWidth()
                        .padding(start = pad, end = pad)
                        .height((flow.pageCross(i0) / density).dp)
                        .wrapContentWidth(Alignment.CenterHorizontally, unbounded = true)
                        .then(size)
                }
                Row(
                    modifier = tile,
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(
                        (flow.gap / density).dp,
                        if (state.spread == 2 && state.coverAlone && p == 0)
                            Alignment.CenterHorizontally
                        else
                            Alignment.Start
                    ),
                    content = {
                        for (i in i0 until min(i0 + state.spread, state.model.pageCount)) {
                            Box(
                                modifier = Modifier.requiredSize(
                                    (flow.pageWidth(i) / density).dp,
                                    (flow.pageHeight(i) / density).dp
                                ),
                                contentAlignment = Alignment.Center
                            ) { page(i) }
                        }
                    }
                )
            }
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
        index = item.index,
        // Main-axis fraction within the page, past the page's inset.
        fractionX = (mainInPage / pageMainPx).coerceIn(0f, 1f),
        // Cross-axis fraction within the page, including the cross scroll.
        fractionY = (crossInPage / pageCrossPx).coerceIn(0f, 1f),
        pointerMain = pointer
    )
}

/**
 * The zoom anchor at a position local to a specific page. Returns null when
 * that page isn't among the visible items.
 */
private fun zoomAnchorOnPage(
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
        index = pageIndex,
        fractionX = mainFraction,
        fractionY = crossFraction,
        pointerMain = flow.pointerAt(main, cross)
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
            onZoom(zoomAnchor(list.layoutInfo, pageFlow, cross.value, change.position), updated)
        }
        change.consume()
        return
    }
    when (pageFlow.direction) {
        // vertical flow is left to the list's own wheel handling
        ScrollDirection.VERTICAL -> return

        ScrollDirection.HORIZONTAL -> list.dispatchRawDelta(delta)

        ScrollDirection.PAGED -> {
            val position = place(list)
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
private fun DrawScope.drawPdfPageFreeTextDraft(c: Color, linePx: Float, primary: Color) {
    drawFreeTextDraft(c, linePx, primary)
}

@Composable
private fun PdfPageFreeTextDraftPanel(
    state: ReaderState,
) {
    FreeTextDraftPanel(state)
}

private fun DrawScope.drawPdfPageStickyDraft(c: Color, markerPx: Float, density: Float) {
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
private fun NoteTooltipContent(note: StoredHighlight) {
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
