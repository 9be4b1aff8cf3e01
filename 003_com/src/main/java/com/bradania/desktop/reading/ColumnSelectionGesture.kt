package com.bradania.desktop.reading

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.isPrimaryPressed
import androidx.compose.ui.input.pointer.isSecondaryPressed
import androidx.compose.ui.input.pointer.isShiftPressed
import androidx.compose.ui.layout.LayoutCoordinates
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/**
 * The column pointer contract:
 * - click: select the markup under the pointer, or clear the selection
 * - drag: continuous character selection
 * - double-click: word selection
 * - triple-click: source-block selection
 * - shift-click: extend from the existing anchor to the clicked caret
 * A secondary (right) press only selects for the context menu; it never forms or extends
 * a drag selection.
 * Focus: the primary press requests focus for the column.
 */
private suspend fun AwaitPointerEventScope.awaitColumnSelectionGesture(
    container: () -> LayoutCoordinates?,
    clicks: Ref.IntRef,
    lastDownTime: Ref.LongRef,
    lastDownPosition: Ref.ObjectRef<Offset>,
    model: ReadingSurfaceModel,
    geometry: ReadingColumnGeometry,
    drag: AutoScroll,
    focus: FocusRequester,
) {
    // Wait for a button press that nothing below us already consumed.
    val down = awaitUnconsumedButtonDown()
    // The button and modifier state are read from the event that carried the press, not from the
    // change.
    val downEvent = currentEvent
    // A non-primary press opens no selection; a secondary press selects for the context menu.
    if (!downEvent.buttons.isPrimaryPressed) {
        if (downEvent.buttons.isSecondaryPressed) {
            val coordinates = container()
            if (coordinates != null) {
                model.selectForContextMenu(geometry.charAt(coordinates, down.position))
            }
        }
        return
    }
    // The gesture owns a primary-pointer DOWN: take keyboard focus; a failure is ignored.
    runCatching { focus.requestFocus() }
    val coords = container() ?: return

    // Count consecutive presses close in time and place for word and block selection.
    val now = down.uptimeMillis
    // A press within 450 ms and 6 px of the previous one raises the count, so 2 gives a word and 3
    // or more a block; any other press restarts at 1.
    clicks.element = if (
        now - lastDownTime.element < 450L &&
        (down.position - lastDownPosition.element).getDistance() < 6f
    ) clicks.element + 1 else 1
    lastDownTime.element = now
    lastDownPosition.element = down.position
    // Consumed so a parent scroll or click handler does not act on the same press.
    down.consume()
    // The items at press time are used for the whole gesture, so hits and the final emptiness
    // check see one snapshot.
    val anchorItems = model.items
    val downCaret = geometry.caretAt(coords, down.position)
    val shiftExtend = downEvent.keyboardModifiers.isShiftPressed
    val existing = model.selection
    // The range pinned at press; a drag extends from it.
    var anchor: ReadingCaret? = downCaret
    var anchorEnd: ReadingCaret? = downCaret
    if (downCaret != null) {
        if (shiftExtend && existing != null) {
            // Keep the existing anchor, focus at the clicked caret.
            anchor = existing.anchor
            // Both ends are the old anchor, so a drag from a shift-click extends from that single
            // point.
            anchorEnd = existing.anchor
            model.selection = ReadingColumnSelection(existing.anchor, downCaret)
        } else {
            when {
                clicks.element == 2 -> {
                    val word = geometry.wordAt(downCaret, anchorItems.getOrNull(downCaret.itemIndex)?.text.orEmpty())
                    val ws = ReadingCaret(downCaret.itemIndex, word.first)
                    // word.last is inclusive; the end caret sits one past it, so a word spanning
                    // 4..7 gives carets 4 and 8.
                    val we = ReadingCaret(downCaret.itemIndex, word.last + 1)
                    anchor = ws; anchorEnd = we // pinned so a drag can extend from this word range
                    model.clearAnnotationSelection()
                    model.selection = ReadingColumnSelection(ws, we)
                }
                clicks.element >= 3 -> anchorItems.getOrNull(downCaret.itemIndex)?.let {
                    val blockSelection = ReadingColumnSelection.block(downCaret.itemIndex, it)
                    anchor = blockSelection.anchor
                    anchorEnd = blockSelection.focus // pinned so a drag can extend FROM this block
                    model.clearAnnotationSelection()
                    model.selection = blockSelection
                }
            }
        }
    }
    // Shift and multi-click gestures extend right away; a plain press must move more than 3 px
    // first.
    var dragging = shiftExtend || clicks.element >= 2
    // Shared extension logic — used by both the drag-move and the edge auto-scroll, so scrolling
    // grows the selection exactly as a pointer drag does.
    fun extendTo(to: ReadingCaret) {
        val a = anchor ?: return
        val ae = anchorEnd ?: return
        model.clearAnnotationSelection()
        when {
            // Going before the pinned range keeps its far end, so a word or block stays fully
            // selected whichever way the drag runs.
            to < a -> model.selection = ReadingColumnSelection(ae, to)
            to > ae -> model.selection = ReadingColumnSelection(a, to)
            else -> model.selection = ReadingColumnSelection(a, ae)
        }
    }
    drag.extend = ::extendTo
    try {
        while (true) {
            val event = awaitPointerEvent()
            // If the pointer that pressed is gone from the event, the gesture ends as if released.
            val change = event.changes.firstOrNull { it.id == down.id } ?: break
            if (!change.pressed) {
                change.consume()
                break
            }
            if (!dragging && (change.position - down.position).getDistance() > 3f) {
                dragging = true
            }
            if (dragging && anchor != null) {
                // Resolve the focus over the (possibly scrolling) geometry each move...
                val hit = geometry.caretAt(coords, change.position)
                if (hit != null) extendTo(hit)
                // ...and publish the pointer + edge velocity for the auto-scroll loop.
                drag.pointer = change.position
                val h = size.height.toFloat()
                // A 36px band at each edge; speed grows with the depth into the band.
                drag.velocity = when {
                    // Depth into the band is capped at 36, so the speed never exceeds 21.6 either
                    // way; at y = 6 it is -18.
                    change.position.y < 36f -> -(36f - change.position.y).coerceAtMost(36f) * 0.6f
                    change.position.y > h - 36f -> (change.position.y - (h - 36f)).coerceAtMost(36f) * 0.6f
                    else -> 0f
                }
            }
            change.consume()
        }
    } finally {
        // The drag ended or was cancelled: stop auto-scrolling and drop the edge extender together.
        drag.velocity = 0f
        // Cleared in finally so a cancelled gesture cannot leave the auto-scroll loop extending a
        // dead selection.
        drag.extend = null
    }
    // A plain click without a drag selects the markup under the pointer, or clears the selection;
    // otherwise an empty selection is dropped.
    if (!dragging && clicks.element == 1) {
        val hit = geometry.charAt(coords, down.position)
        val markup = hit?.let { (i, c) ->
            val item = anchorItems.getOrNull(i) ?: return@let null
            val markups = ReadingAnnotationMap.inlineMarkups(item, model.sources[item.sourceBlockId], model.state.shownHighlights)
            ReadingAnnotationMap.markupAt(markups, c)
        }
        if (markup != null) model.selectAnnotation(markup.id)
        else model.clearSelection()
    } else {
        // A drag that ends with zero width selects nothing, so it is dropped rather than kept as
        // an empty range.
        model.selection?.let { s -> if (s.spans(anchorItems).isEmpty()) model.selection = null }
    }
}

/**
 * The column-mode mouse gesture: the drag auto-scroll runs in its own coroutine beside the
 * per-gesture click handling, which [awaitEachGesture] restarts after every completed gesture.
 */
internal suspend fun PointerInputScope.columnSelectionGesture(
    drag: AutoScroll,
    listState: LazyListState,
    container: () -> LayoutCoordinates?,
    geometry: ReadingColumnGeometry,
    clicks: Ref.IntRef,
    lastDownTime: Ref.LongRef,
    lastDownPosition: Ref.ObjectRef<Offset>,
    model: ReadingSurfaceModel,
    focus: FocusRequester,
) = coroutineScope {
    // The drag loop is launched as a sibling so it keeps running while awaitEachGesture waits;
    // coroutineScope cancels it when the pointer input scope ends.
    launch {
        runColumnSelectionAutoScroll(drag, listState, container, geometry)
    }
    // Click counting lives in the refs passed in, so it carries over from one gesture restart to
    // the next.
    awaitEachGesture {
        awaitColumnSelectionGesture(container, clicks, lastDownTime, lastDownPosition, model, geometry, drag, focus)
    }
}
