package com.bradania.desktop.reader

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.withFrameNanos

// Carries out a pending scroll request after one frame: reveals the target
// page (and cross position, if any) and then consumes the request.
// keepIfVisible skips the scroll when the target is already in view.
internal suspend fun applyScrollRequest(
    request: ReaderState.ScrollRequest?,
    flow: PageFlow,
    list: LazyListState,
    state: ReaderState,
    cross: ScrollState,
) {
    val r = request ?: return
    // One frame lets pending layout settle so the reveal is computed against current sizes.
    withFrameNanos {}
    val reveal = when {
        r.asCurrent -> flow.revealAsCurrent(r.pageIndex)
        r.pageY != null -> flow.reveal(r.pageIndex, r.pageX.takeIf { r.pageY != null }, r.pageY)
        else -> flow.reveal(r.pageIndex, null, null)
    }
    // A visible target still consumes the request, so it is not retried on the next pass.
    if (r.keepIfVisible && shows(list, reveal)) {
        state.consumeScrollRequest(r)
        return
    }
    list.scrollToItem(reveal.pageIndex, reveal.offset)
    if (reveal.cross != null) {
        // Another frame lets the list scroll change the layout before the cross scroll, whose
        // range may depend on it.
        withFrameNanos {}
        // Clamped to 0..maxValue so a target past the content edge scrolls to the edge.
        cross.scrollTo(reveal.cross!!.coerceIn(0, cross.maxValue))
    }
    state.consumeScrollRequest(r)
}
