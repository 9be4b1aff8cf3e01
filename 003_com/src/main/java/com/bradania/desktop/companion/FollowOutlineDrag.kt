package com.bradania.desktop.companion

import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass

/** While a move drag is armed, track the pointer and drop on release. */
internal suspend fun AwaitPointerEventScope.followOutlineDrag(
    drag: OutlineDrag,
    follow: (Float, Float, Float, Float) -> Unit,
    onDrop: (String, OutlineDrag.Target) -> Unit,
) {
    while (true) {
        // Initial pass sees events before child handlers, so consuming here hides them from the
        // outline items.
        val event = awaitPointerEvent(PointerEventPass.Initial)
        // When inactive, events are left unconsumed and pass through normally.
        if (!drag.active) continue
        val change = event.changes.firstOrNull() ?: continue
        if (change.pressed) {
            // Passes pointer position and the area's width and height.
            follow(change.position.x, change.position.y, size.width.toFloat(), size.height.toFloat())
        } else {
            // Release ends the drag; onDrop runs only if end() yields an id and target.
            drag.end()?.let { (id, target) -> onDrop(id, target) }
        }
        // While tracking a move drag, swallow the events.
        event.changes.forEach { it.consume() }
    }
}
