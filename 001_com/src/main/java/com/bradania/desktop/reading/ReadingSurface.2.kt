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
import com.bradania.mendeley.reading.ReadAloudSentence
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.coroutineScope

private fun Modifier.readingToolInput(
    model: ReadingSurfaceModel,
    geometry: ReadingColumnGeometry,
    container: () -> LayoutCoordinates?,
): Modifier =
    pointerInput(model, geometry) {
        awaitEachGesture {
            readingToolGestures(model = model, container = container, geometry = geometry)
        }
    }

private fun Modifier.columnSelection(
    model: ReadingSurfaceModel,
    geometry: ReadingColumnGeometry,
    listState: LazyListState,
    focus: FocusRequester,
    container: () -> LayoutCoordinates?,
): Modifier =
    pointerInput(model, geometry) {
        val drag = AutoScroll()
        val lastDownTime = Ref.LongRef()
        // Starts at the zero offset so the first click has a defined position to compare against.
        val lastDownPosition = Ref.LongRef().apply { element = Offset.Zero.packedValue }
        val clicks = Ref.IntRef()
        coroutineScope {
            columnSelectionGestures(
                scope = this@pointerInput,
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

@Composable
private fun FollowReadAloud(
    model: ReadingSurfaceModel,
    listState: LazyListState,
    geometry: ReadingColumnGeometry,
) {
    val readAloud = model.readAloud
    val seenReveals = remember { mutableIntStateOf(readAloud.revealRequests) }
    val sentence = readAloud.current
    // The sentence followed on the previous run. If it was already off screen,
    // the reader has scrolled away and is not pulled back.
    var previous by remember { mutableStateOf<ReadAloudSentence?>(null) }
    LaunchedEffect(sentence?.index, readAloud.revealRequests) {
        // Captured before overwriting so the off-screen check below sees the sentence from the
        // previous run.
        val before = previous
        previous = sentence
        sentence ?: return@LaunchedEffect
        // Comparing against the last seen count lets a repeated reveal of the same sentence still
        // trigger a scroll.
        val revealChanged = readAloud.revealRequests != seenReveals.intValue
        seenReveals.intValue = readAloud.revealRequests
        // An explicit reveal request overrides an in-progress user scroll; plain sentence advances
        // yield to it.
        if (!revealChanged && listState.isScrollInProgress) return@LaunchedEffect
        val items = model.items
        val height = listState.layoutInfo.viewportSize.height.toFloat()
        val bounds = sentenceBounds(sentence, items, geometry, model.container)
        // Already fully on screen, with a 24px margin above the bottom edge, so no scroll is
        // needed. Null bounds mean the sentence's block is not laid out.
        if (bounds != null && bounds.first >= 0f && bounds.second <= height - 24f) {
            return@LaunchedEffect
        }
        if (!revealChanged) {
            val sentenceBefore = before ?: return@LaunchedEffect
            val oldBounds = sentenceBounds(sentenceBefore, items, geometry, model.container)
                ?: return@LaunchedEffect
            // If the previous sentence lay wholly above or below the viewport, the reader had
            // scrolled away, so the view stays put.
            if (oldBounds.second <= 0f || oldBounds.first >= height) return@LaunchedEffect
        }
        val span = sentence.spans.first()
        val index = items.indexOfFirst { it.id == span.blockId }
        if (index < 0) return@LaunchedEffect
        // An unlaid block has no offset to measure: jump to its item first, then wait two frames
        // so layout and coordinates catch up before measuring.
        if (bounds == null) {
            listState.requestScrollToItem(index)
            withFrameNanos {}
            withFrameNanos {}
        }
        val root = model.container ?: return@LaunchedEffect
        val top = geometry.offsetTop(root, index, span.start) ?: return@LaunchedEffect
        // Places the sentence's start about a quarter of the way down the viewport, e.g. 200px in
        // an 800px viewport.
        listState.animateScrollBy(top - height * 0.25f)
    }
}
