package com.bradania.desktop.reader

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableState

/**
 * When the page arrangement changes, resets the cross-axis scroll to the start and, unless a scroll
 * request is already pending, scrolls back to the current page.
 */
internal suspend fun arrangeAndScroll(
    arrange: ScrollDirection,
    cross: ScrollState,
    state: ReaderState,
    lastArrange: MutableState<ScrollDirection>,
) {
    val previous: ScrollDirection = lastArrange.value
    if (previous == arrange) return
    // Record the new arrangement before scrolling, so a repeat call with the same value returns
    // early.
    lastArrange.value = arrange
    cross.scrollTo(0)
    // A pending request will position the list itself; scrolling here would fight it.
    if (state.scrollRequest == null) state.scrollTo(state.currentPage)
}
