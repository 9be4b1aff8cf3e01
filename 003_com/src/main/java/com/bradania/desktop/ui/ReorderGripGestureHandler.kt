package com.bradania.desktop.ui

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.positionChange
import kotlin.math.abs

internal class ReorderGripGestureHandler(
    private val givenUp: Flag,
    private val vertical: Boolean,
    private val reorder: StripReorder<Any>,
    private val key: Any,
    private val currentOnDropped: State<(Any?) -> Unit>,
    private val currentOnDragEnded: State<() -> Unit>,
    private val armed: MutableState<Boolean>,
    private val currentOnTap: State<() -> Unit>,
    private val focus: FocusRequester,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        awaitEachGesture {
            val down = awaitFirstDown()
            // Each new press clears an earlier Escape, so a fresh gesture can tap or drag again.
            givenUp.value = false
            var drag = Offset.Zero
            // Whether this gesture has lifted the tile and is dragging it.
            var started = false
            try {
                while (true) {
                    // The pressing pointer's change went missing, so the gesture ends; a drag in
                    // progress is ended by the cleanup below.
                    val change = awaitPointerEvent().changes.firstOrNull { it.id == down.id } ?: break
                    if (!change.pressed) {
                        if (!started) {
                            // A release after Escape is not a tap, so the tile is not opened.
                            if (!givenUp.value) currentOnTap.value.invoke()
                        } else if (!givenUp.value) {
                            // Released after dragging: drop the tile here.
                            endDrag(reorder, currentOnDropped, currentOnDragEnded, armed, dropped = true)
                        }
                        // Already ended above; keeps the cleanup below from ending it again.
                        started = false
                        break
                    }
                    if (givenUp.value) {
                        // Still claiming the pointer, or the scroller steals the rest of
                        // the drag: Escape does not restart the gesture.
                        started = false
                        change.consume()
                        continue
                    }
                    // Accumulate what the pointer has crossed.
                    drag += change.positionChange()
                    val alongAxis = if (vertical) drag.y else drag.x
                    // Movement counts only along the strip's axis and must exceed the touch slop;
                    // for example, a 3 px jitter under an 8 px slop stays a tap.
                    if (!started && abs(alongAxis) > viewConfiguration.touchSlop) {
                        // The host may refuse the lift; then this gesture is left alone.
                        if (!reorder.start(key)) break
                        started = true
                        armed.value = true
                        // The grip takes focus so that Escape reaches this tile's key handler; a
                        // failed request is ignored and the drag continues.
                        runCatching { focus.requestFocus() }
                    }
                    if (started) {
                        change.consume() // claim the pointer from any scrolling parent
                        // In a mirrored horizontal strip, dragging right moves the tile toward
                        // lower positions, so the offset is negated.
                        reorder.dragTo(if (vertical || !reorder.mirrored) alongAxis else -alongAxis)
                    }
                }
            } finally {
                // Pointer lost or gesture cancelled mid-drag: end it without a drop.
                if (started && reorder.dragging && reorder.lifted == key) {
                    endDrag(reorder, currentOnDropped, currentOnDragEnded, armed, dropped = false)
                }
            }
        }
    }
}
