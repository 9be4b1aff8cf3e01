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
import kotlin.math.max
import kotlin.math.min

/**
 * The pointer input for the placement tools and for marker drawing, read on the Initial pass.
 * A mouse press counts only with the primary button. A sticky tap places a note where it lands,
 * an area drag sweeps a band that becomes an area highlight, and a marker stroke is annotated
 * only once it has travelled at least the minimum distance.
 */
internal suspend fun AwaitPointerEventScope.readingToolInput(
    model: ReadingSurfaceModel,
    container: () -> LayoutCoordinates?,
    geometry: ReadingColumnGeometry,
) {
    val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
    val tool = model.state.tool
    val drawing = model.marker.armed
    val tools = tool == ReaderState.Tool.STICKY || tool == ReaderState.Tool.AREA || drawing
    if (!tools) return
    // Touch and stylus presses skip this check, which only filters mouse presses by button.
    if (down.type == PointerType.Mouse && !currentEvent.buttons.isPrimaryPressed) return
    val box = container() ?: return
    // Consuming the press claims the gesture for the armed tool.
    down.consume()
    if (tool == ReaderState.Tool.STICKY) {
        // A tap that misses every page returns null, and then nothing is placed, though the press
        // stays consumed.
        val hit = model.placement.pointAt(
            box, down.position, geometry, model.items, model.sources, ReadingPlacement.SNAP.toPx(),
        )
        if (hit != null) {
            model.placement.stickyAt = down.position
            model.state.placeStickyAt(hit.pageIndex, Offset(hit.x, hit.y))
        }
        return
    }
    if (tool != ReaderState.Tool.AREA) {
        // Any other tool only lands here because drawing is armed: trail the stroke, then hand the
        // whole travel to annotateMarkerStroke in one go.
        val points = mutableListOf(down.position)
        // Each update publishes a fresh copy, so readers of trail never see the list grow under
        // them.
        model.marker.trail = points.toList()
        try {
            while (true) {
                val event = awaitPointerEvent(PointerEventPass.Initial)
                // If the pointer disappears from the event, the stroke ends as if released and is
                // still judged by its travel.
                val change = event.changes.firstOrNull { it.id == down.id } ?: break
                points += change.position
                model.marker.trail = points.toList()
                change.consume()
                // The release position is appended before the loop exits, so the stroke's end
                // point counts.
                if (!change.pressed) break
            }
        } finally {
            // Cleared in finally so a cancelled gesture leaves no stroke on screen.
            model.marker.trail = emptyList()
        }
        // Short strokes, for example a click with no movement, have zero travel and are dropped.
        if (markerTravel(points) >= ReadingMarker.MIN_TRAVEL.toPx()) {
            model.annotateMarkerStroke(
                markerSpans(points, box, geometry, model.items, ReadingMarker.WIDTH.toPx()),
            )
        }
        return
    }
    var last = down.position
    var sweeping = false
    try {
        while (true) {
            val event = awaitPointerEvent(PointerEventPass.Initial)
            val change = event.changes.firstOrNull { it.id == down.id } ?: break
            change.consume()
            // The release position is not copied into last, so the band ends at the last pressed
            // position.
            if (!change.pressed) break
            last = change.position
            // Once past the threshold the sweep stays on even if the pointer comes back near the
            // start.
            if (!sweeping && (last - down.position).getDistance() >= ReadingPlacement.SWEEP_MIN.toPx()) {
                sweeping = true
            }
            if (sweeping) {
                model.placement.band = Rect(
                    min(down.position.x, last.x), min(down.position.y, last.y),
                    max(down.position.x, last.x), max(down.position.y, last.y),
                )
            }
        }
    } finally {
        // The preview band is cleared even on cancellation, before any highlight is created.
        model.placement.band = null
    }
    if (sweeping) {
        model.placement.sweepCorners(
            box, down.position, last, geometry, model.items, model.sources,
            ReadingPlacement.SNAP.toPx(),
        )?.let { (page, start, end) -> if (page != null) model.state.createAreaHighlight(page, start, end) }
    }
}
