/*
 * Shows a PDF as a lazy list of pages and turns pointer input into scrolling, zooming and page
 * turns. Mouse-wheel, middle-button drag and touch-swipe input all feed it. Small top-level
 * helpers pick the surround colour, the per-page colour filter and the centre page. The two
 * PdfPageList composables read page sizes, zoom and flow from ReaderState, and write back bounds,
 * the selected page, zoom and zoom anchors. A zoom always stores its anchor before the new zoom
 * value, so the effect that runs after re-layout can put the anchored point back in place. The
 * private helpers at the end place pages, resolve hover targets in priority order and paint the
 * page layers in a fixed order.
 */
package com.bradania.desktop.reader

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListLayoutInfo
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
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
import androidx.compose.ui.input.pointer.PointerType
import androidx.compose.ui.input.pointer.areAnyPressed
import androidx.compose.ui.input.pointer.isCtrlPressed
import androidx.compose.ui.input.pointer.isMetaPressed
import androidx.compose.ui.input.pointer.isShiftPressed
import androidx.compose.ui.input.pointer.isTertiaryPressed
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import com.bradania.desktop.cite.CitationHoverState
import com.bradania.desktop.cite.CitationTarget
import com.bradania.desktop.cite.PageCitation
import com.bradania.desktop.cite.PageMarkerKey
import com.bradania.desktop.i18n.Strings
import com.bradania.mendeley.annotations.StoredHighlight
import com.bradania.mendeley.pdf.OpenPdfDocument
import com.bradania.mendeley.ui.AppPrefs
import com.bradania.zotero.ui.PageColor
import kotlin.math.abs
import kotlin.math.max

/**
 * The literal is outside Int range, so it is a Long; toInt() keeps its bits as a packed ARGB Int
 * for PageColor.surround.
 */
private const val SURROUND = 0xFFE6E1D8.toInt()

private const val LANDING_MARGIN = 0.08f

private const val WHEEL_ZOOM_STEP = 1.1f

/**
 * Passed to PageColor.surround as the colour for the dark case.
 */
private const val SURROUND_DARK = 0xFF101315.toInt()

private const val DEFAULT_STICKY = 0xFFFFE600.toInt()

const val STICKY_MARKER_DP = 18f

/** Background around and between pages, tuned to the page colour. */
fun pagesSurround(dark: Boolean, darkPages: Boolean, pageColor: PageColor): Color {
    // Shadows the parameter: either flag picks the dark surround, so dark pages in a light UI
    // still sit on a dark backdrop.
    val dark = dark || darkPages            // dark UI or dark pages ⇒ dark surround
    return Color(pageColor.surround(SURROUND, dark, SURROUND_DARK))
}

/**
 * Per-page colour filter: [SmartInvert] for dark pages, otherwise the page
 * colour's matrix from [PageColor.pageMatrix], if it has one.
 */
fun pageFilter(darkPages: Boolean, pageColor: PageColor): ColorFilter? = when {
    // darkPages takes precedence, so the page colour's matrix is ignored and only one filter is
    // ever applied.
    darkPages -> SmartInvert
    else -> pageColor.pageMatrix(false)?.let { ColorFilter.colorMatrix(ColorMatrix(it)) }
}

/**
 * Hue-preserving night filter: inverts lightness while keeping hue, so flat
 * colours go dark and images stay recognisable — the usual “smart invert”.
 */
val SmartInvert: ColorFilter = run {
    // A Compose colour matrix is 4×5 and row-major: the rows give R, G, B and A, and the fifth
    // column is an offset on the 0–255 scale.
    val m = floatArrayOf(
        0.333f, -0.667f, -0.667f, 0f, 255f,
        -0.667f, 0.333f, -0.667f, 0f, 255f,
        -0.667f, -0.667f, 0.333f, 0f, 255f,
        0f, 0f, 0f, 1f, 0f,
    )
    ColorFilter.colorMatrix(ColorMatrix(m))
}

