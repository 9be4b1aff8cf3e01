package com.bradania.desktop.reading

import androidx.compose.foundation.gestures.animateScrollBy
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.LayoutCoordinates
import com.bradania.zotero.reading.ReadAloudSentence
import kotlinx.coroutines.coroutineScope

/**
 * The active reading-tool input handler: every pointer gesture on the
 * surface is handed to the reading tool.
 */
private fun Modifier.readingToolInput(
    model: ReadingSurfaceModel,
    geometry: ReadingColumnGeometry,
    container: () -> LayoutCoordinates?,
): Modifier = pointerInput(model, geometry) {
    awaitEachGesture {
        readingToolInputGesture(model, container, geometry)
    }
}

/**
 * In reflowed mode selection is driven straight off pointer events. The time
 * and position of the last press are kept to count repeated clicks, and an
 * auto-scroller follows drags along the viewport.
 */
private fun Modifier.columnSelection(
    model: ReadingSurfaceModel,
    geometry: ReadingColumnGeometry,
    listState: LazyListState,
    focus: FocusRequester,
    container: () -> LayoutCoordinates?,
): Modifier = pointerInput(model, geometry) {
    // These values are created once per pointerInput start and restart when the model or geometry
    // changes, so a click count resets on that restart.
    val drag = AutoScroll()
    var lastDownTime = 0L
    var lastDownPosition = Offset.Zero
    var clicks = 0
    coroutineScope {
        columnSelectionGesture(
            drag = drag,
            listState = listState,
            container = container,
            geometry = geometry,
            clicks = clicks,
            lastDownTime = lastDownTime,
            lastDownPosition = lastDownPosition,
            model = model,
            focus = focus,
        )
    }
}

/**
 * Keeps read-aloud in view: when the narrated sentence changes or a reveal is
 * requested and the sentence is not fully on screen, the column follows.
 * Sentences with known positions are eased to directly; otherwise the column
 * first jumps to the sentence's block and corrects after two frames. The
 * scroll lands the sentence a quarter of the way down the viewport.
 */
@Composable
private fun FollowReadAloud(
    model: ReadingSurfaceModel,
    listState: LazyListState,
    geometry: ReadingColumnGeometry,
) {
    val readAloud = model.readAloud
    // Seeded with the current count, so only a new reveal request forces a follow.
    var seenReveals by remember { mutableIntStateOf(readAloud.revealRequests) }
    // The previously followed sentence; if it was off screen the reader has
    // scrolled away, and the column does not follow.
    var previous by remember { mutableStateOf<ReadAloudSentence?>(null) }
    val sentence = readAloud.current
    LaunchedEffect(
        sentence?.index,
        readAloud.revealRequests,
    ) {
        val before = previous
        // Recorded before any early return, so the next run compares against this sentence even
        // when no scroll happens here.
        previous = sentence
        if (sentence == null) return@LaunchedEffect
        // A new reveal request forces a follow even while the list scrolls or
        // the previous sentence is off screen; consume it so it counts once.
        val revealChanged = readAloud.revealRequests != seenReveals
        seenReveals = readAloud.revealRequests
        // A scroll the reader has started wins over an ordinary sentence change; only a reveal
        // request interrupts it.
        if (!revealChanged && listState.isScrollInProgress) {
            return@LaunchedEffect
        }
        val items = model.items
        val viewport = listState.layoutInfo.viewportSize.height.toFloat()
        val now = sentenceBounds(sentence, items, geometry, model.container)
        // Already fully visible, with a small margin at the bottom.
        val onScreen = now != null && now.first >= 0f && now.second <= viewport - 24f
        if (onScreen) return@LaunchedEffect

        if (!revealChanged) {
            // With no previous sentence and no reveal request, a sentence that is off screen is
            // left where it is.
            val nearby = before ?: return@LaunchedEffect
            val nearbyBounds = sentenceBounds(nearby, items, geometry, model.container)
                ?: return@LaunchedEffect
            // Following stops when the previous sentence lay wholly above or below the viewport,
            // which means the reader has scrolled away; a partly visible one still counts as
            // nearby.
            if (nearbyBounds.second <= 0f || nearbyBounds.first >= viewport) return@LaunchedEffect
        }
        val first = sentence.spans.first()
        // The scroll target is the block holding the sentence's first span; a sentence whose block
        // is no longer in the items is skipped.
        val index = items.indexOfFirst { it.id == first.blockId }
        if (index < 0) return@LaunchedEffect
        // No bounds means the block is not laid out yet, so the list jumps to it first and
        // measures afterwards.
        if (now == null) {
            listState.requestScrollToItem(index)
            // Two frames for the jump to be laid out before measuring the target.
            withFrameNanos {}
            withFrameNanos {}
        }
        val coordinates = model.container ?: return@LaunchedEffect
        val top = geometry.offsetTop(coordinates, index, first.start)
            ?: return@LaunchedEffect
        // Puts the sentence's first span a quarter of the viewport from the top: with an 800 px
        // viewport and the span at 1000 px, the column scrolls by 800.
        listState.animateScrollBy(top - viewport * 0.25f)
    }
}
