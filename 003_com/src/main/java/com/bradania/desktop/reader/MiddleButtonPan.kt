/*
 * Loops for the life of a pointer-input scope, waiting for a middle-button press and then
 * reporting movement deltas until release.
 */
package com.bradania.desktop.reader

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.isTertiaryPressed

/**
 * Pans by the pointer's movement while the middle button is held. Events are
 * read and consumed in the Initial pass.
 */
internal suspend fun AwaitPointerEventScope.middleButtonPan(pan: (Offset) -> Unit) {
    while (true) {
        val event = awaitPointerEvent(PointerEventPass.Initial)
        // Only a press with the tertiary button down starts a drag.
        if (event.type != PointerEventType.Press || !event.buttons.isTertiaryPressed) continue
        event.changes.forEach { it.consume() }
        // Only the first change is tracked, so a move from (10,10) to (14,7) pans by (4,-3).
        var last = event.changes.first().position
        while (true) {
            val moved = awaitPointerEvent(PointerEventPass.Initial)
            // Releasing returns to waiting for the next press.
            if (!moved.buttons.isTertiaryPressed) break
            val at = moved.changes.first().position
            pan(at - last)
            last = at
            moved.changes.forEach { it.consume() }
        }
    }
}
