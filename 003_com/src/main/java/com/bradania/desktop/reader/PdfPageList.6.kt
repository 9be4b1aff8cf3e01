package com.bradania.desktop.reader

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.isCtrlPressed
import androidx.compose.ui.input.pointer.isMetaPressed
import androidx.compose.ui.input.pointer.isShiftPressed
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp

// Mouse wheel handling: Ctrl/Meta zooms, Shift scrolls across, otherwise the list scrolls or turns pages.
@OptIn(ExperimentalComposeUiApi::class)
internal fun Modifier.wheelNavigation(
    state: ReaderState,
    flow: () -> PageFlow,
    zoom: Float,
    onZoom: (ZoomAnchor, Float) -> Unit,
    turns: PagedTurns,
): Modifier =
    onPointerEvent(PointerEventType.Scroll) { event ->
        val change = event.changes.firstOrNull() ?: return@onPointerEvent
        val list = state.listState
        val cross = state.crossState
        val f = flow()
        val zooming = event.keyboardModifiers.isCtrlPressed || event.keyboardModifiers.isMetaPressed
        val delta = change.scrollDelta
        // Sideways wheel movement wins over vertical when both are present.
        val notches = if (delta.x != 0f) delta.x else delta.y
        // 64 dp of scrolling per wheel notch
        val step = notches * 64f * f.density
        // If the flow cannot cross-scroll, Shift is ignored and the wheel acts as normal.
        if (event.keyboardModifiers.isShiftPressed && f.crossScrolls && !zooming) {
            cross.dispatchRawDelta(step)
            change.consume()
            return@onPointerEvent
        }
        if (zooming) {
            // Zoom in or out by a factor of 1.1 per notch
            val factor = if (delta.y < 0f) 1.1f else 0.9090909f
            val next = clampZoom(zoom * factor)
            // The factor is chosen from the sign of delta.y, so a purely sideways wheel must not
            // zoom. Equal values mean clampZoom hit a limit, so no zoom call is made.
            if (next != zoom && delta.y != 0f) {
                onZoom(zoomAnchor(list.layoutInfo, f, cross.value, change.position), next)
            }
            change.consume()
            return@onPointerEvent
        }
        when (f.direction) {
            // Returns without consuming, so the list's own scrolling handles the event.
            ScrollDirection.VERTICAL -> return@onPointerEvent
            ScrollDirection.HORIZONTAL -> list.dispatchRawDelta(step)
            ScrollDirection.PAGED -> {
                val current = place(list)
                // Inside a page, scrolling stops at that page's edge. Only at the edge can
                // repeated notches, gated by turns and time, turn the page.
                if (!f.atEnd(current, notches > 0f)) {
                    turns.reset()
                    list.dispatchRawDelta(f.clampWithin(current, step))
                } else if (turns.pastEnd(notches, System.nanoTime())) {
                    f.turn(current.pageIndex, notches > 0f)?.let {
                        list.requestScrollToItem(it.pageIndex, it.offset)
                    }
                }
            }
        }
        change.consume()
    }

private fun addPagesToColumn(
    state: ReaderState,
    page: @Composable (Int) -> Unit,
    scope: LazyListScope,
) {
    scope.items(state.pageCount, key = { it }) { index -> page(index) }
}

private fun addFittedPagesToColumn(
    state: ReaderState,
    flow: PageFlow,
    density: Float,
    page: @Composable (Int) -> Unit,
    scope: LazyListScope,
) {
    scope.items(state.pageCount, key = { it }) { index ->
        val fits = flow.slot(index) <= flow.viewportMain
        val modifier =
            if (fits) Modifier.fillParentMaxHeight() else Modifier.height((flow.slot(index) / density).dp)
        Box(modifier, contentAlignment = Alignment.Center) { page(index) }
    }
}

private fun addPagesToRow(
    state: ReaderState,
    page: @Composable (Int) -> Unit,
    scope: LazyListScope,
) {
    scope.items(state.pageCount, key = { it }) { index ->
        // Page content is always laid out left to right, whatever the row direction
        CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
            page(index)
        }
    }
}
