/*
 * Reads one pointer gesture from press to release and routes its positions either into a live
 * stroke held by the editor or into repeated eraser hits, with every erased position also recorded
 * in a trail. A second pressed touch pointer switches the loop to scrolling the reading list.
 * After the loop, erasing clears the eraser indicator and, only on a real release, erases the
 * marks the trail crossed; drawing commits the stroke on release and only ends it otherwise.
 */
package com.bradania.desktop.reading

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.PointerType
import androidx.compose.ui.input.pointer.isPrimaryPressed
import androidx.compose.ui.input.pointer.isSecondaryPressed

import com.bradania.desktop.reader.awaitAnyButtonDown
import com.bradania.mendeley.annotations.EraserTrail
import com.bradania.mendeley.observability.Analytics
import com.bradania.mendeley.reading.InkGeometry
import com.bradania.desktop.reading.ReadingItem

import kotlin.Pair
import kotlin.math.ceil
import kotlin.math.max

/**
 * Handles one ink gesture: draws a stroke or erases along the pointer's path, and turns
 * into a scroll of the reading list once two touch pointers are down.
 */
internal suspend fun AwaitPointerEventScope.awaitReadingInkGesture(
    geometry: () -> InkGeometry?,
    tool: ReadingInkEditor.Tool,
    model: ReadingSurfaceModel,
    editor: ReadingInkEditor,
    item: ReadingItem,
    marks: () -> List<Pair<String, List<Rect>>>,
) {
    val down = awaitAnyButtonDown()
    val pressedButtons = currentEvent.buttons
    // Mouse gestures only count while the primary or secondary button is held.
    if (down.type == PointerType.Mouse &&
        !pressedButtons.isPrimaryPressed &&
        !pressedButtons.isSecondaryPressed
    ) return
    // Without geometry the press is left unconsumed and the gesture does nothing.
    val g = geometry() ?: return
    down.consume()
    // The eraser tool, a stylus eraser end or the secondary mouse button each select erasing.
    val erasing = tool == ReadingInkEditor.Tool.ERASER ||
        down.type == PointerType.Eraser ||
        pressedButtons.isSecondaryPressed
    val view = model.ink
    // At density 2 this is a 16 px radius.
    val eraseRadiusPx = 8f * density
    // The same id and the shared eraserStrokes set go to every editor.eraseAt call and to
    // eraseMarks, tying all hits of this gesture together.
    val gestureId = System.nanoTime()
    val eraserStrokes = HashSet<String>()
    var eraserStrokeLimitReached = false
    var lastEraserPoint = down.position
    val eraserTrail = if (erasing) EraserTrail(1f) else null
    // live is null while erasing, so sample returns at once in that mode.
    val live = if (erasing) null else editor.begin(item, density)
    var lastKept = down.position
    fun eraseAt(position: Offset) {
        editor.setEraser(item.id to position)
        val trail = eraserTrail
        if (trail != null) {
            trail.add(position.x, position.y)
        }
        // After the editor refuses a hit, later moves still update the indicator and trail but
        // erase nothing, and the final mark erase is skipped.
        if (eraserStrokeLimitReached) return
        val from = lastEraserPoint
        lastEraserPoint = position
        val distance = (position - from).getDistance()
        // Hits are spaced half a radius apart so they overlap: with radius 16 and a 20 px move,
        // ceil(20 / 8) = 3, and steps 0..3 hit at 0, 1/3, 2/3 and all of the segment.
        val sampleCount = max(
            1,
            ceil(distance / (eraseRadiusPx / 2f)).toInt(),
        )
        for (step in 0..sampleCount) {
            // A zero-length move gives sampleCount 1, so both steps hit the same position.
            val at = if (distance == 0f) {
                position
            } else {
                from + (position - from) * (step.toFloat() / sampleCount.toFloat())
            }
            if (!editor.eraseAt(
                    item,
                    g,
                    at,
                    eraseRadiusPx,
                    density,
                    gestureId,
                    eraserStrokes,
                    view,
                )
            ) {
                eraserStrokeLimitReached = true
                break
            }
        }
    }
    fun sample(
        position: Offset,
        uptimeMillis: Long,
        pressure: Float,
        type: PointerType,
        end: Boolean = false,
    ) {
        val stroke = live ?: return
        // Samples that barely moved from the last kept one are dropped; the final sample
        // is only dropped when it did not move at all.
        if (stroke.points.isNotEmpty()) {
            val moved = (position - lastKept).getDistance()
            if (if (end) moved == 0f else moved < 0.75f) return
        }
        lastKept = position
        // Mouse input and pressures outside (0, 1] are recorded as 0.5.
        val normalized = if (type == PointerType.Mouse || pressure <= 0f || pressure > 1f) {
            0.5f
        } else {
            pressure
        }
        editor.add(stroke, position, uptimeMillis, normalized)
    }
    if (erasing) eraseAt(down.position) else sample(down.position, down.uptimeMillis, down.pressure, down.type)
    var panning = false
    var released = false
    while (true) {
        val event = awaitPointerEvent()
        // Only touch pointers count toward switching to a scroll.
        val multiTouchPressed = event.changes.count { it.pressed && it.type == PointerType.Touch }
        if (!panning && multiTouchPressed >= 2) {
            // A second touching finger turns the gesture into a scroll; the stroke is
            // ended instead of committed.
            panning = true
            live?.let { editor.end(it) }
            editor.setEraser(null)
        }
        if (panning) {
            var dragDelta = Offset.Zero
            var activePanCount = 0
            event.changes.forEach { change ->
                if (change.pressed) {
                    dragDelta += change.position - change.previousPosition
                    activePanCount++
                }
                change.consume()
            }
            if (activePanCount >= 2) {
                // Two fingers moving down 10 and 14 px give travel.y 12 and a delta of -12.
                val travel = dragDelta / activePanCount.toFloat()
                if (travel.y != 0f) model.state.readingListState.dispatchRawDelta(-travel.y)
            }
            // Scrolling lasts until every pointer lifts; released stays false, so nothing is
            // committed or erased afterwards.
            if (event.changes.any(PointerInputChange::pressed)) continue
            break
        }
        // If the first pointer drops out of the event, the loop ends without a release.
        val change = event.changes.firstOrNull { it.id == down.id } ?: break
        if (erasing) {
            change.historical.forEach {
                eraserTrail?.add(it.position.x, it.position.y)
            }
            eraseAt(change.position)
        } else {
            change.historical.forEach {
                // Historical samples take the pressure and type of the current change.
                sample(it.position, it.uptimeMillis, change.pressure, change.type)
            }
            sample(change.position, change.uptimeMillis, change.pressure, change.type, !change.pressed)
        }
        change.consume()
        if (!change.pressed) {
            released = true
            break
        }
    }
    if (erasing) {
        editor.setEraser(null)
        // released is false after a scroll or a vanished pointer.
        if (released && !eraserStrokeLimitReached) {
            eraserTrail?.let { trail ->
                model.state.eraseMarks(
                    columnMarksCrossed(trail.points(), marks()),
                    gestureId,
                    Analytics.Surface.READING,
                )
            }
        }
        return
    }
    val stroke = live ?: return
    if (!released) {
        editor.end(stroke)
        return
    }
    val committed = editor.commit(item, g, stroke, density)
    // The live stroke stays until the commit's returned task completes; a null result ends it at
    // once.
    if (committed == null) editor.end(stroke) else committed.invokeOnCompletion { editor.end(stroke) }
}
