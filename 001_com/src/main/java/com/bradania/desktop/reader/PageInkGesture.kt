/*
 * Handles one pointer gesture on a reader page, either drawing an ink stroke or erasing existing
 * strokes. `pageInkGesture` waits for a down, chooses erasing or drawing, then loops over pointer
 * events, passing positions to `eraseAlong` or `sample`, which map view positions to page
 * coordinates through the inverse matrix. A second touching finger ends the live stroke and sends
 * the rest of the gesture to `navigate`. On a plain lift, a drawn stroke becomes `InkPoint` values
 * and is committed, while an eraser gesture may hand its trail to `state.eraseMarksAlong`.
 * `gestureSeq` is passed to every erase call made during one gesture.
 */
package com.bradania.desktop.reader

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Matrix
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.PointerType
import androidx.compose.ui.input.pointer.isPrimaryPressed
import androidx.compose.ui.input.pointer.isSecondaryPressed
import androidx.compose.ui.unit.dp

import com.bradania.mendeley.annotations.EraserTrail
import com.bradania.mendeley.ink.InkPoint

import kotlin.math.ceil

/**
 * Runs one pen/eraser gesture on a page, from pointer-down to the final
 * lift. Once two or more fingers touch the page, the stroke is ended and
 * the rest of the gesture is handed to page navigation.
 */
internal suspend fun AwaitPointerEventScope.pageInkGesture(
    tool: ReaderState.Tool, live: LiveInk, pageIndex: Int,
    navigation: PageTouchNavigation, state: ReaderState,
    pxPerPoint: Float, inverse: FloatArray,
) {
    val down = awaitAnyButtonDown()
    val downButtons = currentEvent.buttons
    // A mouse down with neither primary nor secondary pressed returns before consuming anything.
    if (down.type == PointerType.Mouse && !downButtons.isPrimaryPressed && !downButtons.isSecondaryPressed) return
    // Any one of these selects erasing, so a secondary-button drag erases even while the pen tool
    // is active.
    val erasing = tool == ReaderState.Tool.ERASER ||
        down.type == PointerType.Eraser || downButtons.isSecondaryPressed
    down.consume()
    
    val eraseRadius = 8.dp.toPx()
    val gestureSeq = System.nanoTime()
    val erased = hashSetOf<String>()
    var eraseRefused = false
    var lastErase = down.position
    val trail = if (erasing) EraserTrail(0.5f) else null

    val ink = InkPen.color
    val width = InkPen.width
    val active = if (erasing) null else live.begin(ink, width)
    var lastSampled = down.position

    // The down position is handled at once, so a tap without movement still erases or leaves a
    // dot.
    if (erasing) eraseAlong(live, trail, eraseRefused, { eraseRefused = true }, lastErase, eraseRadius, pxPerPoint, state, pageIndex, inverse, gestureSeq, erased, down.position) { lastErase = it }
    else sample(active, lastSampled, { lastSampled = it }, live, inverse, down, down.position, down.uptimeMillis, down.pressure, down.type)

    var navigated = false
    var released = false

    while (true) {
        val event = awaitPointerEvent()
        val fingers = event.changes.filter { it.pressed && it.type == PointerType.Touch }
        // `navigated` latches, so fingers lifting back below two never return the gesture to
        // inking.
        if (!navigated && fingers.size >= 2) {
            navigated = true
            active?.let(live::end)
            live.eraser = null
        }
        if (navigated) {
            navigate(event.changes.filter { it.pressed }, pageIndex, navigation)
            event.changes.forEach { it.consume() }
            // Navigation runs until no pointer at all is pressed.
            if (event.changes.none { it.pressed }) break
            continue
        }
        
        // If the down pointer drops out of the event, the loop exits with `released` false and
        // nothing is committed.
        val change = event.changes.firstOrNull { it.id == down.id } ?: break
        
        if (erasing) {
            // Historical positions only extend the trail; hit testing interpolates between
            // `lastErase` and the current position instead.
            if (trail != null) change.historical.forEach { val (px, py) = Matrix(inverse).map(it.position); trail.add(px, py) }
            eraseAlong(live, trail, eraseRefused, { eraseRefused = true }, lastErase, eraseRadius, pxPerPoint, state, pageIndex, inverse, gestureSeq, erased, change.position) { lastErase = it }
        } else {
            change.historical.forEach { sample(active, lastSampled, { lastSampled = it }, live, inverse, down, it.position, it.uptimeMillis, change.pressure, change.type) }
            // `last` is true on lift, so the final sample is kept unless it did not move at all.
            sample(active, lastSampled, { lastSampled = it }, live, inverse, down, change.position, change.uptimeMillis, change.pressure, change.type, last = !change.pressed)
        }
        change.consume()
        if (!change.pressed) {
            released = true
            break
        }
    }

    if (erasing) {
        // The eraser preview stays set only for a mouse using the eraser tool.
        if (down.type != PointerType.Mouse || tool != ReaderState.Tool.ERASER) live.eraser = null
        // Trail marks are erased only after a real lift, without navigation and without a refused
        // erase.
        if (released && !navigated && !eraseRefused) trail?.let { state.eraseMarksAlong(pageIndex, it.points(), gestureSeq) }
        return
    }
    val stroke = active ?: return
    // Navigation or a lost pointer discards the stroke.
    if (navigated || !released) {
        live.end(stroke)
        return
    }
    
    // A single sample gets a twin so the stroke is committed as a dot.
    if (stroke.points.size == 1) live.add(stroke, stroke.points[0], stroke.times[0] + 1L, stroke.pressures[0])
    
    val points = stroke.points.indices.map {
        val (sx, sy) = stroke.points[it]
        // Times are milliseconds since down, so 250 becomes 0.25 seconds.
        InkPoint(sx.toDouble(), sy.toDouble(), stroke.times[it].toDouble() / 1000.0, stroke.pressures[it].toDouble())
    }

    val save = commitInk(state, pageIndex, points, ink, width)
    // The live stroke stays visible until the save job completes, or ends at once when `commitInk`
    // returns null.
    if (save == null) live.end(stroke) else save.invokeOnCompletion { live.end(stroke) }
}

