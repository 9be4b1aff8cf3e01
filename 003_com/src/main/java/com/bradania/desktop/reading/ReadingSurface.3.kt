package com.bradania.desktop.reading

import androidx.compose.foundation.gestures.animateScrollBy
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.LayoutCoordinates
import com.bradania.mendeley.reading.ReadAloudSentence
import kotlinx.coroutines.coroutineScope

private fun Modifier.readingToolInput(
    model: ReadingSurfaceModel,
    geometry: ReadingColumnGeometry,
    container: () -> LayoutCoordinates?,
): Modifier =
    this.pointerInput(model, geometry) {
        awaitEachGesture {
            readingToolGesture(model, container, geometry)
        }
    }

private fun Modifier.columnSelection(
    model: ReadingSurfaceModel,
    geometry: ReadingColumnGeometry,
    listState: LazyListState,
    focus: FocusRequester,
    container: () -> LayoutCoordinates?,
): Modifier =
    this.pointerInput(model, geometry) {
        val drag = AutoScroll()
        // These click counters outlive single gestures but reset when the model or geometry key
        // changes and pointerInput restarts.
        var lastDownTime = 0L
        var lastDownPosition = Offset.Zero
        var clicks = 0
        coroutineScope {
            columnSelectionGesture(drag, listState, container, geometry, { clicks }, { clicks = it }, { lastDownTime }, { lastDownTime = it }, { lastDownPosition }, { lastDownPosition = it }, model, focus)
        }
    }

@Composable
private fun FollowReadAloud(
    model: ReadingSurfaceModel,
    listState: LazyListState,
    geometry: ReadingColumnGeometry,
) {
    val readAloud = model.readAloud
    // This starts at the count present at first composition, so a reveal requested earlier is not
    // treated as new.
    val seenReveals = remember { mutableIntStateOf(readAloud.revealRequests) }
    val previous = remember { mutableStateOf<ReadAloudSentence?>(null) }
    val sentence = readAloud.current
    LaunchedEffect(sentence?.index, readAloud.revealRequests) {
        // Record the sentence before any early return, so the next run compares against the
        // sentence that was current here even when this run does not scroll.
        val before = previous.value
        previous.value = sentence
        val current = sentence ?: return@LaunchedEffect
        val revealChanged = readAloud.revealRequests != seenReveals.intValue
        seenReveals.intValue = readAloud.revealRequests
        // While the list is scrolling, only a fresh reveal request may move the view; the
        // playback cursor waits until the scroll settles.
        if (!revealChanged && listState.isScrollInProgress) return@LaunchedEffect
        val items = model.items
        val viewport = listState.layoutInfo.viewportSize.height.toFloat()
        // The bounds run top to bottom in viewport pixels, or are null when unmeasured. A bottom
        // within 24 px of the viewport edge counts as not fully visible.
        val bounds = sentenceBounds(current, items, geometry, model.container)
        // A sentence that is already fully visible needs no scrolling.
        if (bounds != null && bounds.first >= 0f && bounds.second <= viewport - 24f) return@LaunchedEffect
        // Without an explicit reveal, follow playback only while the previous sentence was on
        // screen; a reader who scrolled elsewhere is left alone.
        if (!revealChanged) {
            // With no previous sentence, or one that cannot be measured, playback is not followed.
            val was = before?.let { sentenceBounds(it, items, geometry, model.container) } ?: return@LaunchedEffect
            // The previous sentence ended above the top or started below the viewport, so the
            // reader is looking elsewhere.
            if (was.second <= 0f || was.first >= viewport) return@LaunchedEffect
        }
        val first = current.spans.first()
        // A sentence whose first block is no longer in the items is not followed.
        val index = items.indexOfFirst { it.id == first.blockId }.takeIf { it >= 0 } ?: return@LaunchedEffect
        // When the sentence is not laid out yet, jump to its block and wait two frames so it
        // gets measured, then position by the measured geometry.
        if (bounds == null) {
            listState.requestScrollToItem(index)
            withFrameNanos { }
            withFrameNanos { }
        }
        val container = model.container ?: return@LaunchedEffect
        // For example, with a viewport of 800 and a top of 1000, the list scrolls by 800, leaving
        // the sentence at 200.
        val top = geometry.offsetTop(container, index, first.start) ?: return@LaunchedEffect
        // Bring the sentence to a quarter of the viewport height.
        listState.animateScrollBy(top - viewport * 0.25f)
    }
}
