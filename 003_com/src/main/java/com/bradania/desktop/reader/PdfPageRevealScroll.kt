package com.bradania.desktop.reader

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.withFrameNanos

/**
 * Applies one scroll request: after a frame, resolves the target with the
 * page flow, scrolls the list to it and, when the target has a cross-axis
 * offset, scrolls the cross axis a frame later. The request is consumed in
 * every case; with keepIfVisible nothing scrolls when the target already shows.
 */
internal suspend fun scrollForRequest(
    request: ReaderState.ScrollRequest?,
    flow: PageFlow,
    list: LazyListState,
    state: ReaderState,
    cross: ScrollState,
) {
    // A null request means there is nothing to do and nothing to consume.
    val req = request ?: return
    withFrameNanos { }
    // The x position is passed only together with a y position; an x alone is dropped.
    val place = flow.reveal(
        req.pageIndex,
        if (req.pageY != null) req.pageX else null,
        req.pageY,
    )
    if (req.keepIfVisible && list.shows(place)) {
        state.consumeScrollRequest(req)
        return
    }
    // The list scroll happens even when the target has no cross-axis offset.
    list.scrollToItem(place.pageIndex, place.offset)
    val crossTarget = place.cross ?: run {
        state.consumeScrollRequest(req)
        return
    }
    // Let the list scroll take effect before scrolling the cross axis.
    withFrameNanos { }
    // Clamp to the cross axis' scrollable range.
    cross.scrollTo(crossTarget.coerceIn(0, cross.maxValue))
    state.consumeScrollRequest(req)
}
