package com.bradania.desktop.reader

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Matrix
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.bradania.mendeley.annotations.StoredHighlight
import kotlin.math.abs

/**
 * Whether the revealed spot of [reveal]'s page lies inside the viewport, clear of an 8 % margin
 * at either end. False while the page is not laid out or the viewport is empty.
 */
private fun LazyListState.shows(reveal: PageFlow.Reveal): Boolean {
    val viewport = with(layoutInfo) { viewportEndOffset - viewportStartOffset }
    // Also avoids a zero-sized margin band before the first layout.
    if (viewport <= 0) return false
    val item = layoutInfo.visibleItemsInfo.find { it.index == reveal.pageIndex } ?: return false
    // Position of the revealed spot measured from the viewport's start edge, in pixels.
    val signedOffset = item.offset + reveal.offset - layoutInfo.viewportStartOffset
    // Inside the central zone, away from both edges.
    val topMargin = (viewport * 0.08f).toInt();
    // With a 1000 px viewport the margin is 80, so the spot must fall within 80..920.
    val bottomMargin = viewport - topMargin
    return signedOffset in topMargin..bottomMargin
}

/**
 * A small shadowed card for a sticky-note highlight's comment, capped in width.
 */
@Composable
private fun NoteTooltip(note: StoredHighlight) {
    Surface(
        modifier = Modifier.widthIn(max = 320.dp),
        shape = MaterialTheme.shapes.small,
        tonalElevation = 3.dp,
        shadowElevation = 6.dp
    ) {
        Column(Modifier.padding(horizontal = 10.dp, vertical = 8.dp)) {
            Text(
                text = note.comment.orEmpty(),
                style = MaterialTheme.typography.bodySmall,
                maxLines = 40,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}

/** Publishes the page list's flow to [state] while the list is composed. */
private fun DisposableEffectScope.publishFlow(state: ReaderState, flow: PageFlow): DisposableEffectResult {
    state.pageFlow = flow
    return onDispose {
        // Clears only if the flow is still this one, so a newer flow published before this dispose
        // runs is not wiped out.
        if (state.pageFlow == flow) state.pageFlow = null
    }
}

/** Clears the published flow when the list leaves composition. */
private fun DisposableEffectScope.releaseFlow(state: ReaderState): DisposableEffectResult =
    onDispose {
        // Clears whatever flow is published, unlike the check in publishFlow.
        state.pageFlow = null
    }

/** Sets the zoom anchor first, so the new zoom is laid out around [around]. */
private fun zoomTo(state: ReaderState, anchor: MutableState<ZoomAnchor?>, around: ZoomAnchor, next: Float) {
    anchor.value = around
    state.zoom = next
}

/**
 * Pans both axes by [travel]: the main axis stays clamped within the flow, the cross axis scrolls
 * freely.
 */
private fun pan(list: LazyListState, cross: ScrollState, flowNow: State<PageFlow>, travel: Offset) {
    // Read once so both axes use the same flow.
    val f = flowNow.value
    // The main axis moves opposite to the pointer travel, and the clamp stops it at the flow's
    // ends.
    list.dispatchRawDelta(f.clampWithin(list.place(), -f.mainTravel(travel)))
    cross.dispatchRawDelta(-f.crossTravel(travel))
}

/** Pan handler shared by the scroll and drag input paths. */
private fun panHandler(list: LazyListState, cross: ScrollState, flowNow: State<PageFlow>): (Offset) -> Unit =
    { travel -> pan(list, cross, flowNow, travel) }

/**
 * Zooms by [factor] around the page-local point [local] of page [pageIndex]. Nothing happens at the
 * zoom limit or when no anchor can be found on the page.
 */
private fun zoomAround(
    zoom: Float,
    list: LazyListState,
    flow: PageFlow,
    cross: ScrollState,
    state: ReaderState,
    anchor: MutableState<ZoomAnchor?>,
    pageIndex: Int,
    local: Offset,
    factor: Float
) {
    val next = clampZoom(zoom * factor)
    // At a zoom limit the clamped value equals the current one, so no anchor is set without a zoom
    // change.
    if (next != zoom) {
        zoomAnchorOnPage(list.layoutInfo, flow, cross.value, pageIndex, local)?.let {
            zoomTo(state, anchor, it, next)
        }
    }
}

/** Keeps the sticky drag informed of the viewport's coordinates. */
private fun stickyViewportTracker(stickyDrag: StickyDrag): (LayoutCoordinates) -> Unit =
    { stickyDrag.viewport = it }

@Composable
private fun PageItem(
    state: ReaderState,
    zoom: Float,
    pxPerPoint: Float,
    darkPages: Boolean,
    pace: ScrollPace,
    stickyDrag: StickyDrag,
    touchNavigation: PageTouchNavigation,
    index: Int
) {
    PdfPage(state, index, zoom, pxPerPoint, darkPages, pace, stickyDrag, touchNavigation)
}

/**
 * The id of the topmost sticky note whose marker (the top-left corner of one of its page rects,
 * mapped through [matrix]) lies within [markerPx] of [position] on both axes; null without a
 * matrix or a hit.
 */
private fun markerAt(
    matrix: MutableState<Matrix?>,
    currentStickies: State<List<StoredHighlight>>,
    markerPx: Float,
    position: Offset
): String? {
    val m = matrix.value ?: return null
    // The last match in the list is returned, which is taken as the topmost note.
    return currentStickies.value.lastOrNull { h ->
        h.pageRects.any { r ->
            val c = m.map(Offset(r.left, r.top))
            // A square hit box: with markerPx 12, a press counts within 12 px of the corner on
            // each axis.
            abs(position.x - c.x) <= markerPx && abs(position.y - c.y) <= markerPx
        }
    }?.id
}
