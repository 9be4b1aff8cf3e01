package com.bradania.desktop.reader

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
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
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp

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
    // Shift is ignored while ctrl or meta is held, so ctrl+shift+wheel zooms.
    if (event.keyboardModifiers.isShiftPressed && f.crossScrolls && !zooming) {
        cross.dispatchRawDelta(step)
        change.consume()
        return@onPointerEvent
    }
    if (zooming) {
        /* Wheel up zooms in; one notch down undoes one notch up. */
        val factor = if (change.scrollDelta.y < 0f) 1.1f else 0.9090909f
        val next = clampZoom(zoom * factor)
        // A scroll with only an x delta would otherwise count as zoom out, so it does not zoom. At
        // a clamp limit, where next equals zoom, onZoom is not called either.
        if (next != zoom && change.scrollDelta.y != 0f) {
            // The anchor is taken from the layout and cross offset before the new zoom is applied.
            onZoom(zoomAnchor(list.layoutInfo, f, cross.value, change.position), next)
        }
        // The event is consumed even when the zoom did not change, so a held ctrl or meta never
        // also scrolls the list.
        change.consume()
        return@onPointerEvent
    }
    when (f.direction) {
        /* The vertical list scrolls on its own; the event is left to it. */
        ScrollDirection.VERTICAL -> return@onPointerEvent
        ScrollDirection.HORIZONTAL -> list.dispatchRawDelta(step)
        ScrollDirection.PAGED -> {
            val place = place(list)
            // Inside a page the scroll is clamped to that page's bounds. The turn counter is
            // reset, so a turn needs fresh scrolling once the end is reached.
            if (!f.atEnd(place, notches > 0f)) {
                turns.reset()
                list.dispatchRawDelta(f.clampWithin(place, step))
            } else if (turns.pastEnd(notches, System.nanoTime())) {
                /* Scrolling on past a page's end turns to the next one. */
                f.turn(place.pageIndex, notches > 0f)?.let {
                    list.requestScrollToItem(it.pageIndex, it.offset)
                }
            }
        }
    }
    // Horizontal and paged scrolls are consumed even when nothing moved at a page end, so the list
    // does not also scroll on the same event.
    change.consume()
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
