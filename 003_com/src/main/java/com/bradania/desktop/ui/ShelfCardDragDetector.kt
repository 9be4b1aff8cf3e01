package com.bradania.desktop.ui

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.positionChange

import kotlin.math.abs

/**
 * Horizontal drag tracking for a shelf card.
 *
 * [currentOnDrag] is called repeatedly with the cumulative dx since press-down, not a per-event
 * delta.
 *
 * A drag is recognised once the cumulative horizontal travel exceeds
 * [androidx.compose.ui.platform.ViewConfiguration.touchSlop]; from then on the pointer changes are
 * consumed, and [currentOnDragEnd] fires on pointer release.
 */
internal suspend fun AwaitPointerEventScope.detectShelfCardDrag(
    currentOnDrag: State<(Float) -> Unit>,
    currentOnDragEnd: State<() -> Unit>,
) {
    // The press is seen even if a child already consumed it.
    val down = awaitFirstDown(requireUnconsumed = false)
    var totalDx = 0f
    var dragging = false
    while (true) {
        val event = awaitPointerEvent()
        // If the tracked pointer is no longer in the event, tracking stops.
        val change = event.changes.firstOrNull { it.id == down.id } ?: break
        if (!change.pressed) break
        totalDx += change.positionChange().x
        // Travel in either direction counts, and because the sum is cumulative, slow movement also
        // crosses the slop.
        if (!dragging && abs(totalDx) > viewConfiguration.touchSlop) {
            dragging = true
        }
        if (dragging) {
            // Changes are consumed only after the slop, so a plain click still reaches other
            // handlers.
            change.consume()
            currentOnDrag.value(totalDx)
        }
    }
    // A release without a drag fires no end callback.
    if (dragging) {
        currentOnDragEnd.value()
    }
}
