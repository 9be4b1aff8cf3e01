/*
 * Runs one pointer gesture on a reader page. It either erases strokes along the pointer path or
 * records a new live ink stroke, and once two touch pointers are down it passes the rest of the
 * gesture to navigate. Both erasing and sampling map view positions into page coordinates through
 * the inverse matrix. When the pointer lifts, the stroke's points go to commitInk; if navigation
 * took over or the pointer vanished, the stroke is ended without being committed.
 */
package com.bradania.desktop.reader

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Matrix
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerType
import androidx.compose.ui.input.pointer.isPrimaryPressed
import androidx.compose.ui.input.pointer.isSecondaryPressed

import com.bradania.mendeley.ink.InkPoint

import kotlin.math.ceil
import kotlin.math.max

/** Handles one ink or eraser gesture on a page; a second touching finger hands the gesture to page navigation. */
internal suspend fun AwaitPointerEventScope.pageInkGesture(
    tool: ReaderState.Tool,
    live: LiveInk,
    pageIndex: Int,
    navigation: PageTouchNavigation,
    state: ReaderState,
    pxPerPoint: Float,
    inverse: FloatArray,
) {
    // Wait for the first press of any button, pen or finger
    val down = awaitAnyButtonDown()
    val buttons = currentEvent.buttons
    // Despite its name, pen marks an erasing gesture: the eraser tool, an eraser tip, or a held
    // secondary button.
    val pen = (tool == ReaderState.Tool.ERASER || down.type == PointerType.Eraser ||
            buttons.isSecondaryPressed)
    val mouse = down.type == PointerType.Mouse
    // A mouse press with neither primary nor secondary held, such as a middle click, returns
    // before consuming the event.
    if (mouse && !buttons.isPrimaryPressed && !buttons.isSecondaryPressed) return
    down.consume()
    // Eraser radius
    val radiusPx = 8f * density
    // Every eraseInk call in this gesture gets this same start time.
    val gesture = System.nanoTime()
    val erased = HashSet<String>()
    var eraseRefused = false
    var lastErase = down.position
    fun eraseAlong(to: Offset) {
        live.setEraser(to)
        if (eraseRefused) return
        val from = lastErase
        lastErase = to
        val span = (to - from).getDistance()
        // Samples are spaced at most half the radius apart. For example, span 20 px with radiusPx
        // 8 gives ceil(5) = 5 steps, so 6 points are tested.
        val steps = max(1, ceil(span / (radiusPx / 2f)).toInt())
        // The hit test runs in page units because each sample is mapped through the inverse
        // matrix.
        val radiusPt = radiusPx / pxPerPoint
        val hit = LinkedHashSet<String>()
        val candidates = live.strokesOf(state, pageIndex)
            .filter { it.id !in erased }
        for (i in 0..steps) {
            val view = if (span == 0f) to else from + (to - from) * (i / steps.toFloat())
            val p = Matrix(inverse).map(view)
            for (stroke in candidates) {
                // The tolerance adds half the stroke's width, so wider strokes are hit from
                // farther away.
                if (stroke.id !in hit && touches(stroke, p, radiusPt + stroke.width / 2f))
                    hit += stroke.id
            }
        }
        if (hit.isEmpty()) return
        // After a null result, later moves only update the eraser position. Otherwise the hit ids
        // go into erased so later calls skip them.
        if (eraseInk(state, hit, gesture) == null) eraseRefused = true else erased += hit
    }
    val ink = InkPen.color
    val weight = InkPen.width
    // An erasing gesture has no stroke, so sample returns at once.
    val stroke = if (pen) null else live.begin(ink, weight)
    var lastKept = down.position
    fun sample(position: Offset, time: Long, pressure: Float, type: PointerType,
               last: Boolean = false) {
        if (stroke == null) return
        if (stroke.points.isNotEmpty()) {
            val span = (position - lastKept).getDistance()
            // Skip tiny moves; the final point is kept unless it repeats the last kept one
            if (if (last) span == 0f else span < 0.75f) return
        }
        lastKept = position
        val recorded = if (type == PointerType.Mouse ||
            pressure <= 0f || pressure > 1f) 0.5f else pressure
        // Times are milliseconds since the press; they are converted to seconds when points are
        // built.
        live.add(stroke, Matrix(inverse).map(position), time - down.uptimeMillis, recorded)
    }
    if (pen) eraseAlong(down.position)
    else sample(down.position, down.uptimeMillis, down.pressure, down.type)
    // Another finger changes the gesture into pan or zoom
    var settled = false
    var finished = false
    while (true) {
        val event = awaitPointerEvent()
        val touches = event.changes.filter { it.pressed && it.type == PointerType.Touch }
        if (!settled && touches.size >= 2) {
            settled = true
            // Undo mistaken first touch mark
            if (stroke != null) live.end(stroke)
            live.setEraser(null)
        }
        if (!settled) {
            val change = event.changes.firstOrNull { it.id == down.id }
            if (change != null) {
                if (pen) {
                    eraseAlong(change.position)
                } else {
                    // Historical samples reuse the current event's pressure.
                    for (h in change.historical)
                        sample(h.position, h.uptimeMillis, change.pressure, change.type)
                    sample(
                        change.position, change.uptimeMillis, change.pressure, change.type,
                        last = !change.pressed,
                    )
                }
                change.consume()
                // The loop keeps going while the first pointer is held. A release sets finished;
                // an event without that pointer breaks with finished still false.
                if (change.pressed) continue
                finished = true
            }
        } else {
            // Navigation gets only pressed changes, and the loop runs until every pointer is
            // released.
            navigate(event.changes.filter { it.pressed }, pageIndex, navigation)
            event.changes.forEach { it.consume() }
            if (event.changes.any { it.pressed }) continue
        }
        break
    }
    if (pen) {
        // The eraser indicator stays shown only for a mouse gesture with the eraser tool selected.
        if (down.type != PointerType.Mouse || tool != ReaderState.Tool.ERASER) live.setEraser(null)
        return
    }
    if (stroke == null) return
    if (!settled && finished) {
        // A tap gets a second point so it is stored as a dot
        if (stroke.points.size == 1) {
            live.add(
                stroke, stroke.points[0],
                stroke.times[0] + 1L, stroke.pressures[0],
            )
        }
        val points = stroke.points.indices.map { i ->
            InkPoint(
                x = stroke.points[i].x.toDouble(),
                y = stroke.points[i].y.toDouble(),
                t = stroke.times[i] / 1000.0,
                pressure = stroke.pressures[i],
            )
        }
        // The live stroke stays drawn until the commit job completes, or ends at once when no job
        // is returned.
        val job = commitInk(state, pageIndex, points, ink, weight)
        if (job == null) live.end(stroke)
        else job.invokeOnCompletion { live.end(stroke) }
    } else {
        // A cancelled stroke is dropped without being stored
        live.end(stroke)
    }
}
