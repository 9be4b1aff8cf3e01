package com.bradania.desktop.reader

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.withFrameNanos

// Keeps the reading position steady across a zoom change: takes and clears
// the pending anchor, scrolls to its page, waits a frame for the new layout
// and then moves both axes so the anchored page point sits under the
// pointer again. The main-axis correction is skipped when the anchor page
// is not among the visible items.
internal suspend fun restoreZoomAnchor(list: LazyListState, flow: PageFlow, cross: ScrollState, anchorDelegate: MutableState<ZoomAnchor?>) {
    val a = anchorDelegate.value ?: return
    // Cleared before any suspension so a relaunch does not apply the same anchor twice.
    anchorDelegate.value = null
    list.scrollToItem(a.pageIndex, 0)
    withFrameNanos {}
    val info = list.layoutInfo
    val nudge = info.visibleItemsInfo
        .firstOrNull { it.index == a.pageIndex }
        ?.let { reveal ->
            val actualStart = reveal.offset - info.viewportStartOffset + flow.pageInset(a.pageIndex)
            // Where the page should start: pointer position minus the anchored fraction of the
            // page; e.g. pointer at 400, fraction 0.25, page 800 gives 200.
            val desiredStart = flow.mainOf(a.pointer) - a.fractionMain * flow.pageMain(a.pageIndex)
            // Positive means the page sits too far down, so scrolling forward by this amount moves
            // it up into place.
            actualStart - desiredStart
        }
    // The nudge is clamped to the list's scroll range before scrolling.
    if (nudge != null) list.scrollBy(flow.clampWithin(list.place(), nudge))
    // Cross offset that puts the anchored fraction of the page under the pointer; e.g. start 50,
    // fraction 0.5, page 600, pointer 300 gives 50.
    val wanted = flow.crossStart(a.pageIndex) + a.fractionCross * flow.pageCross(a.pageIndex) - flow.crossOf(a.pointer)
    cross.scrollTo(wanted.toInt().coerceIn(0, cross.maxValue))
}
