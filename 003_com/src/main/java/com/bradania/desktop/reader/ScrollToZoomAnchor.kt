/*
 * Applies a pending zoom anchor once: jumps to its page, then scrolls both axes so the anchored
 * point sits under the pointer.
 */
package com.bradania.desktop.reader

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.withFrameNanos

internal suspend fun scrollToZoomAnchor(list: LazyListState, pageFlow: PageFlow, cross: ScrollState, anchorState: MutableState<ZoomAnchor?>) {
    val anchor = anchorState.value ?: return
    // Cleared before suspending, so the same anchor is applied only once.
    anchorState.value = null
    list.scrollToItem(anchor.pageIndex)
    // Wait a frame so the layout info reflects the jump.
    withFrameNanos {}
    val info = list.layoutInfo
    val item = info.visibleItemsInfo.firstOrNull { it.index == anchor.pageIndex }
    if (item != null) {
        val start = item.offset - info.viewportStartOffset + pageFlow.pageInset(anchor.pageIndex)
        val desired = pageFlow.mainOf(anchor.pointer) - anchor.fractionMain * pageFlow.pageMain(anchor.pageIndex)
        // Scrolling by start minus desired moves the page start to desired; start 300 and desired
        // 120 scroll by 180.
        list.scrollBy(pageFlow.clampWithin(list.place(), start - desired))
    }
    // Places the anchored cross fraction under the pointer, kept within the scroll range.
    cross.scrollTo(
        (pageFlow.crossStart(anchor.pageIndex) + anchor.fractionCross * pageFlow.pageCross(anchor.pageIndex) - pageFlow.crossOf(anchor.pointer))
            .toInt()
            .coerceIn(0, cross.maxValue),
    )
}
