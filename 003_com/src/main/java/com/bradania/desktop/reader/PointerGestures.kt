/*
 * Low-level pointer helpers for the reader's gestures. One waits for the first press of any
 * pointer kind. The other turns two or more pressed pointers into zoom and pan calls on a
 * PageTouchNavigation. Neither consumes the changes it reads.
 */
package com.bradania.desktop.reader

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.changedToDownIgnoreConsumed
import kotlin.math.abs

/** Waits for a mouse button, stylus tip, or finger touch, whichever arrives first. */
internal suspend fun AwaitPointerEventScope.awaitAnyButtonDown(): PointerInputChange {
    while (true) {
        // Moves and releases carry no new press, so they are skipped and the loop waits again; a
        // press already consumed elsewhere still counts.
        val change = awaitPointerEvent()
            .changes
            .firstOrNull { it.changedToDownIgnoreConsumed() }
        if (change != null) return change
    }
}

/** Two-finger pan and pinch zoom from the pressed pointers' centroid and spread. */
internal fun navigate(
    pressed: List<PointerInputChange>,
    pageIndex: Int,
    navigation: PageTouchNavigation?,
) {
    navigation ?: return
    // A single pointer has no spread, so nothing moves.
    if (pressed.size < 2) return
    val denominator = pressed.size.toFloat()
    // Centroid of the current positions, and of the previous ones for the same pointers, so the
    // pan is measured per frame.
    val now = pressed.fold(Offset.Zero) { sum, change -> sum + change.position } / denominator
    val before = pressed.fold(Offset.Zero) { sum, change -> sum + change.previousPosition } / denominator
    // Spread is the mean distance from the centroid.
    val spreadNow = pressed.sumOf { (it.position - now).getDistance().toDouble() }.toFloat() / denominator
    val spreadBefore = pressed.sumOf {
        (it.previousPosition - before).getDistance().toDouble()
    }.toFloat() / denominator
    // Spreads of 1 px or less are skipped so a near-zero divisor cannot blow up the ratio; changes
    // within 0.2% are jitter.
    if (
        spreadBefore > 1f &&
        spreadNow > 1f &&
        abs((spreadNow / spreadBefore) - 1f) > 0.002f
    ) {
        // A spread growing from 100 px to 110 px gives a factor of 1.1, applied about the current
        // centroid.
        navigation.zoom(pageIndex, now, spreadNow / spreadBefore)
    }
    // If both fingers move 5 px right, the centroid moves by the same amount and pan receives (5,
    // 0).
    val travel = now - before
    // Pan runs even when zoom was skipped, so a plain two-finger drag still scrolls.
    if (travel != Offset.Zero) navigation.pan(travel)
}