/** The page at the viewport centre, or else the visible page nearest to it. */
fun centerPage(info: LazyListLayoutInfo): Int? {
    val visible = info.visibleItemsInfo
    if (visible.isEmpty()) return null
    // The midpoint of the viewport, in the same offset space as the items' offsets.
    val mid = (info.viewportStartOffset + info.viewportEndOffset) / 2
    // First, the item whose half-open span [offset, offset + size) contains the midpoint.
    return visible.find { mid in it.offset until it.offset + it.size }?.index
        ?: visible.minByOrNull {
            abs(it.offset + it.size / 2 - mid)
        }?.index
}

@Composable
fun PdfPageList(
    state: ReaderState,
    dark: Boolean,
    modifier: Modifier = Modifier,
    darkPages: Boolean = false,
    rtl: Boolean = false,
    pageColor: PageColor = PageColor.PAPER,
) {
    // Nothing is composed until page sizes are known, because sizeAt and the landings divide by
    // them.
    if (state.pageSizes.isEmpty()) return

    val surround = pagesSurround(dark, darkPages, pageColor)
    // Sentence link of the current translation paint, if any; while there is
    // one, the list's bounds are reported to the state.
    val paint = state.translationPaintSource ?: state.translationPaintMade
    // The positioning callback below is remembered on this link, so it is rebuilt when a link
    // appears or goes away.
    val linkHere = paint?.sentenceLink
    BoxWithConstraints(
        modifier = modifier
            .fillMaxSize()
            .background(surround)
            .onGloballyPositioned(
                remember(linkHere, state) {
                    { fit: LayoutCoordinates ->
                        linkHere?.let {
                            // The list's top-left corner in root coordinates; the right and bottom
                            // edges add the laid-out size in pixels.
                            val origin = fit.positionInRoot()
                            state.translationLinkBoundsPx = PageBounds(
                                left = origin.x,
                                top = origin.y,
                                right = origin.x + fit.size.width,
                                bottom = origin.y + fit.size.height,
                            )
                        } ?: run { state.translationLinkBoundsPx = null }
                    }
                },
            ),
    ) {
        // Constraints are in pixels, so every size from sizeAt is in pixels too.
        val viewportW = constraints.maxWidth.toFloat()
        val viewportH = constraints.maxHeight.toFloat()

        // Fit a page into the viewport, then scale *from the fitted base*.
        fun sizeAt(i: Int): Pair<Float, Float> {
            val pw = state.pageWidth(i)
            val ph = state.pageHeight(i)
            // A page with no known size gets 0×0, which avoids dividing by zero in the fit below.
            if (pw <= 0f || ph <= 0f) return 0f to 0f
            // Scroll mode fits the width only and lets tall pages scroll; other modes fit the
            // whole page. Example: viewport 1000×800, page 500×1000. At zoom 1, scroll gives fit 2
            // and 1000×2000; paged gives min(2, 0.8) = 0.8 and 400×800.
            val fit = if (state.viewMode == ViewMode.SCROLL)
                viewportW / pw
            else minOf(viewportW / pw, viewportH / ph)
            val s = fit * state.zoomFactor
            return pw * s to ph * s
        }

        val flow = Mendeley.settings.pageFlow
        // Landing geometry for a page side under the current flow.
        val landingBounds = remember(state, flow) {
            { page: Int, onRight: Boolean ->
                landingBounds(state, page, onRight, flow)
            }
        }

        // Zoom changes carry their anchor so the view can be re-anchored
        // after the re-layout.
        val zoom = state.zoomFactor
        // The anchor is written before the factor, so it is already in place when the zoom change
        // triggers re-layout.
        val onZoom: (ZoomAnchor, Float) -> Unit = { anchor, factor ->
            state.pendingZoomAnchor = anchor
            state.zoomFactor = factor
        }
        val turns = pagedTurns(state, flow, landingBounds, viewportW, viewportH, rtl)

        val pageFilter = pageFilter(darkPages, pageColor)
        // Wheel navigation and zoom, handled on the Initial pass.
        val wheel = Modifier.wheelNavigation(state, { flow }, zoom, onZoom, turns)
        val isScroll = state.viewMode == ViewMode.SCROLL
        // Paged mode hides the scrollbar; scroll mode keeps it.
        val scrollbar = !isScroll

        Box(Modifier.fillMaxSize()) {
            // Pointer navigation for both modes: middle-drag pans, the wheel
            // navigates and touch swipes turn pages in paged flow.
            val rows = Modifier.fillMaxSize().then(wheel)
                .then(Modifier.middleButtonPan(state) { pan ->
                    if (pan.y != 0f) state.listState.dispatchRawDelta(pan.y)
                    // The pan is last minus current position. Dragging down 10 px gives −10, which
                    // scrolls back, so the content follows the pointer.
                    if (pan.x != 0f) state.hscrollState.dispatchRawDelta(pan.x)
                })
                .pagedTouchNavigation(state) { flow }
            PageRows(
                state, flow, landingBounds, ::sizeAt, rows, scrollbar, isScroll,
                pageFilter, pageColor, rtl, onZoom,
            )
        }
        // Page landings for the current page sizes and landing geometry.
        pageLandings(state, ::sizeAt, landingBounds)
    }
}

