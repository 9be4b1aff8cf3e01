package com.bradania.desktop.reading

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerType
import androidx.compose.ui.input.pointer.areAnyPressed
import androidx.compose.ui.input.pointer.isPrimaryPressed
import androidx.compose.ui.layout.LayoutCoordinates

import com.bradania.mendeley.reading.ReadingItem

/**
 * Sentence-link pointer handling for a reading column.
 */
internal suspend fun AwaitPointerEventScope.awaitReadingSentenceLink(
    container: () -> LayoutCoordinates?,
    link: DesktopReadingSentenceLink,
    allowed: () -> Boolean,
    geometry: ReadingColumnGeometry,
    items: () -> List<ReadingItem>,
    onLink: (Int, Int) -> Boolean,
) {
    var downAt = Offset.Zero
    var downTime = 0L
    var armed = false
    while (true) {
        // Events are read in the Initial pass so hover and click state update before child
        // handlers see or consume the same event.
        val event = awaitPointerEvent(PointerEventPass.Initial)
        val change = event.changes.firstOrNull() ?: continue
        val coords = container()
        // With no model or no laid-out container nothing can be hit-tested, so any pending click
        // is dropped rather than fired later.
        if (link.model == null || coords == null) {
            armed = false
            continue
        }
        val pen = change.type == PointerType.Stylus || change.type == PointerType.Eraser
        when (event.type) {
            PointerEventType.Move, PointerEventType.Enter -> {
                // While a button is held or a pen hovers, the hovered sentence is left unchanged
                // so dragging or pen input does not retarget it.
                if (event.buttons.areAnyPressed || pen) {
                    // Moving farther than touch slop from the press turns the gesture into a drag,
                    // so the release will not count as a click.
                    if (event.buttons.areAnyPressed &&
                        (change.position - downAt).getDistance() > viewConfiguration.touchSlop
                    ) {
                        armed = false
                    }
                } else if (allowed()) {
                    link.pointer(coords, geometry, items(), change.position)
                } else {
                    link.pointerLeft()
                }
            }
            PointerEventType.Exit -> link.pointerLeft()
            PointerEventType.Press -> {
                link.pressed()
                // Arm a click only for a single primary-button press from a non-pen pointer while links are allowed.
                downAt = change.position
                downTime = change.uptimeMillis
                armed = event.buttons.isPrimaryPressed && !pen &&
                    event.changes.count { it.pressed } == 1 && allowed()
            }
            PointerEventType.Release -> {
                // A click needs a release before the long-press timeout and within touch slop of
                // the press point; for example, 300 ms and 2 px qualify under typical defaults.
                val quick = change.uptimeMillis - downTime < viewConfiguration.longPressTimeoutMillis &&
                    (change.position - downAt).getDistance() <= viewConfiguration.touchSlop
                if (armed && quick) {
                    link.click(coords, geometry, items(), change.position, onLink)
                }
                // Disarmed after every release, so each click needs its own press.
                armed = false
            }
            else -> Unit
        }
    }
}
