/*
 * Loops forever on the Main pass, opening the context menu at each secondary-button press that no
 * earlier handler has consumed.
 */
package com.bradania.desktop.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.isSecondaryPressed

// Opens the menu at the pointer on each unconsumed secondary-button press.
internal suspend fun AwaitPointerEventScope.awaitContextMenuOpen(onOpen: (Offset) -> Unit, state: ContextMenuHostState) {
    while (true) {
        val event = awaitPointerEvent(PointerEventPass.Main)
        if (event.type != PointerEventType.Press || !event.buttons.isSecondaryPressed) continue
        // Only the first change is checked; events without changes are skipped.
        val change = event.changes.firstOrNull() ?: continue
        if (change.isConsumed) continue
        // Consumed so later handlers treat the press as taken; onOpen then runs before state.open
        // with the same position.
        change.consume()
        val at = change.position
        onOpen(at)
        state.open(at)
    }
}
