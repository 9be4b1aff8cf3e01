package com.bradania.desktop.reader

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableState

/**
 * Applies a changed scroll direction: resets the cross-axis scroll and, unless a scroll
 * request is already pending, scrolls back to [ReaderState.currentPage].
 */
internal suspend fun arrangeScroll(
    direction: ScrollDirection,
    cross: ScrollState,
    state: ReaderState,
    arrangedState: MutableState<ScrollDirection>,
) {
    // Same direction means already arranged, so a recomposition does not jump back.
    if (arrangedState.value == direction) return
    arrangedState.value = direction
    // The old cross offset has no meaning along the new axis.
    cross.scrollTo(0)
    // A pending request wins, so its target is not overwritten by the current page.
    if (state.scrollRequest == null) state.scrollTo(state.currentPage)
}
