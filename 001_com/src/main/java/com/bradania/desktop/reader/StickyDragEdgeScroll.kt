package com.bradania.desktop.reader

import androidx.compose.foundation.lazy.LazyListState

/** Lets a sticky drag scroll the page list when it reaches the viewport edges. */
private class StickyDragEdgeScroll(
    private val stickyDrag: StickyDrag,
    private val list: LazyListState,
) {
    /**
     * Suspends while the sticky drag scrolls the list at the viewport edges.
     */
    suspend fun run() = stickyDrag.scrollAtEdges(list)
}
