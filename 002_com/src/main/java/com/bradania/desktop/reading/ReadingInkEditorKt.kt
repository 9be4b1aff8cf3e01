/*
 * Runs one pointer gesture on a reading item and sends it to ReadingInkEditor, either as a live
 * stroke or as eraser probes, until two touch contacts turn it into scrolling of the reading list.
 * The local helpers sample and eraseAlong share held, which is the last recorded stroke point when
 * drawing and the last eraser position when erasing. A stroke is begun before the event loop and
 * always reaches editor.end, either at once or after its commit job completes. Only a release of
 * the initial pointer, without navigation, commits it.
 */
package com.bradania.desktop.reading

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerType
import androidx.compose.ui.input.pointer.isPrimaryPressed
import androidx.compose.ui.input.pointer.isSecondaryPressed

import com.bradania.desktop.reader.awaitAnyButtonDown
import com.bradania.zotero.reading.InkGeometry
import com.bradania.zotero.reading.ReadingItem

import kotlin.math.ceil
import kotlin.math.max

/**
 * One pen/touch/mouse gesture on a reading item.
 *
 * - a single contact draws a stroke (or erases, with the eraser tool, an eraser pointer or
 *   the mouse's secondary button);
 * - as soon as TWO touch contacts are pressed, navigation wins for the rest of the gesture:
 *   the in-progress ink stroke is ended and the pair's vertical travel scrolls the reading list.
 *
 * A mouse press with neither primary nor secondary button is ignored.
 */
internal suspend fun AwaitPointerEventScope.readingInkGesture(
    geometry: () -> InkGeometry?,
    tool: ReadingInkEditor.Tool,
    model: ReadingSurfaceModel,
    editor: ReadingInkEditor,
    item: ReadingItem
) {
    val initial = awaitAnyButtonDown()
    val isMouse = initial.type == PointerType.Mouse
    val pressed0 = currentEvent.buttons
    // A mouse press must hold the primary or secondary button, since the secondary one selects
    // erasing.
    if (isMouse && !pressed0.isPrimaryPressed && !pressed0.isSecondaryPressed) return
    val g = geometry() ?: return
    initial.consume()
    val erasing = tool == ReadingInkEditor.Tool.ERASER ||
        initial.type == PointerType.Eraser ||
        pressed0.isSecondaryPressed
    // Snapshots taken once for the whole gesture.
    val inkView = model.ink
    // The eraser radius is 8 dp in pixels, and eraseAlong steps along each move by half of it.
    val erasePx = 8f * density
    val contact = System.nanoTime()
    val erasedIds = HashSet<String>()
    // Set once eraseAt refuses; the rest of the gesture then stops erasing.
    var eraseServerBlocked = false

    // An erasing gesture never begins a stroke, so live stays null and sample does nothing.
    val live: ReadingInkEditor.Live? = if (erasing) null else editor.begin(item, density)
    var held = initial.position

    fun sample(p: Offset, t: Long, pr: Float, pt: PointerType, force: Boolean = false) {
        val l = live ?: return
        if (l.points.isNotEmpty()) {
            val dist = (p - held).getDistance()
            // On release the last position is recorded unless it sits exactly on the held point,
            // so a short final move is not dropped as jitter.
            if (if (force) dist == 0f else dist < 0.75f) return // skip jitter; the final sample only if it repeats the last point
        }
        held = p
        // Mouse input and pressures outside (0, 1] fall back to a fixed 0.5 width.
        val pw = if (pt == PointerType.Mouse || pr <= 0f || pr > 1f) 0.5f else pr
        editor.add(l, p, t, pw)
    }
    fun eraseAlong(to: Offset) {
        // The eraser position is updated even once erasing is blocked.
        editor.eraser = item.id to to
        if (eraseServerBlocked) return
        val from = held
        held = to
        val dist = (to - from).getDistance()
        // Sample the segment so a fast sweep can't step over a thin stroke end to end.
        val n = max(1, ceil(dist / (erasePx / 2f)).toInt())
        for (k in 0..n) {
            // A zero-length move probes only the target point, which also avoids dividing by zero
            // distance.
            val p = if (dist == 0f) to else from + (to - from) * (k.toFloat() / n)
            // Every probe gets the same contact time, erasedIds set and ink snapshot taken at the
            // start of the gesture.
            if (!editor.eraseAt(item, g, p, erasePx, density, contact, erasedIds, inkView)) {
                eraseServerBlocked = true
                return
            }
        }
    }
    if (erasing) eraseAlong(initial.position) else sample(initial.position, initial.uptimeMillis, initial.pressure, initial.type)

    var navigating = false
    var released = false
    while (true) {
        val event = awaitPointerEvent()
        // Two pressed touch contacts switch the gesture to scrolling for good.
        if (!navigating && event.changes.count { it.pressed && it.type == PointerType.Touch } >= 2) {
            navigating = true
            live?.let { editor.end(it) } // end the stroke in progress
            editor.eraser = null
        }
        if (!navigating) {
            // Losing the initial pointer from the event ends the gesture without a commit.
            val c = event.changes.firstOrNull { it.id == initial.id } ?: break
            if (erasing) eraseAlong(c.position)
            else {
                // Replay the samples coalesced since the last event before the current position.
                for (h in c.historical) sample(h.position, h.uptimeMillis, c.pressure, c.type)
                sample(c.position, c.uptimeMillis, c.pressure, c.type, force = !c.pressed)
            }
            c.consume()
            // While the pointer is still pressed, the loop waits for the next event.
            if (c.pressed) continue
            released = true
            break
        } else {
            val pressed = event.changes.filter { it.pressed }
            if (pressed.size >= 2) {
                // Average per-contact movement since the previous event, e.g. deltas (0,10) and
                // (0,20) give (0,15); it is negated so the list follows the fingers.
                val travel = pressed.fold(Offset.Zero) { acc, c -> acc + (c.position - c.previousPosition) } / pressed.size.toFloat()
                if (travel.y != 0f) model.state.readingListState.dispatchRawDelta(-travel.y)
            }
            event.changes.forEach { it.consume() }
            // Navigation lasts until every contact is lifted, even after dropping to one finger.
            if (pressed.isEmpty()) break
        }
    }
    // Erasing exits never commit; they only clear the eraser position stored on the editor.
    if (erasing) { editor.eraser = null; return }
    val l = live ?: return
    // Only a stroke whose own pointer was released without switching to navigation is committed;
    // any other exit just ends it.
    if (!navigating && released) {
        // If commit returns no job the stroke ends at once; otherwise it is ended when the job
        // completes, whether it succeeds, fails or is cancelled.
        val releasedJob = editor.commit(item, g, l, density)
        if (releasedJob == null) editor.end(l)
        else releasedJob.invokeOnCompletion { editor.end(l) }
        return
    }
    editor.end(l)
}
