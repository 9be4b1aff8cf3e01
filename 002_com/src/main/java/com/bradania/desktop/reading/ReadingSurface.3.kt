package com.bradania.desktop.reading

import androidx.compose.foundation.gestures.animateScrollBy
import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.changedToDown
import androidx.compose.ui.layout.LayoutCoordinates
import com.bradania.desktop.keys.Chord
import com.bradania.desktop.keys.KeyAction
import com.bradania.desktop.keys.KeyBindings
import com.bradania.zotero.reading.ReadAloudSentence
import com.bradania.zotero.reading.ReadingItem
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Find the text-column Y band of the sentence being read.
 * Null whenever any of it is not laid out yet.
 */
private fun sentenceBounds(
    sentence: ReadAloudSentence,
    items: List<ReadingItem>,
    geometry: ReadingColumnGeometry,
    container: LayoutCoordinates?,
): Pair<Float, Float>? {
    container ?: return null
    val first = sentence.spans.firstOrNull() ?: return null
    val last = sentence.spans.last()
    val firstItem = items.indexOfFirst { it.id == first.blockId }
    if (firstItem < 0) return null
    val lastItem = items.indexOfFirst { it.id == last.blockId }
    if (lastItem < 0) return null
    val top = geometry.offsetTop(container, firstItem, first.start) ?: return null
    // The end offset is exclusive, so the last character is end - 1. An empty span falls back to
    // its start: start 10, end 15 gives 14, and start 10, end 10 gives 10.
    val bottom = geometry.offsetBottom(container, lastItem, (last.end - 1).coerceAtLeast(last.start))
        ?: return null
    return top to bottom
}

/** Scroll the column so a search hit comes into view. */
internal suspend fun revealHit(
    hit: ReadingSearchHit,
    listState: LazyListState,
    geometry: ReadingColumnGeometry,
    container: () -> LayoutCoordinates?,
) {
    if (listState.layoutInfo.visibleItemsInfo.none { it.index == hit.itemIndex }) {
        listState.scrollToItem(hit.itemIndex)
        // Wait one frame so layoutInfo reflects the jump before the hit is measured.
        withFrameNanos { }
    }
    val viewport = listState.layoutInfo.viewportSize.height.toFloat()
    val y = if (hit.inCaption || hit.inFloatText) {
        // Caption and float text hits reveal the item whole.
        null
    } else {
        container()?.let { geometry.offsetTop(it, hit.itemIndex, hit.start) }
    }
    if (y != null) {
        // Scroll only when the hit sits too near the top or bottom edge.
        if (y < 48f || y > viewport - 72f) {
            // Put the hit one third down the viewport. With a viewport of 900, y = 20 scrolls by
            // 20 - 300 = -280.
            listState.scrollBy(y - viewport / 3f)
        }
        return
    }
    val visible = listState.layoutInfo.visibleItemsInfo.firstOrNull { it.index == hit.itemIndex }
    // Only an item lying wholly inside the viewport counts as fitting. A partly clipped item is
    // jumped to its top.
    val fits = visible != null && visible.offset >= 0 &&
        visible.offset + visible.size <= viewport
    if (!fits) listState.scrollToItem(hit.itemIndex)
}

/** The next button-down that no inner element has consumed. */
internal suspend fun AwaitPointerEventScope.awaitUnconsumedButtonDown(): PointerInputChange {
    while (true) {
        // changedToDown is false for consumed changes, so presses taken by inner elements are
        // skipped and the loop keeps waiting.
        val down = awaitPointerEvent().changes.firstOrNull { it.changedToDown() }
        if (down != null) return down
    }
}

private fun readyColumnBeforeChildrenAsks(
    chord: Chord,
    asked: Ref.ObjectRef<KeyAction?>,
    action: KeyAction,
): Boolean {
    val hit = KeyBindings.matches(action, chord)
    // The matched action is recorded only on a match, so an earlier value survives a miss.
    if (hit) asked.element = action
    return hit
}

private fun readyColumnFindFocused(findFocused: MutableState<Boolean>): Boolean {
    return findFocused.value
}

private fun readyColumnSetFindFocused(findFocused: MutableState<Boolean>, value: Boolean) {
    findFocused.value = value
}

private fun readyColumnScrollColumn(
    listState: LazyListState,
    keyScope: CoroutineScope,
    share: Float,
): Boolean {
    // share is a fraction of the viewport height. For example, 0.5 of 800 is 400 px, and a
    // negative share scrolls up.
    val distance = listState.layoutInfo.viewportSize.height.toFloat() * share
    // The animation runs in keyScope, so this returns at once and always reports the key as
    // handled.
    keyScope.launch { listState.animateScrollBy(distance) }
    return true
}

private fun readyColumnResumed(resumed: MutableState<Boolean>): Boolean {
    return resumed.value
}
