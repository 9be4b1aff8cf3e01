package com.bradania.desktop.reader

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import com.bradania.mendeley.ui.AppPrefs
import com.bradania.mendeley.ui.PageColor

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
        // An unbounded height (Dp.Infinity) is passed as 0 rather than fitted against.
        val paneHeight = if (constraints.hasBoundedHeight) maxHeight.value else 0f
        val fit = remember(direction, state.pageSizes, paneWidth, paneHeight) {
            PageFlow.fitZoom(direction, state.pageSizes, paneWidth, paneHeight)
        }
        val zoom = state.zoom ?: fit
        val density = LocalDensity.current.density
        // Pixels per PDF point, e.g. zoom 1.5 at density 2 gives 3 px per point.
        val pxPerPt = zoom * density

        // The viewport in pixels.
        val viewportWidth = constraints.maxWidth.toFloat()
        val viewportHeight = if (constraints.hasBoundedHeight) constraints.maxHeight.toFloat() else 0f

        // pxPerPt is a key, so every zoom step builds a new flow and restarts the effects keyed on
        // flow.
        val flow = remember(direction, state.pageSizes, pxPerPt, viewportWidth, viewportHeight, density, rtl) {
            PageFlow(direction, state.pageSizes, pxPerPt, viewportWidth, viewportHeight, density, rtl)
        }
        // Callbacks kept across passes read the current flow through this.
        val flowNow by rememberUpdatedState(flow)
        // The empty onDispose leaves the last flow on state after this composable leaves.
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
        // Runs on every pass, so the tracker never holds a stale flow.
        stickyDrag.setFlow(flow)

        LaunchedEffect(state) { pace.track(list) }
        LaunchedEffect(state) {
            snapshotFlow { list.firstVisibleItemIndex }
                .collect { state.selectedPage = it }
        }
        LaunchedEffect(state) { state.loadPages() }
        LaunchedEffect(stickyDrag) {
            snapshotFlow { stickyDrag.drift }.collect { drift ->
                if (drift != 0f) list.scrollBy(drift)
            }
        }

        val paint = state.translationPaintSource ?: state.translationPaintMade
        val sentenceLink = paint?.sentenceLink
        // Bring the linked sentence's page into view.
        LaunchedEffect(state, sentenceLink) {
            sentenceLink?.let { list.animateScrollToItem(it.pageIndex) }
        }
        DisposableEffect(state) {
            onDispose { state.showPageStrip = false }
        }

        // The direction the pages were last arranged in.
        var arranged by remember(state) { mutableStateOf(direction) }
        // This also runs on first composition; the guard keeps that pass from resetting the cross
        // scroll or notifying state.
        LaunchedEffect(direction) {
            if (arranged != direction) {
                arranged = direction
                cross.scrollTo(0)
                state.onDirectionChanged(direction)
            }
        }
        if (flow.paged) {
            // Re-snaps whenever the flow is rebuilt, e.g. after a zoom or resize.
            LaunchedEffect(flow) { flow.snapToPage(list) }
        }
        val request = state.scrollRequest
        // The request is cleared only after scrollTo returns, so a flow change mid-scroll restarts
        // this effect and replays the same request against the new layout.
        LaunchedEffect(request, flow) {
            if (request != null) {
                flow.scrollTo(request, list, cross)
                state.scrollRequest = null
            }
        }

        // The point a zoom was made around, kept in place once the new zoom is laid out.
        var anchor by remember { mutableStateOf<PageAnchor?>(null) }
        // Runs once the new zoom is composed, so the flow captured here is already rebuilt for the
        // new pxPerPt and the anchor lands on the new layout.
        LaunchedEffect(zoom) {
            anchor?.let {
                flow.scrollToAnchor(it, list, cross)
                anchor = null
            }
        }
        fun zoomAround(newZoom: Float, at: PageAnchor?) {
            anchor = at
            state.zoom = newZoom
        }
        touchNavigation.pan = { delta -> flowNow.pan(delta, list, cross) }
        // Reassigned on every pass, so zoom and flow are the current ones; e.g. zoom 2 with factor
        // 1.25 becomes 2.5.
        touchNavigation.zoom = { page, focus, factor ->
            anchor = flow.anchorAt(page, focus, list, cross)
            state.zoom = zoom * factor
        }

        // The cross scroll runs across the page flow: vertical when pages flow horizontally,
        // horizontal otherwise.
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
            val listModifier = Modifier.onGloballyPositioned { coordinates ->
                stickyDrag.origin = coordinates.boundsInWindow().center
            }
            PageLists(state, flow, listModifier) { index ->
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
