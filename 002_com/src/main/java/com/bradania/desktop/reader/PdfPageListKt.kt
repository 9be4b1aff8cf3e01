package com.bradania.desktop.reader

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.layout.LayoutCoordinates
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Matrix
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import com.bradania.zotero.annotations.StoredHighlight
import com.bradania.zotero.reader.AreaHandle
import com.bradania.zotero.ui.AppPrefs
import com.bradania.zotero.ui.PageColor
import java.awt.Cursor
import kotlin.math.abs

/**
 * The pointer cursor for an area handle: a diagonal resize on the corners, the move cursor
 * otherwise.
 */
internal fun handleCursor(handle: AreaHandle?): PointerIcon = PointerIcon(
    Cursor.getPredefinedCursor(
        when (handle) {
            AreaHandle.TOP_LEFT, AreaHandle.BOTTOM_RIGHT -> Cursor.NW_RESIZE_CURSOR
            AreaHandle.TOP_RIGHT, AreaHandle.BOTTOM_LEFT -> Cursor.NE_RESIZE_CURSOR
            else -> Cursor.MOVE_CURSOR
        },
    ),
)

/** A sticky note's body, shown while hovering its marker. */
@Composable
internal fun NoteTooltip(note: StoredHighlight) {
    Surface(
        modifier = Modifier.widthIn(max = 320.dp),
        shape = MaterialTheme.shapes.small,
        tonalElevation = 3.dp,
        shadowElevation = 6.dp,
    ) {
        NoteTooltipContent(note)
    }
}

/**
 * Whether a [reveal] currently shows in the viewport, clear of a margin of 8% of the
 * viewport at either edge.
 */
internal fun LazyListState.shows(reveal: PageFlow.Reveal): Boolean {
    val info = layoutInfo
    val viewport = info.viewportEndOffset - info.viewportStartOffset
    // A zero or negative span means the list has no viewport yet, so nothing counts as shown.
    if (viewport <= 0) return false
    // A page outside the visible items is never shown, whatever the offset.
    val page = info.visibleItemsInfo.firstOrNull { it.index == reveal.pageIndex } ?: return false
    // Measured from the viewport start, so a place of 0 is the top edge whichever padding the list
    // has.
    val place = page.offset + reveal.offset - info.viewportStartOffset
    // For example, a 1000 px viewport gives an 80 px margin, and the reveal shows only at places
    // 80 through 920, both ends included.
    val margin = (viewport * 0.08f).toInt()
    return place in margin..(viewport - margin)
}

/** The observed current free-text highlight, null when none. */
private fun State<StoredHighlight?>.currentFreeText(): StoredHighlight? = value

/** The values of the observed page matrix, null while the page has none. */
private fun MutableState<Matrix?>.currentValues(): FloatArray? = value?.values

/** The observed sticky notes of the page. */
private fun State<List<StoredHighlight>>.currentStickies(): List<StoredHighlight> = value

/** The observed current page flow. */
private fun State<PageFlow>.currentFlow(): PageFlow = value

/**
 * The id of the last sticky note with a marker within [markerPx] of [tap], or null.
 */
internal fun MutableState<Matrix?>.markerAt(
    stickies: State<List<StoredHighlight>>,
    markerPx: Float,
    tap: Offset,
): String? {
    // Without a page matrix no marker can be placed, so nothing is hit.
    val values = currentValues() ?: return null
    // When markers overlap, the sticky latest in the list wins.
    return stickies.currentStickies().lastOrNull { sticky ->
        sticky.pageRects.any { rect ->
            val marker = Matrix(values).map(Offset(rect.left, rect.top))
            // markerPx is half the box's side: with 12, the box is 24 by 24 px around the marker.
            abs(tap.x - marker.x) <= markerPx &&
                abs(tap.y - marker.y) <= markerPx // square hit box around the mark
        }
    }?.id
}

/**
 * Pans by one pointer [travel]: main axis through the list, clamped by the flow, cross axis
 * through [cross].
 */
private fun pan(list: LazyListState, cross: ScrollState, flowNow: State<PageFlow>, travel: Offset) {
    val flow = flowNow.currentFlow()
    // Pointer travel is negated so the content follows the pointer, and the delta is clamped
    // against the current place so the list stops at the flow's ends.
    list.dispatchRawDelta(flow.clampWithin(list.place(), -flow.mainTravel(travel)))
    // The cross axis has no flow clamp here and is left to the scroll state's own bounds.
    cross.dispatchRawDelta(-flow.crossTravel(travel))
}

