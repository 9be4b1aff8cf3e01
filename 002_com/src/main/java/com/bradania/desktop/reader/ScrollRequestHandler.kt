/*
 * Carries out a reader scroll request: a frame later, the page flow turns it into a reveal target,
 * the list scrolls to its item and offset, and any cross-axis position is applied after another
 * frame. Each non-null request is consumed once handled.
 */
package com.bradania.desktop.reader

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.withFrameNanos

internal suspend fun scrollForRequest(
    request: ReaderState.ScrollRequest?,
    flow: PageFlow,
    list: LazyListState,
    state: ReaderState,
    cross: ScrollState,
) {
    val requested: ReaderState.ScrollRequest = request ?: return
    // Let a frame pass before scrolling.
    withFrameNanos {}
    val target: PageFlow.Reveal = if (requested.asCurrent) {
        flow.revealAsCurrent(requested.pageIndex)
    } else {
        // pageX is passed only when pageY is set; otherwise both are null.
        flow.reveal(requested.pageIndex, requested.pageX.takeIf { requested.pageY != null }, requested.pageY)
    }
    if (requested.keepIfVisible && list.shows(target)) {
        state.consumeScrollRequest(requested)
        return
    }
    list.scrollToItem(target.pageIndex, target.offset)
    val crossPx: Int = target.cross ?: run {
        state.consumeScrollRequest(requested)
        return
    }
    withFrameNanos {}
    // Clamped so a target beyond the scrollable extent stops at the edge.
    cross.scrollTo(crossPx.coerceIn(0, cross.maxValue))
    state.consumeScrollRequest(requested)
}

/** The target that lands [pageIndex] at the leading edge, where it is the page being read. */
private fun PageFlow.revealAsCurrent(pageIndex: Int): PageFlow.Reveal = reveal(pageIndex, null, null)
