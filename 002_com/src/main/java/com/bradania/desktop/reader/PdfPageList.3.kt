package com.bradania.desktop.reader

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEvent
import androidx.compose.ui.input.pointer.isCtrlPressed
import androidx.compose.ui.input.pointer.isMetaPressed
import androidx.compose.ui.input.pointer.isShiftPressed
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp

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