@Composable
internal fun pdfPageListContent(
    state: ReaderState,
    rtl: Boolean,
    darkPages: Boolean,
    pageColor: PageColor,
    scope: BoxWithConstraintsScope,
) {
    val direction = AppPrefs.scrollDirection
    val paneWidthDp = scope.maxWidth.value
    // An unbounded height is passed as 0 to the fit calculation rather than as an infinite size.
    val paneHeightDp = if (scope.constraints.hasBoundedHeight) scope.maxHeight.value else 0f
    val fitZoom = remember(direction, state.pageSizes, paneWidthDp, paneHeightDp) {
        PageFlow.fitZoom(direction, state.pageSizes, paneWidthDp, paneHeightDp)
    }
    // A null zoom means fit-to-pane, so the fitted zoom follows pane resizes until the user sets a
    // zoom.
    state.fitZoom = fitZoom
    val zoom = state.zoom ?: fitZoom
    val density = LocalDensity.current.density
    // Explicit zoom times screen density, e.g. zoom 1.5 at density 2 gives 3 px per point.
    val pxPerPoint = zoom * density
    // Pane size in physical px, taken from the constraints.
    val viewportWidth = scope.constraints.maxWidth.toFloat()
    val viewportHeight = if (scope.constraints.hasBoundedHeight) scope.constraints.maxHeight.toFloat() else 0f
    val flow = remember(direction, state.pageSizes, pxPerPoint, viewportWidth, viewportHeight, density, rtl) {
        PageFlow(direction, state.pageSizes, pxPerPoint, viewportWidth, viewportHeight, density, rtl)
    }
    // The wheel, pan and touch lambdas read the flow through this, so they see the current flow
    // without being re-created.
    val flowNow = rememberUpdatedState(flow)
    DisposableEffect(state, flow) { flowDisposer(state, flow) }

    val list = state.listState
    val cross = state.crossState

    // Gesture, scroll and pacing state, kept per reader state.
    val touchNavigation = remember(state) { PageTouchNavigation() }
    val stickyDrag = remember(state) { StickyDrag() }
    val pace = remember(state) { ScrollPace() }
    val turns = remember(state) { PagedTurns() }
    // Set on every recomposition so the drag logic works against the current flow.
    stickyDrag.flow = flow

    LaunchedEffect(state) { paceLoop(pace, list) }
    LaunchedEffect(state) { listLoop(list, state) }
    LaunchedEffect(state) { stateLoop(state) }
    LaunchedEffect(stickyDrag) { stickyLoop(stickyDrag, list) }
    DisposableEffect(state) { onDisposeEffect(state) }

    // The direction the cross offsets were last arranged for.
    val arranged = remember(state) { mutableStateOf(direction) }
    LaunchedEffect(direction) { arrangeLoop(direction, cross, state, arranged) }

    if (flow.paged) {
        // Only in composition while paged; leaving paged mode cancels the snapping.
        LaunchedEffect(flow) { pagedSnap(list, flow) }
    }

    val request = state.scrollRequest
    LaunchedEffect(request, flow) { scrollRequestLoop(request, flow, list, state, cross) }

    // Anchor carried across zoom changes.
    val anchor = remember { mutableStateOf<ZoomAnchor?>(null) }
    LaunchedEffect(zoom) { anchorLoop(list, flow, cross, anchor) }

    // Wire the pan and zoom callbacks.
    touchNavigation.pan = { offset -> panHandler(list, cross, flowNow, offset) }
    // Re-set on each recomposition because the handler captures this composition's zoom and flow.
    touchNavigation.zoom = { index, offset, factor -> zoomHandler(zoom, list, flow, cross, state, anchor, index, offset, factor) }

    // The cross axis runs perpendicular to the page flow, so a horizontal flow scrolls vertically
    // across it.
    val crossScroll: Modifier = when {
        !flow.crossScrolls -> Modifier
        flow.horizontal -> Modifier.verticalScroll(cross)
        else -> Modifier.horizontalScroll(cross)
    }

    Box(modifier = Modifier.fillMaxSize()
        .wheelNavigation(state, { flowNow.value }, turns, zoom) { first, second -> wheelZoom(state, anchor, first, second) }
        .middleButtonPan(state) { offset -> panHandler(list, cross, flowNow, offset) }
        .pagedTouchNavigation(state) { flowNow.value }
        .then(crossScroll),
        contentAlignment = Alignment.TopStart
    ) {
        PageLists(state, flow, Modifier.onGloballyPositioned { coordinates -> stickyPosition(stickyDrag, coordinates) }) { index ->
            PdfPage(state, index, zoom, pxPerPoint, darkPages, pageColor, pace, stickyDrag, touchNavigation)
        }
    }
    // Scrollbars overlaid on the pane, outside the scrolling box.
    scope.PageScrollbars(state, flow)
}

/** Publishes [flow] as the state's page flow; clears it on dispose while it is still this one. */
private fun DisposableEffectScope.flowDisposer(state: ReaderState, flow: PageFlow): DisposableEffectResult {
    state.pageFlow = flow
    return onDispose {
        // A newer flow published before this dispose runs is left in place.
        if (state.pageFlow == flow) state.pageFlow = null
    }
}

