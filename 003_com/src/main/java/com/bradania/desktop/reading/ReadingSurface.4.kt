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
import com.bradania.mendeley.reading.ReadAloudSentence
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.jvm.internal.Ref

private fun sentenceBounds(
  sentence: ReadAloudSentence,
  items: List<ReadingItem>,
  geometry: ReadingColumnGeometry,
  container: LayoutCoordinates?,
): Pair<Float, Float>? {
  // Null whenever the container is unattached, the sentence has no spans, or either end block is
  // absent from items, so callers must tolerate no bounds.
  container ?: return null
  val first = sentence.spans.firstOrNull() ?: return null
  val last = sentence.spans.last()
  val firstIndex = items.indexOfFirst { it.id == first.blockId }.takeIf { it >= 0 } ?: return null
  val lastIndex = items.indexOfFirst { it.id == last.blockId }.takeIf { it >= 0 } ?: return null
  val top = geometry.offsetTop(container, firstIndex, first.start) ?: return null
  // A span's end is exclusive, so the last character sits at end - 1; coercing to start keeps an
  // empty span measuring its own start instead of the character before it.
  val bottom =
    geometry.offsetBottom(container, lastIndex, (last.end - 1).coerceAtLeast(last.start))
      ?: return null
  return top to bottom
}

/**
 * Moves [hit] into view with room around it. Scrolls only when the match would
 * otherwise sit at the very edge of the window; when the match line cannot be
 * measured, it settles for bringing the whole item into view.
 */
internal suspend fun revealHit(
  hit: ReadingSearchHit,
  listState: LazyListState,
  geometry: ReadingColumnGeometry,
  container: () -> LayoutCoordinates?,
) {
  // A hit outside the visible items has no measured line, so jump to its item first and wait a
  // frame before reading offsets.
  if (listState.layoutInfo.visibleItemsInfo.none { it.index == hit.itemIndex }) {
    listState.scrollToItem(hit.itemIndex)
    // Measurement is finished once this lands.
    withFrameNanos { }
  }
  val viewport = listState.layoutInfo.viewportSize.height
  val top =
    if (hit.inCaption) null
    else container()?.let { geometry.offsetTop(it, hit.itemIndex, hit.start) }
  if (top != null) {
    when {
      // Too close to the top or bottom edge: bring it down to a third of the viewport.
      top < 48f || top > viewport - 72f ->
        listState.scrollBy(top - viewport / 3f)
    }
  } else {
    val item = listState.layoutInfo.visibleItemsInfo.firstOrNull { it.index == hit.itemIndex }
    // Caption hits and unmeasurable lines fall back to scrolling only when the item is clipped at
    // either edge or not laid out.
    if (item == null || item.offset < 0 || item.offset + item.size > viewport) {
      listState.scrollToItem(hit.itemIndex)
    }
  }
}

/**
 * Awaits the next pointer going down that nothing has consumed yet, skipping
 * events that carry no such press.
 */
internal suspend fun AwaitPointerEventScope.awaitUnconsumedButtonDown(): PointerInputChange {
  while (true) {
    awaitPointerEvent()
      .changes
      .firstOrNull { it.changedToDown() }
      ?.let { return it }
  }
}

// ── The reading column ───────────────────────────────────────────────────────────

private fun readyColumnBeforeChildrenAsks(
  chord: Chord,
  asked: Ref.ObjectRef<KeyAction>,
  action: KeyAction,
) =
  KeyBindings.matches(action, chord).also {
    if (it) {
      // Records the action only on a match, so asked keeps its previous value otherwise.
      asked.element = action
    }
  }

private fun readyColumnFindFocused(findFocused: MutableState<Boolean>) = findFocused.value

private fun setReadyColumnFindFocused(findFocused: MutableState<Boolean>, value: Boolean) {
  findFocused.value = value
}

private fun readyColumnScrollColumn(
  listState: LazyListState,
  keyScope: CoroutineScope,
  share: Float,
): Boolean {
  val viewport = listState.layoutInfo.viewportSize.height
  // The scroll runs in keyScope so the key handler returns at once; true reports the key as
  // handled before the animation finishes.
  keyScope.launch { listState.animateScrollBy(share * viewport) }
  return true
}

private fun readyColumnResumed(resumed: MutableState<Boolean>) = resumed.value

private fun setReadyColumnResumed(resumed: MutableState<Boolean>, value: Boolean) {
  resumed.value = value
}
