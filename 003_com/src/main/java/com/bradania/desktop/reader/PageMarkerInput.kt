/*
 * Runs one marker-drawing gesture on a page. It waits for a press, skipping mouse presses without
 * the primary button, and feeds screen positions through the inverse matrix into a live ink
 * stroke. If two touch pointers are pressed before release, the gesture switches to page
 * navigation for the rest of its life. A stroke is handed to the reader state only after a clean
 * release of the first pointer and enough travel.
 */
package com.bradania.desktop.reader

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Matrix
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.PointerType
import androidx.compose.ui.input.pointer.isPrimaryPressed

internal suspend fun AwaitPointerEventScope.pageMarkerGesture(
    live: LiveInk,
    argb: Int,
    pageIndex: Int,
    navigation: PageTouchNavigation,
    minTravel: Float,
    state: ReaderState,
    inverse: Matrix,
) {
    val down = awaitAnyButtonDown()
    if (down.type == PointerType.Mouse && !currentEvent.buttons.isPrimaryPressed)
        return
    down.consume()
    val stroke = live.begin(argb, 20f)
    var lastScreen = down.position
    var travel = 0f
    // Tracks the farthest drag from the press point; samples closer than 0.75 to the last kept one are skipped.
    fun feed(position: Offset) {
        travel = maxOf(travel, (position - down.position).getDistance())
        if (stroke.points.isNotEmpty() && (position - lastScreen).getDistance() < 0.75f)
            return
        lastScreen = position
        live.add(stroke, inverse.map(position), 0L, 0.5f)
    }
    // Seeds the stroke with the press point; the stroke is empty here, so this sample is never
    // skipped.
    feed(down.position)

    var navigated = false
    var releasedCleanly = false
    while (true) {
        val event = awaitPointerEvent()
        if (!navigated) {
            val touchDowns = event.changes
                .filter { it.pressed && it.type == PointerType.Touch }
            // Once two touches are down, every later event goes to navigation and is consumed
            // until all pointers lift.
            if (touchDowns.size >= 2) {
                navigated = true
                live.end(stroke)
            }
        }
        if (navigated) {
            navigate(event.changes.filter { it.pressed }, pageIndex, navigation)
            event.changes.forEach(PointerInputChange::consume)
            if (event.changes.any(PointerInputChange::pressed))
                continue else break
        }
        // If the first pointer's change is missing, the loop ends without a clean release, so
        // nothing is captured.
        val change = event.changes.firstOrNull { it.id == down.id } ?: break
        // Historical samples go first so that fast drags keep their in-between positions in order.
        for (past in change.historical)
            feed(past.position)
        feed(change.position)
        change.consume()
        if (!change.pressed) {
            releasedCleanly = true
            break
        }
    }
    val points = stroke.points.toList()
    live.end(stroke)
    // With minTravel 8 and a farthest drag of 5, the stroke is dropped even after a clean release.
    if (!navigated && releasedCleanly && travel >= minTravel)
        state.captureMarkerStroke(pageIndex, pagePoints(points))
}