/**
 * Erases the strokes touched along the path from [lastErase] to [to], checked at
 * steps of half the eraser radius. Once erasing is refused, only the trail grows.
 */
private fun eraseAlong(live: LiveInk, trail: EraserTrail?, refused: Boolean, markRefused: () -> Unit, lastErase: Offset, radiusPx: Float, pxPerPoint: Float, state: ReaderState, pageIndex: Int, inverse: FloatArray, gestureSeq: Long, erased: HashSet<String>, to: Offset, setLast: (Offset) -> Unit) {
    live.eraser = to
    trail?.let { val (px, py) = Matrix(inverse).map(to); it.add(px, py) }
    if (refused) return
    
    val from = lastErase
    setLast(to)
    val viewDistance = (to - from).getDistance()
    // Example: a 16px radius gives 8px steps, so a 20px move is ceil(2.5) = 3 steps, and the loop
    // checks 4 positions.
    val steps = maxOf(1, ceil(viewDistance / (radiusPx / 2f)).toInt())
    val radiusPage = radiusPx / pxPerPoint
    val touched = LinkedHashSet<String>()
    // Strokes already erased earlier in this gesture are skipped.
    val form = live.strokesOf(state, pageIndex).filter { it.id !in erased }
    
    for (step in 0..steps) {
        val view = if (viewDistance == 0f) to else from + (to - from) * (step.toFloat() / steps)
        val page = Matrix(inverse).map(view)
        for (drawn in form) {
            if (drawn.id in touched) continue
            // Half the stroke width is added, so a thick stroke is hit at its edge rather than its
            // centre line.
            if (touches(drawn, page, radiusPage + drawn.width / 2f)) touched.add(drawn.id)
        }
    }
    
    if (touched.isEmpty()) return
    // A null result marks the gesture refused, and later calls only grow the trail.
    if (eraseInk(state, touched, gestureSeq) == null) markRefused() else erased.addAll(touched)
}

/**
 * Adds a pointer sample to [stroke], skipping samples that moved too little
 * since [lastKept]; the last sample is only skipped when it did not move at all.
 */
private fun sample(stroke: LiveInk.Stroke?, lastKept: Offset, setLast: (Offset) -> Unit, live: LiveInk, inverse: FloatArray, down: PointerInputChange, position: Offset, time: Long, pressure: Float, type: PointerType, last: Boolean = false) {
    stroke ?: return
    if (stroke.points.isNotEmpty()) {
        val moved = (position - lastKept).getDistance()
        // Movement below 0.75 view pixels is dropped.
        if (if (last) moved == 0f else moved < 0.75f) return
    }
    setLast(position)
    // Mouse input or pressure outside (0, 1] falls back to 0.5.
    val pen = if (type == PointerType.Mouse || pressure <= 0f || pressure > 1f) 0.5f else pressure
    live.add(stroke, Matrix(inverse).map(position), time - down.uptimeMillis, pen)
}