/** Clears the published flow when the list leaves composition. */
private fun DisposableEffectScope.onDisposeEffect(state: ReaderState): DisposableEffectResult =
    onDispose { state.pageFlow = null }

/** Follows the list's scroll pace. */
private suspend fun paceLoop(pace: ScrollPace, list: LazyListState) = pace.follow(list)

/** The page at the viewport centre becomes the current page; a null centre keeps the last one. */
private suspend fun listLoop(list: LazyListState, state: ReaderState) {
    snapshotFlow { centerPage(list.layoutInfo) }
        .distinctUntilChanged()
        .collect { page -> page?.let { state.currentPage = it } }
}

/** Notes a page as shown once it has stayed current for a moment. */
private suspend fun stateLoop(state: ReaderState) {
    snapshotFlow { state.currentPage }
        .debounce(800L)
        .collect { state.notePageShown(it) }
}

/** Scrolls the list while a dragged sticker is held at its edges. */
private suspend fun stickyLoop(stickyDrag: StickyDrag, list: LazyListState) = stickyDrag.scrollAtEdges(list)

/** Re-seats the cross axis when the scroll direction changes. */
private suspend fun arrangeLoop(
    direction: ScrollDirection,
    cross: ScrollState,
    state: ReaderState,
    arranged: MutableState<ScrollDirection>,
) = arrangeAndScroll(direction, cross, state, arranged)

/** In paged flow, pulls a resting list back within the current page's slot. */
private suspend fun pagedSnap(list: LazyListState, flow: PageFlow) {
    snapshotFlow { Triple(list.firstVisibleItemIndex, list.firstVisibleItemScrollOffset, list.isScrollInProgress) }
        .collect { (i, o, active) ->
            val index = i.coerceIn(0, flow.pageCount - 1)
            val end = flow.maxOffset(index).toInt()
            if (!active && o > end) {
                withFrameNanos { }
                list.scrollToItem(i, end)
            }
        }
}

/** Applies the state's pending scroll request against [flow]. */
private suspend fun scrollRequestLoop(
    request: ReaderState.ScrollRequest?,
    flow: PageFlow,
    list: LazyListState,
    state: ReaderState,
    cross: ScrollState,
) = scrollForRequest(request, flow, list, state, cross)

/** After a zoom change, scrolls so the anchored point of the page stays under the pointer. */
private suspend fun anchorLoop(list: LazyListState, flow: PageFlow, cross: ScrollState, anchor: MutableState<ZoomAnchor?>) {
    val around = anchor.value ?: return
    anchor.value = null
    list.scrollToItem(around.pageIndex)
    withFrameNanos {}
    val info = list.layoutInfo
    val item = info.visibleItemsInfo.firstOrNull { it.index == around.pageIndex }
    if (item != null) {
        val start = item.offset - info.viewportStartOffset + flow.pageInset(around.pageIndex)
        val desired = flow.mainOf(around.pointer) - around.fractionMain * flow.pageMain(around.pageIndex)
        list.scrollBy(flow.clampWithin(list.place(), start - desired))
    }
    // The cross axis brings the anchored fraction back under the pointer too.
    val crossAt = flow.crossStart(around.pageIndex) + around.fractionCross * flow.pageCross(around.pageIndex) - flow.crossOf(around.pointer)
    cross.scrollTo(crossAt.toInt().coerceIn(0, cross.maxValue))
}

/** Pans both axes by one pointer [travel]. */
private fun panHandler(list: LazyListState, cross: ScrollState, flowNow: State<PageFlow>, travel: Offset) =
    pan(list, cross, flowNow, travel)

/** Zooms by [factor] around the page-local point [local] of page [pageIndex]. */
private fun zoomHandler(
    zoom: Float,
    list: LazyListState,
    flow: PageFlow,
    cross: ScrollState,
    state: ReaderState,
    anchor: MutableState<ZoomAnchor?>,
    pageIndex: Int,
    local: Offset,
    factor: Float,
) {
    val next = clampZoom(zoom * factor)
    // At a zoom limit nothing changes, so no anchor is set.
    if (next != zoom) {
        zoomAnchorOnPage(list.layoutInfo, flow, cross.value, pageIndex, local)?.let { wheelZoom(state, anchor, it, next) }
    }
}

/** Sets the zoom anchor first, so the new zoom is laid out around [around]. */
private fun wheelZoom(state: ReaderState, anchor: MutableState<ZoomAnchor?>, around: ZoomAnchor, next: Float) {
    anchor.value = around
    state.zoom = next
}

/** Keeps the sticky drag informed of the viewport's coordinates. */
private fun stickyPosition(stickyDrag: StickyDrag, coordinates: LayoutCoordinates) {
    stickyDrag.viewport = coordinates
}
