package com.bradania.desktop.reader

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.withFrameNanos
import kotlinx.coroutines.flow.FlowCollector

private class PageFlowCollector(
    private val flow: PageFlow,
    private val list: LazyListState,
) : FlowCollector<Triple<Int, Int, Boolean>> {
    override suspend fun emit(value: Triple<Int, Int, Boolean>) {
        val (index, offset, moving) = value
        // Clamped so maxOffset gets a valid page even if the list reports an index out of range.
        val safe = index.coerceIn(0, flow.pageCount - 1)
        val max = flow.maxOffset(safe).toInt()
        // Once the list has stopped past the page's largest offset, pull it back to that
        // offset after the next frame.
        if (!moving && offset > max) {
            // Waits a frame so the correction follows the layout that produced this offset.
            withFrameNanos {}
            // Uses the raw index, not the clamped one, to scroll the item the list actually
            // reported.
            list.scrollToItem(index, max)
        }
    }
}