/* Mouse-wheel handling for the page list: ctrl/meta + wheel zooms around the
   pointer, shift + wheel scrolls across when the flow allows it, and the plain
   wheel scrolls or turns pages according to the flow's direction. */
@OptIn(ExperimentalComposeUiApi::class)
internal fun Modifier.wheelNavigation(
    state: ReaderState,
    flow: () -> PageFlow,
    zoom: Float,
    onZoom: (ZoomAnchor, Float) -> Unit,
    turns: PagedTurns,
): Modifier = onPointerEvent(PointerEventType.Scroll) { event ->
    val change = event.changes.firstOrNull() ?: return@onPointerEvent
    val list = state.listState
    val cross = state.crossState
    val f = flow()
    val zooming = event.keyboardModifiers.isCtrlPressed || event.keyboardModifiers.isMetaPressed
    /* Horizontal wheels and tilt report on x; ordinary wheels on y. */
    val notches = if (change.scrollDelta.x != 0f) change.scrollDelta.x else change.scrollDelta.y
    /* 64 dp per notch, in pixels. */
    val step = notches * 64f * f.density
    // Zooming wins over shift. Shift only scrolls across when the flow has a cross axis; otherwise
    // the event falls through to the checks below.
    if (event.keyboardModifiers.isShiftPressed && f.crossScrolls && !zooming) {
        cross.dispatchRawDelta(step)
        change.consume()
        return@onPointerEvent
    }
    if (zooming) {
        /* Wheel up zooms in; one notch down undoes one notch up. */
        val factor = if (change.scrollDelta.y < 0f) 1.1f else 0.9090909f
        val next = clampZoom(zoom * factor)
        // At a clamp limit next equals zoom, so no zoom is made, but the event is still consumed
        // and the list does not scroll. An event with only an x amount never zooms, because the
        // direction is read from y.
        if (next != zoom && change.scrollDelta.y != 0f) {
            // The anchor is taken from the pointer position, the list layout and the cross offset,
            // so the point under the pointer can stay put.
            onZoom(zoomAnchor(list.layoutInfo, f, cross.value, change.position), next)
        }
        change.consume()
        return@onPointerEvent
    }
    when (f.direction) {
        /* The vertical list scrolls on its own; the event is left to it. */
        ScrollDirection.VERTICAL -> return@onPointerEvent
        // In a horizontal flow, the ordinary vertical wheel moves the row.
        ScrollDirection.HORIZONTAL -> list.dispatchRawDelta(step)
        ScrollDirection.PAGED -> {
            val place = place(list)
            // Inside a page, the step is clamped so one event cannot carry past the page's end,
            // and turns is reset. At the end, turns decides from the notches and the event time
            // whether to turn.
            if (!f.atEnd(place, notches > 0f)) {
                turns.reset()
                list.dispatchRawDelta(f.clampWithin(place, step))
            } else if (turns.pastEnd(notches, System.nanoTime())) {
                /* Scrolling on past a page's end turns to the next one. */
                f.turn(place.pageIndex, notches > 0f)?.let {
                    // Jumps to the turned-to page and offset without animation; nothing happens
                    // when turn gives null.
                    list.requestScrollToItem(it.pageIndex, it.offset)
                }
            }
        }
    }
    // Consumed so that enclosing scrollables do not also act on the event.
    change.consume()
}

