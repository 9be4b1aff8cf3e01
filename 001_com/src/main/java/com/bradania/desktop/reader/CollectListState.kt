/*
 * Watches a lazy list's scroll position and keeps the page flow's current page and load window in
 * step with it.
 */
package com.bradania.desktop.reader

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.snapshotFlow

private suspend fun collectListState(list: LazyListState, flow: PageFlow) {
    snapshotFlow {
        Triple(
            list.firstVisibleItemIndex,
            list.firstVisibleItemScrollOffset,
            list.isScrollInProgress,
        )
    }.collect { (index, offset, scrolling) ->
        if (scrolling) flow.isProgrammaticScroll = false
        flow.recomputeCurrentPage()
        // Runs after the page is recomputed, so the load window is checked against the updated
        // current page.
        flow.ensureLoadWindowCovers(flow.currentPage1.value)
    }
}
