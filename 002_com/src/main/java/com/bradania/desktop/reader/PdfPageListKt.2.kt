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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import com.bradania.zotero.ui.AppPrefs
import com.bradania.zotero.ui.PageColor

@Composable
private fun pdfPageListContent(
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
    stickyDrag.setFlow(flow)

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
    val anchor = remember { mutableStateOf<Float?>(null) }
    LaunchedEffect(zoom) { anchorLoop(list, flow, cross, anchor) }

    // Wire the pan and zoom callbacks.
    touchNavigation.setPan { offset -> panHandler(list, cross, flowNow, offset) }
    // Re-set on each recomposition because the handler captures this composition's zoom and flow.
    touchNavigation.setZoom { index, offset, factor -> zoomHandler(zoom, list, flow, cross, state, anchor, index, offset, factor) }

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
            pageContent(state, zoom, pxPerPoint, darkPages, pageColor, pace, stickyDrag, touchNavigation, index)
        }
    }
    // Scrollbars overlaid on the pane, outside the scrolling box.
    scope.PageScrollbars(state, flow)
}
