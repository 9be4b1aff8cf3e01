/*
 * Turns each pointer gesture on a sticky note's ink area into one stroke on the sheet: the first
 * down opens a Touch at the current zoom, each later change of that same pointer feeds it, and
 * lifting releases it with the pen read then. Writes the Touch hands back run as coroutines on
 * scope.
 */
package com.bradania.desktop.reader

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.PointerType
import androidx.compose.ui.input.pointer.isPrimaryPressed
import androidx.compose.ui.input.pointer.isSecondaryPressed
import androidx.compose.ui.unit.dp
import com.bradania.zotero.ink.NoteInkSheet
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Pointer input of a sticky note's ink area: each gesture is one stroke on [sheet],
 * drawn or erased.
 */
internal class StickyInkAreaGestureHandler(
    private val sheet: NoteInkSheet,
    private val zoomNow: State<Float>,
    private val scope: CoroutineScope,
    private val pen: State<Pair<Int, Float>>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        awaitEachGesture {
            val down = awaitAnyButtonDown()
            val buttons = currentEvent.buttons
            // Mouse presses with neither primary nor secondary button, such as a middle click,
            // start no stroke.
            if (down.type == PointerType.Mouse && !buttons.isPrimaryPressed && !buttons.isSecondaryPressed) return@awaitEachGesture
            // The eraser tool, an eraser pointer or the secondary button erase.
            val inks = sheet.tool != NoteInkSheet.Tool.ERASER &&
                down.type != PointerType.Eraser && !buttons.isSecondaryPressed
            val touch = sheet.Touch(zoomNow.value, down.uptimeMillis, !inks, 8.dp.toPx()) { write ->
                scope.launch { write() }
            }
            down.consume()
            touch.along(listOf(down.sample()))
            while (true) {
                val event = awaitPointerEvent()
                // If the first pointer drops out of the event, the stroke is cancelled instead of
                // released.
                val change = event.changes.firstOrNull { it.id == down.id } ?: return@awaitEachGesture touch.cancel()
                change.consume()
                if (!change.pressed) break
                touch.along(listOf(change.sample()))
            }
            // Pen color and width are read at release, not at the down, so a mid-gesture pen
            // change is what gets passed.
            val (color, widthDp) = pen.value
            touch.release(color, widthDp.dp.toPx())
        }
    }
}
