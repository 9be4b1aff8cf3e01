package com.bradania.desktop.reader

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Matrix
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.unit.dp
import com.bradania.zotero.annotations.StoredHighlight
import com.bradania.zotero.reader.AreaHandle
import com.bradania.zotero.ui.PageColor
import java.awt.Cursor
import kotlin.math.abs

/**
 * The pointer cursor for an area handle: a diagonal resize on the corners, the move cursor
 * otherwise.
 */
private fun handleCursor(handle: AreaHandle?): PointerIcon = PointerIcon(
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
private fun NoteTooltip(note: StoredHighlight) {
    Surface(
        modifier = Modifier.widthIn(max = 320.dp),
        shape = MaterialTheme.shapes.small,
        tonalElevation = 3.dp,
        shadowElevation = 6.dp,
    ) {
        noteTooltipContent(note)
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

/** The observed page flow. */
private fun State<PageFlow>.currentFlow(): PageFlow = value

/** The observed arranged scroll direction. */
private fun MutableState<ScrollDirection?>.currentDirection(): ScrollDirection? = value

private fun MutableState<ScrollDirection?>.setDirection(next: ScrollDirection?) {
    value = next
}

/** The observed pending zoom anchor. */
private fun MutableState<ZoomAnchor?>.currentAnchor(): ZoomAnchor? = value

private fun MutableState<ZoomAnchor?>.setAnchor(next: ZoomAnchor?) {
    value = next
}

/**
 * Records [anchor] (a point on its page) as the place to keep fixed, then sets the zoom to [next].
 */
private fun MutableState<ZoomAnchor?>.zoomTo(state: ReaderState, anchor: ZoomAnchor, next: Float) {
    // The anchor is recorded before the zoom changes, so it is already in place when the new zoom
    // is observed.
    setAnchor(anchor)
    state.zoom = next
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

/** The observed page matrix's values, null when there is none. */
private fun MutableState<Matrix?>.currentValues(): FloatArray? = value?.values

private fun MutableState<Matrix?>.setValues(values: FloatArray?) {
    value = values?.let(::Matrix)
}

/** The observed time and place of the last click. */
private fun MutableState<Pair<Long, Offset>?>.currentClick(): Pair<Long, Offset>? = value

private fun MutableState<Pair<Long, Offset>?>.setClick(next: Pair<Long, Offset>?) {
    value = next
}

/** Whether the pointer sits on a sticky-note mention. */
private fun MutableState<Boolean>.over(): Boolean = value

private fun MutableState<Boolean>.setOver(overMention: Boolean) {
    value = overMention
}

/** The observed hovered sticky note (its id and pointer place). */
private fun MutableState<Pair<String, Offset>?>.hovered(): Pair<String, Offset>? = value

private fun MutableState<Pair<String, Offset>?>.setHovered(next: Pair<String, Offset>?) {
    value = next
}

/** The observed sweep between two pointer places. */
private fun MutableState<Pair<Offset, Offset>?>.currentSweep(): Pair<Offset, Offset>? = value

private fun MutableState<Pair<Offset, Offset>?>.setDrag(next: Pair<Offset, Offset>?) {
    value = next
}

/** The observed current area highlight, null when none. */
private fun State<StoredHighlight?>.currentArea(): StoredHighlight? = value

/** The observed current free-text highlight, null when none. */
private fun State<StoredHighlight?>.currentFreeText(): StoredHighlight? = value

/** The observed handle the pointer hovers, for the resize cursors. */
private fun MutableState<AreaHandle?>.onHandle(): AreaHandle? = value

private fun MutableState<AreaHandle?>.setOnHandle(handle: AreaHandle?) {
    value = handle
}

/** The observed stickies, for marker hit testing. */
private fun State<List<StoredHighlight>>.currentStickies(): List<StoredHighlight> = value

/**
 * The id of the last sticky note with a marker within [markerPx] of [tap], or null.
 */
private fun MutableState<Matrix?>.markerAt(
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
