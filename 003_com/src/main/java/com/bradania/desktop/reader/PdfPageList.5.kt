package com.bradania.desktop.reader

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import com.bradania.mendeley.ui.AppPrefs

// Content of the reader pane: builds the page flow, the touch, wheel and pan navigation, the
// scroll and drag effects, and the page list with its scrollbars.
@Composable
private fun BoxWithConstraintsScope.PdfPageListContent(
    state: ReaderState,
    rtl: Boolean,
    darkPages: Boolean,
) {
    val direction = AppPrefs.scrollDirection
    val paneWidthDp = maxWidth.value
    // An unbounded height reports an infinite maxHeight, so 0 is passed instead and the fit zoom
    // and page flow never see an infinite pane.
    val paneHeightDp = if (constraints.hasBoundedHeight) maxHeight.value else 0f

    val fitZoom =
        remember(direction, state.pageSizes, paneWidthDp, paneHeightDp) {
            PageFlow.fitZoom(direction, state.pageSizes, paneWidthDp, paneHeightDp)
        }
    // An explicit zoom overrides the fit; null means fit to the pane.
    val zoom = state.zoom ?: fitZoom
    val density = LocalDensity.current.density
    // Device pixels per PDF point, e.g. zoom 1.5 at density 2 gives 3 px per point.
    val pxPerPoint = zoom * density

    val viewportWidth = constraints.maxWidth.toFloat()
    val viewportHeight = if (constraints.hasBoundedHeight) constraints.maxHeight.toFloat() else 0f

    // pxPerPoint is a key, so every zoom or density change builds a new flow.
    val flow =
        remember(
            direction, state.pageSizes, pxPerPoint, viewportWidth, viewportHeight, density, rtl,
        ) {
            PageFlow(
                direction = direction,
                pageSizes = state.pageSizes,
                pxPerPoint = pxPerPoint,
                viewportWidthPx = viewportWidth,
                viewportHeightPx = viewportHeight,
                density = density,
                rightToLeft = rtl,
            )
        }
    // Latest flow, read by handlers that are not rebuilt on every flow change.
    val flowNow = rememberUpdatedState(flow)

    DisposableEffect(state, flow) { flowEffect(state, flow, this) }

    val list = state.listState
    val cross = state.crossState
    // Per-state helpers, recreated when the reader state changes.
    val navigation = remember(state) { PageTouchNavigation() }
    val drag = remember(state) { StickyDrag() }
    val pace = remember(state) { ScrollPace() }
    val turns = remember(state) { PagedTurns() }
    // Assigned on every recomposition so the drag helper sees the latest flow without being
    // recreated.
    drag.flow = flow
    LaunchedEffect(state) { paceEffect(pace, list) }
    LaunchedEffect(state) { listEffect(list, state) }
    LaunchedEffect(state) { resetEffect(state) }
    LaunchedEffect(drag) { dragEffect(drag, list) }
    DisposableEffect(state) { stateEffect(state, this) }

    // Re-seat the cross axis only when the scroll direction changes.
    val arranged = remember(state) { mutableStateOf(direction) }
    LaunchedEffect(direction) { directionEffect(direction, cross, state, arranged) }

    // The effect only exists while the flow is paged; when the flow stops being paged it leaves
    // composition and is cancelled.
    if (flow.paged) LaunchedEffect(flow) { pagedEffect(list, flow) }

    val request = state.scrollRequest
    LaunchedEffect(request, flow) { scrollRequestEffect(request, flow, list, state, cross) }

    // Anchor recorded by the zoom handlers and used to re-seat the pages after a zoom change.
    val anchor = remember { mutableStateOf<Float?>(null) }
    LaunchedEffect(zoom) { anchorEffect(list, flow, cross, anchor) }

    // Keyed on the stable flowNow holder, so the handler survives flow changes yet reads the
    // current flow when called.
    navigation.pan = remember(flowNow, list, cross) { { offset -> panHandler(list, cross, flowNow, offset) } }
    navigation.zoom = remember(zoom, list, flow, cross, state) {
        { index, offset, scale -> zoomHandler(zoom, list, flow, cross, state, anchor, index, offset, scale) }
    }

    // Scroll the cross axis: vertically for a horizontal flow, horizontally otherwise.
    val crossScroll = when {
        !flow.crossScrolls -> Modifier
        flow.horizontal -> Modifier.verticalScroll(cross)
        else -> Modifier.horizontalScroll(cross)
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .wheelNavigation(state, { currentFlow(flowNow) }, turns, zoom) { factor, focus ->
                wheelAnchor(state, anchor, factor, focus)
            }
            .middleButtonPan(state) { wheelPanHandler(list, cross, flowNow, it) }
            .pagedTouchNavigation(state) { currentFlow(flowNow) }
            .then(crossScroll),
    ) {
        PageLists(
            state = state,
            flow = flow,
            listModifier = Modifier.onGloballyPositioned(remember(drag) { { onPlacedHandler(drag, it) } }),
            page = { index -> pageContent(state, zoom, pxPerPoint, darkPages, pace, drag, navigation, index) },
        )
    }

    // Placed after the Box so the scrollbars draw over the pages.
    PageScrollbars(state = state, flow = flow)
}
