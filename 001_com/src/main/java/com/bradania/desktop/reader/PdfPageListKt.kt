package com.bradania.desktop.reader

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.LayoutCoordinates
import com.bradania.zotero.ui.PageColor

// Zooms around the touched point of the page, unless the clamped zoom stays the same
// or no anchor can be found on the page.
private fun onZoomGesture(
    zoom: Float,
    list: LazyListState,
    flow: PageFlow,
    cross: ScrollState,
    state: ReaderState,
    anchor: MutableState<ZoomAnchor>,
    pageIndex: Int,
    localPoint: Offset,
    zoomChange: Float,
) {
    // The gesture's change is relative, so it multiplies the current zoom: 2.0 with a change of
    // 1.1 gives 2.2 before clamping.
    val next = (zoom * zoomChange).clampZoom()
    if (next == zoom) return
    // The anchor is read from the current layout and cross-axis offset, before the new zoom is
    // applied, so it matches what is on screen under the fingers.
    val at = zoomAnchorOnPage(list.layoutInfo, flow, cross.value, pageIndex, localPoint)
        ?: return
    zoomTo(state, anchor, at, next)
}

// Pans the list and the cross-axis scroll by the gesture's travel.
private fun onPanGesture(
    list: LazyListState,
    cross: ScrollState,
    flowNow: State<PageFlow>,
    travel: Offset,
) = pan(list, cross, flowNow, travel)

// Hands the list's layout coordinates to the sticky drag as its viewport.
private fun bindStickyViewport(stickyDrag: StickyDrag, coordinates: LayoutCoordinates) {
    stickyDrag.viewport = coordinates
}

@Composable
private fun PdfPageItem(
    state: ReaderState, zoom: Float, pxPerPoint: Float, darkPages: Boolean,
    pageColor: PageColor, pace: ScrollPace, stickyDrag: StickyDrag,
    touchNavigation: PageTouchNavigation, index: Int,
) = PdfPage(
    state, index, zoom, pxPerPoint, darkPages, pageColor, pace, stickyDrag, touchNavigation,
)