/** Reports pointer movement to [pan] while the middle button is held. */
private fun Modifier.middleButtonPan(key: Any?, pan: (Offset) -> Unit): Modifier =
    pointerInput(key) {
        // The loop lives as long as the pointerInput key, and restarts when the key changes.
        awaitPointerEventScope {
            // Null until a middle-pressed event arrives. The first such event only records its
            // position, so a press never produces a jump.
            var last: Offset? = null
            while (true) {
                val event = awaitPointerEvent()
                // Events that carry no changes are skipped.
                val change = event.changes.firstOrNull() ?: continue
                if (event.buttons.isTertiaryPressed) {
                    last?.let { pan(it - change.position) }
                    last = change.position
                    change.consume()
                } else {
                    // Releasing the button forgets the position, so the next press starts fresh.
                    last = null
                }
            }
        }
    }

/** Horizontal touch swipes move one viewport on in paged flow. */
private fun Modifier.pagedTouchNavigation(state: ReaderState, flow: () -> PageFlow): Modifier =
    pointerInput(state) {
        val list = state.listState
        awaitEachGesture {
            // requireUnconsumed = false lets a swipe count even when a child consumed the down
            // event.
            val down = awaitFirstDown(requireUnconsumed = false)
            // Mouse and stylus gestures, and flows other than PAGED, end the gesture here without
            // acting.
            if (down.type != PointerType.Touch || flow() != PageFlow.PAGED) return@awaitEachGesture
            var dragged = Offset.Zero
            while (true) {
                // Only the pointer that went down is followed. The loop ends when that pointer
                // vanishes from the event or is lifted.
                val change = awaitPointerEvent().changes.firstOrNull { it.id == down.id } ?: break
                dragged += change.positionChange()
                if (!change.pressed) break
            }
            // The swipe must pass touch slop and be more horizontal than vertical. Example: a drag
            // of (−200, 30) moves forward by one viewport height.
            if (abs(dragged.x) > viewConfiguration.touchSlop && abs(dragged.x) > abs(dragged.y)) {
                val step = list.layoutInfo.viewportSize.height.toFloat()
                // The step is one viewport height along the column; a leftward swipe moves
                // forward.
                list.dispatchRawDelta(if (dragged.x < 0f) step else -step)
            }
        }
    }

