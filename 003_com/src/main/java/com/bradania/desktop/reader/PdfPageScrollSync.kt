package com.bradania.desktop.reader

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.withFrameNanos

/**
 * Once scrolling has stopped and the first visible item is scrolled past its
 * page's maximum offset, waits a frame and scrolls back to that maximum.
 * The page index is clamped to the flow's pages only to look up the offset.
 */
internal suspend fun syncPageScroll(list: LazyListState, flow: PageFlow) {
    // Re-runs whenever the first visible index, its offset or the scrolling flag changes, so a
    // correction is itself observed and then left alone once the offset is within range.
    snapshotFlow { Triple(list.firstVisibleItemIndex, list.firstVisibleItemScrollOffset, list.isScrollInProgress) }
        .collect { (i, o, active) ->
            val index = i.coerceIn(0, flow.pageCount - 1)
            val end = flow.maxOffset(index).toInt()
            if (!active && o > end) {
                // Waits one frame before correcting.
                withFrameNanos { }
                list.scrollToItem(i, end)
            }
        }
}
