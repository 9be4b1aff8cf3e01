package com.bradania.desktop.reading

import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.changedToDown
import androidx.compose.ui.layout.LayoutCoordinates
import com.bradania.mendeley.reading.ReadAloudSentence
import com.bradania.mendeley.reading.ReadingItem

/**
 * Pixel bounds of a sentence relative to [container] — top of its first span to
 * bottom of its last — or null when any part of it can't be located or measured.
 */
private fun sentenceBounds(
    sentence: ReadAloudSentence,
    items: List<ReadingItem>,
    geometry: ReadingColumnGeometry,
    container: LayoutCoordinates?,
): Pair<Float, Float>? {
    if (container == null) return null
    val first = sentence.spans.firstOrNull() ?: return null
    // Safe without a check: the line above returned when spans is empty.
    val last = sentence.spans.last()
    val firstItem = items.indexOfFirst { it.id == first.blockId }
    if (firstItem < 0) return null
    val lastItem = items.indexOfFirst { it.id == last.blockId }
    if (lastItem < 0) return null
    val top = geometry.offsetTop(container, firstItem, first.start) ?: return null
    // Span end is exclusive, so the bottom is measured at the last character, end - 1; an empty
    // span (end == start) falls back to its start. A span of 10 until 15 is measured at offset 14.
    val bottom =
        geometry.offsetBottom(container, lastItem, (last.end - 1).coerceAtLeast(last.start))
            ?: return null
    return top to bottom
}

/**
 * Bring a found-in-document hit into view: scroll to its item when it isn't
 * visible and wait a frame, then, if the hit sits near an edge, fine-scroll so
 * it lands about a third down the viewport. Caption and float-text hits are not
 * measured; only their item is revealed.
 */
private suspend fun revealHit(
    hit: ReadingSearchHit,
    listState: LazyListState,
    geometry: ReadingColumnGeometry,
    container: () -> LayoutCoordinates?,
) {
    if (listState.layoutInfo.visibleItemsInfo.none { it.index == hit.itemIndex }) {
        listState.scrollToItem(hit.itemIndex)
        // Waits one frame so layoutInfo and the measured geometry reflect the new scroll position
        // before the hit is located.
        withFrameNanos { }
    }
    val viewport = listState.layoutInfo.viewportSize.height.toFloat()
    // Caption and float-text hits have no text offset to measure.
    val measurable = !hit.inCaption && !hit.inFloatText
    val y = if (measurable) container()?.let { geometry.offsetTop(it, hit.itemIndex, hit.start) } else null
    // A hit inside the band from 48 px below the top to 72 px above the bottom is left alone, so
    // nearby hits don't make the view jump.
    if (y != null && (y < 48f || y > viewport - 72f)) {
        // Puts the hit at one third of the viewport. With a 900 px viewport and y = 20, this
        // scrolls by -280 and the hit lands at 300.
        listState.scrollBy(y - viewport / 3f)
    } else if (y == null) {
        // Unmeasurable: scroll to the item only when it isn't visible or
        // overhangs the viewport.
        val info = listState.layoutInfo.visibleItemsInfo.firstOrNull { it.index == hit.itemIndex }
        // A negative offset means the item's top is cut off above the viewport.
        if (info == null || info.offset < 0 || info.offset + info.size > viewport) {
            listState.scrollToItem(hit.itemIndex)
        }
    }
}

/** Suspend until a pointer event carries a change that went down without being
 *  consumed, and return that change. */
private suspend fun AwaitPointerEventScope.awaitUnconsumedButtonDown(): PointerInputChange {
    while (true) {
        val event = awaitPointerEvent()
        val press = event.changes.firstOrNull { it.changedToDown() }
        if (press != null) return press
    }
}