@Composable
fun PdfPageList(
    state: ReaderState,
    modifier: Modifier = Modifier,
    /** Lays the pages out right to left. */
    rtl: Boolean = false,
    /** Paints the pages dark. */
    darkPages: Boolean = false,
    pageColor: PageColor = AppPrefs.pageColor,
) {
    BoxWithConstraints(modifier.background(pageColor.background)) {
        val direction = AppPrefs.scrollDirection

        // Fit the pages to the pane unless the user picked a zoom (state.zoom stays null until then).
        val paneWidth = maxWidth.value
        val paneHeight = if (constraints.hasBoundedHeight) maxHeight.value else 0f
        // The fitted zoom is recomputed only when the direction, the page sizes or the pane
        // changes.
        val fit = remember(direction, state.pageSizes, paneWidth, paneHeight) {
            PageFlow.fitZoom(direction, state.pageSizes, paneWidth, paneHeight)
        }
        // The user's zoom overrides the fit. Example: fit 1.2 at density 2 gives pxPerPt 2.4.
        val zoom = state.zoom ?: fit
        val density = LocalDensity.current.density
        val pxPerPt = zoom * density

        // The viewport in pixels.
        val viewportWidth = constraints.maxWidth.toFloat()
        val viewportHeight = if (constraints.hasBoundedHeight) constraints.maxHeight.toFloat() else 0f

        // pxPerPt includes the zoom, so every zoom step builds a new flow and restarts the effects
        // keyed on it.
        val flow = remember(direction, state.pageSizes, pxPerPt, viewportWidth, viewportHeight, density, rtl) {
            PageFlow(direction, state.pageSizes, pxPerPt, viewportWidth, viewportHeight, density, rtl)
        }
        // Callbacks kept across passes read the current flow through this.
        val flowNow by rememberUpdatedState(flow)
        // The flow is published on the state; disposal leaves state.pageFlow as it is.
        DisposableEffect(state, flow) {
            state.pageFlow = flow
            onDispose { }
        }
        val list = state.listState
        val cross = state.crossState
        // Gesture trackers are kept for as long as the reader state stays the same.
        val touchNavigation = remember(state) { PageTouchNavigation() }
        val stickyDrag = remember(state) { StickyDrag() }
        val pace = remember(state) { ScrollPace() }
        val turns = remember(state) { PagedTurns() }
        // Runs on every recomposition, so sticky drags always use the current flow.
        stickyDrag.setFlow(flow)

        LaunchedEffect(state) { pace.track(list) }
        LaunchedEffect(state) {
            // The selected page follows the first visible item, not the centre page.
            snapshotFlow { list.firstVisibleItemIndex }
                .collect { state.selectedPage = it }
        }
        LaunchedEffect(state) { state.loadPages() }
        // A non-zero drift from a sticky drag scrolls the list by that amount.
        LaunchedEffect(stickyDrag) {
            snapshotFlow { stickyDrag.drift }.collect { drift ->
                if (drift != 0f) list.scrollBy(drift)
            }
        }

        val paint = state.translationPaintSource ?: state.translationPaintMade
        val sentenceLink = paint?.sentenceLink
        // Bring the linked sentence's page into view.
        LaunchedEffect(state, sentenceLink) {
            // A null link does nothing; a new link animates the list to its page.
            sentenceLink?.let { list.animateScrollToItem(it.pageIndex) }
        }
        // The page strip is hidden when this list leaves the composition or the state changes.
        DisposableEffect(state) {
            onDispose { state.showPageStrip = false }
        }

        // The direction the pages were last arranged in.
        var arranged by remember(state) { mutableStateOf(direction) }
        LaunchedEffect(direction) {
            if (arranged != direction) {
                arranged = direction
                cross.scrollTo(0)
                state.onDirectionChanged(direction)
            }
        }
        if (flow.paged) {
            // In paged flow, every new flow (direction, sizes, zoom or viewport) snaps the list to
            // a page.
            LaunchedEffect(flow) { flow.snapToPage(list) }
        }
        val request = state.scrollRequest
        // Keyed on flow as well: if the flow changes mid-scroll, the effect restarts with the same
        // request. Clearing the request reruns it with null, which does nothing.
        LaunchedEffect(request, flow) {
            if (request != null) {
                flow.scrollTo(request, list, cross)
                state.scrollRequest = null
            }
        }

        // The point a zoom was made around, kept in place once the new zoom is laid out.
        var anchor by remember { mutableStateOf<PageAnchor?>(null) }
        // Runs after each zoom change and uses the stored anchor once, then clears it.
        LaunchedEffect(zoom) {
            anchor?.let {
                flow.scrollToAnchor(it, list, cross)
                anchor = null
            }
        }
        fun zoomAround(newZoom: Float, at: PageAnchor?) {
            // The anchor is set before the zoom, so the LaunchedEffect(zoom) it triggers finds it.
            anchor = at
            state.zoom = newZoom
        }
        // This lambda and the zoom lambda below are reassigned on every recomposition, so the
        // shared tracker always holds current callbacks.
        touchNavigation.pan = { delta -> flowNow.pan(delta, list, cross) }
        // The factor is applied to the current zoom. Example: 1.5 × 1.2 gives 1.8.
        touchNavigation.zoom = { page, focus, factor ->
            anchor = flow.anchorAt(page, focus, list, cross)
            state.zoom = zoom * factor
        }

        // The cross scroll runs on the axis opposite to the list: a horizontal list scrolls
        // vertically across, and the other way round.
        val crossScroll = when {
            !flow.crossScrolls -> Modifier
            flow.horizontal -> Modifier.verticalScroll(cross)
            else -> Modifier.horizontalScroll(cross)
        }
        val listArea = Modifier.fillMaxSize()
            .wheelNavigation(state, { flowNow }, turns, zoom, ::zoomAround)
            .middleButtonPan(state) { delta -> flowNow.pan(delta, list, cross) }
            .pagedTouchNavigation(state) { flowNow }
            .then(crossScroll)
        Box(
            modifier = listArea,
            contentAlignment = Alignment.TopStart,
        ) {
            // Sticky drags measure from the centre of the list's bounds in window coordinates.
            val listModifier = Modifier.onGloballyPositioned { coordinates ->
                stickyDrag.origin = coordinates.boundsInWindow().center
            }
            PageLists(state, flow, rtl, listModifier) { index ->
                PdfPage(
                    state = state,
                    index = index,
                    zoom = zoom,
                    pxPerPt = pxPerPt,
                    dark = darkPages,
                    pageColor = pageColor,
                    pace = pace,
                    stickyDrag = stickyDrag,
                    touchNavigation = touchNavigation,
                )
            }
        }
        PageScrollbars(state, flow)
    }
}

