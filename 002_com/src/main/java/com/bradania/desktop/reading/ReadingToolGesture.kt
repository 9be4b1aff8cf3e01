/*
 * Handles one press of the armed reading tool per call: it claims the down on the Initial pass,
 * then branches to sticky placement, area sweeping or marker tracing. While the pointer is held it
 * publishes transient state, the sweep band on `model.placement` or the marker trail on
 * `model.marker`, for drawing. That state is cleared in `finally` blocks, so it also resets on
 * cancellation.
 */
package com.bradania.desktop.reading

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerType
import androidx.compose.ui.input.pointer.isPrimaryPressed
import androidx.compose.ui.layout.LayoutCoordinates

import com.bradania.desktop.reader.ReaderState

/** The armed tool's gesture, read on the Initial pass. Sticky places a
 *  note at the tap, area sweeps a band into an area highlight, and the
 *  marker traces a live stroke through [ReadingMarker] and annotates it
 *  on lift. */
internal suspend fun AwaitPointerEventScope.readingToolGesture(
    model: ReadingSurfaceModel, container: () -> LayoutCoordinates?, geometry: ReadingColumnGeometry,
) {
    val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
    val tool = model.state.tool
    // Returning before `consume` leaves the down for other handlers when no tool or marker is
    // armed.
    if (tool != ReaderState.Tool.STICKY && tool != ReaderState.Tool.AREA && !model.marker.armed) return
    // A mouse down without the primary button pressed is not ours.
    if (
        down.type == PointerType.Mouse &&
        !currentEvent.buttons.isPrimaryPressed
    ) return
    val coords = container() ?: return
    // From here the down is consumed, so even a rejected sticky tap or a short sweep is swallowed.
    down.consume()

    if (tool == ReaderState.Tool.STICKY) {
        val hit = model.placement.pointAt(
            coords, down.position, geometry, model.items, model.sources, ReadingPlacement.SNAP.toPx(),
        ) ?: return
        model.placement.stickyAt = down.position
        model.state.placeStickyAt(hit.pageIndex, Offset(hit.x, hit.y))
        return
    }
    if (tool == ReaderState.Tool.AREA) {
        var last = down.position
        var sweeping = false
        try {
            while (true) {
                val event = awaitPointerEvent(PointerEventPass.Initial)
                // The loop ends when the tracked pointer leaves the event or lifts.
                val change = event.changes.firstOrNull { it.id == down.id } ?: break
                change.consume()
                if (!change.pressed) break
                last = change.position
                // `sweeping` latches once true, so moving back toward the start keeps the band
                // alive.
                if (!sweeping && (last - down.position).getDistance() >= ReadingPlacement.SWEEP_MIN.toPx()) {
                    sweeping = true
                }
                if (sweeping) {
                    // The band is normalised whichever way the drag runs: down (40,10) and last
                    // (20,30) give Rect(20,10,40,30).
                    model.placement.band = Rect(
                        minOf(down.position.x, last.x), minOf(down.position.y, last.y),
                        maxOf(down.position.x, last.x), maxOf(down.position.y, last.y),
                    )
                }
            }
        } finally { model.placement.band = null }
        if (!sweeping) return
        val band = model.placement.sweepCorners(
            coords, down.position, last, geometry, model.items, model.sources,
            ReadingPlacement.SNAP.toPx(),
        ) ?: return
        // A null first corner drops the highlight without creating anything.
        model.state.createAreaHighlight(band.first ?: return, band.second, band.third)
        return
    }
    // Marker: trace the stroke and annotate it on lift.
    val points = arrayListOf(down.position)
    // `toList()` copies the points so observers never hold the list that keeps growing.
    model.marker.trail = points.toList()
    try {
        while (true) {
            val event = awaitPointerEvent(PointerEventPass.Initial)
            val change = event.changes.firstOrNull { it.id == down.id } ?: break
            // The lift position is added before the break, so the stroke ends where the pointer
            // rose.
            points.add(change.position)
            model.marker.trail = points.toList()
            change.consume()
            if (!change.pressed) break
        }
    } finally { model.marker.trail = emptyList() }
    // Strokes shorter than `MIN_TRAVEL` are dropped rather than annotated.
    if (markerTravel(points) < ReadingMarker.MIN_TRAVEL.toPx()) return
    model.annotateMarkerStroke(
        markerSpans(points, coords, geometry, model.items, ReadingMarker.WIDTH.toPx(), density),
    )
}
