package com.bradania.desktop.reader

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerType

/**
 * In paged mode a touch swipe turns pages: the finger drags the list as far as
 * the current page allows, and the drag left over at the pages' edge decides on
 * release whether the list moves to another page.
 */
internal suspend fun AwaitPointerEventScope.awaitPagedTouch(
    flow: () -> PageFlow,
    state: ReaderState,
    list: LazyListState,
) {
    // Down events already consumed by other handlers are still taken, so the swipe is seen even
    // when a child claimed the press.
    val down = awaitFirstDown(requireUnconsumed = false)
    if (down.type != PointerType.Touch) return
    val current0 = flow()
    if (!current0.paged || state.tool != ReaderState.Tool.SELECT) return

    var last = down.position
    var overTurned = 0f
    while (true) {
        // The gesture ends when the first finger lifts or leaves the event; other pointers are
        // ignored.
        val change = awaitPointerEvent().changes.find { it.id == down.id } ?: break
        if (!change.pressed) break
        val current = flow()
        val drag = change.position - last
        last = change.position
        val wanted = -current.mainTravel(drag)
        // Only the part of the drag the current page can absorb is applied; the rest counts toward
        // a page turn.
        val spent = current.clampWithin(list.place(), wanted)
        list.dispatchRawDelta(spent)
        // Overturn accumulates only while the list is pinned at the edge, so any real scroll
        // resets it to zero.
        overTurned = if (spent == 0f) overTurned + wanted else 0f
    }
    flow().swipeTurn(list.firstVisibleItemIndex, overTurned)
        ?.let { list.requestScrollToItem(it.pageIndex, it.offset) }
}