/* The lazy page list for each flow direction: a plain column, a paged column
   whose slots fill the viewport, and a row that may run right to left. */
@Composable
internal fun PageLists(
    state: ReaderState,
    flow: PageFlow,
    rtl: Boolean,
    modifier: Modifier = Modifier,
    page: @Composable (Int) -> Unit,
) {
    val density = LocalDensity.current.density
    when (flow.direction) {
        ScrollDirection.VERTICAL -> LazyColumn(modifier, state = state.listState) {
            // Items are keyed by page index, so each page keeps its item identity while scrolling.
            items(state.pageCount, key = { it }) { index ->
                page(index)
            }
        }
        ScrollDirection.PAGED -> LazyColumn(modifier, state = state.listState) {
            items(state.pageCount, key = { it }) { index ->
                /* A page that fits the viewport fills it and is centred in it;
                   a longer one keeps its own slot height. */
                val fits = flow.slot(index) <= flow.viewportMain
                Box(
                    if (fits) Modifier.fillParentMaxHeight()
                    else Modifier.height((flow.slot(index) / density).dp),
                    contentAlignment = Alignment.Center,
                ) {
                    page(index)
                }
            }
        }
        // The outer direction makes the LazyRow start from the right when rtl.
        ScrollDirection.HORIZONTAL -> CompositionLocalProvider(
            LocalLayoutDirection provides if (rtl) LayoutDirection.Rtl else LayoutDirection.Ltr,
        ) {
            LazyRow(modifier, state = state.listState) {
                items(state.pageCount, key = { it }) { index ->
                    /* The row may be mirrored; each page is still laid out left to right. */
                    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
                        page(index)
                    }
                }
            }
        }
    }
}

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
    // When the flow scrolls across, the row takes the content's height, so an enclosing vertical
    // scroll can move it; otherwise it fills the area.
    LazyRow(
        modifier = listModifier.fillMaxWidth()
            .then(if (flow.crossScrolls) Modifier.height(contentCrossDp) else Modifier.fillMaxSize()),
        state = list,
        contentPadding = PaddingValues(horizontal = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Items are added through the row's LazyListScope, passed in explicitly.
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
    // pageCoordinates is a one-slot holder; clearing it and unplacing the page stops the sticky
    // and sentence helpers from using a page that is no longer laid out.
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
    // The layer is told first. Sticky and sentence placement happen only once a page matrix
    // exists, so before that they wait for a later positioning pass.
    layer.onPositioned(coordinates)
    pageCoordinates[0] = coordinates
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
    // Tools that draw on the page take the pointer, so no hover is resolved.
    if (tool.drawsOnPage) return
    // Hit tests work in page coordinates, so without the inverse matrix nothing is resolved.
    val inv = inverse ?: return
    val change = event.changes.firstOrNull() ?: return
    val position = change.position
    val pointerType = event.changes.first().type
    // The sentence link follows only a hovering mouse or touch pointer: no buttons pressed, and no
    // stylus or eraser.
    if (sentenceSide != null && !event.buttons.areAnyPressed &&
        pointerType != PointerType.Stylus && pointerType != PointerType.Eraser
    ) {
        sentenceLink.pointer(state) {
            sentenceLink.locate(
                sentenceSide, index, inverse.map(position), pxPerPoint, matrix.value, currentPatches.value,
            )
        }
    }
    // A sticky marker under the pointer wins. Its text is shown at the pointer, and mention and
    // figure hover are cleared before returning.
    hoverNote.value = markerAt(matrix, currentStickies, markerPx, position)?.let { it to position }
    if (hoverNote.value != null) {
        overMention.value = false
        figureHover.over(null)
        return
    }
    val point = inv.map(position)
    // The first mention whose rectangle contains the page point counts.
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
    // Citations are checked only when no mention was hit, so mentions take priority.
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
    // Leaving the page clears every hover: mention, note tooltip, figure, citation and sentence
    // link.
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
    // A press dismisses both popups before the sentence link is told.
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
    // The page tiles are drawn first. Without a page matrix, none of the overlays can be placed,
    // so drawing stops there.
    with(layer) { drawPage(grid, filter) }
    val m = matrix.value ?: return
    // Each later call paints over the earlier ones, so the order sets which marks stay visible on
    // top.
    val sentenceShown = sentenceLink?.shown
    val tint = AppPrefs.findTintColor.on(darkPages)
    // Only the translation side draws the linked sentence's stretches within its paint; the source
    // side gets its sentence light further down.
    if (sentenceShown != null && sentenceSide == DesktopSentenceLink.Side.TRANSLATION) {
        drawTranslationPaint(
            translationPatches, m, pxPerPoint, darkPages, pageColor,
            sentenceShown.stretches, tint, sentenceShown.look,
        )
    } else {
        drawTranslationPaint(translationPatches, m, pxPerPoint, darkPages, pageColor)
    }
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
    // The area sweep is drawn last, above everything else; its value may be null.
    drawAreaSweep(sweep.value)
}

@Composable
private fun noteTooltipSlot(note: StoredHighlight) {
    NoteTooltip(note)
}

@Composable
private fun notePanelSlot(
    state: ReaderState,
    note: StoredHighlight,
) {
    NotePanel(
        state = state,
        note = note,
    )
}

@Composable
private fun noteDraftSlot(state: ReaderState) {
    NoteDraftPanel(state)
}

private fun drawStickyDraftSlot(
    color: Color,
    markerPx: Float,
    density: Float,
    canvas: DrawScope,
) {
    // The draw scope is passed as a parameter rather than used as the receiver.
    canvas.drawStickyDraft(color, markerPx, density)
}

/** Note text for the tooltip, or a placeholder when the note has no text. */
@Composable
private fun noteTooltipContent(note: StoredHighlight) {
    // Blank text, such as spaces only, also falls back to the placeholder. The text is limited to
    // 8 lines, ending in an ellipsis.
    val body =
        note.text?.takeIf { it.isNotBlank() }
            ?: Strings.get("reader.note.empty")
    Text(
        text = body,
        modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
        style = MaterialTheme.typography.bodySmall,
        overflow = TextOverflow.Ellipsis,
        maxLines = 8,
    )
}
