package com.bradania.desktop.reader

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Matrix
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.isPrimaryPressed
import androidx.compose.ui.input.pointer.isSecondaryPressed
import androidx.compose.ui.input.pointer.isShiftPressed
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.PinnableContainer
import com.bradania.zotero.annotations.AnnotationKind
import com.bradania.zotero.annotations.StoredHighlight
import com.bradania.zotero.reader.ViewBox
import com.bradania.zotero.ui.AppPrefs

/**
 * A page's gesture loop for the active tool, until the button goes up:
 * right-click selects for the context menu, STICKY/TEXT place a note, AREA/IMAGE
 * sweep out a rectangle, PEN/ERASER/MARKER are left alone, and SELECT handles
 * sticker drags and note toggling, the FreeText double-click, geometry drags of
 * the current annotation, word selection and text selection.
 */
internal suspend fun AwaitPointerEventScope.awaitPageGesture(
    tool: ReaderState.Tool,
    inv: Matrix,
    readerState: ReaderState,
    index: Int,
    zoom: Float,
    geometryDrag: AnnotationGeometryDrag,
    sweepDelegate: MutableState<Pair<Offset, Offset>?>,
    matrixDelegate: MutableState<Matrix?>,
    currentStickiesDelegate: State<List<StoredHighlight>>,
    markerPx: Float,
    pageCoordinates: Array<LayoutCoordinates?>,
    pinnable: PinnableContainer?,
    stickyDrag: StickyDrag,
    hoverNoteDelegate: MutableState<Pair<String, Offset>?>,
    lastClickDelegate: MutableState<Pair<Long, Offset>>,
    currentAreaDelegate: State<StoredHighlight?>,
    pxPerPoint: Float,
    currentFreeTextDelegate: State<StoredHighlight?>,
) {
    val down = awaitAnyButtonDown()
    // Right button: in SELECT, remember the figure under the pointer and
    // select for the context menu; no drag or click handling follows.
    if (currentEvent.buttons.isSecondaryPressed) {
        if (tool == ReaderState.Tool.SELECT) {
            val c = inv.map(down.position)
            val hit = readerState.figureAt(index, c)
            readerState.contextFigureId = hit?.id
            // The hit tolerance is 18 view pixels expressed in page units, e.g. 9 units at zoom 2.
            readerState.selectForContextMenu(index, c, 18f / zoom)
        }
        return
    }
    // Only the primary button drives tools; middle or other buttons are ignored.
    if (!currentEvent.buttons.isPrimaryPressed) return
    val c = inv.map(down.position)
    when (tool) {
        ReaderState.Tool.STICKY -> {
            down.consume(); readerState.placeStickyAt(index, c)
        }
        ReaderState.Tool.TEXT -> {
            down.consume(); readerState.placeFreeTextAt(index, c)
        }
        ReaderState.Tool.AREA, ReaderState.Tool.IMAGE -> {
            down.consume()
            var end = down.position
            setSweep(sweepDelegate, down.position to down.position)
            do {
                // An event with no changes ends the sweep as if the button were released.
                val ev = awaitPointerEvent().changes.firstOrNull() ?: break
                val pressed = ev.pressed
                if (pressed) {
                    end = ev.position
                    setSweep(sweepDelegate, down.position to end)
                    ev.consume()
                }
            } while (pressed)
            setSweep(sweepDelegate, null)
            // Sweeps of 6 px or less are taken as stray clicks and create nothing.
            if ((end - down.position).getDistance() > 6f)
                readerState.createAreaHighlight(index, c, inv.map(end), tool == ReaderState.Tool.IMAGE)
        }
        // These tools draw through their own input handling, so the press is left unconsumed.
        ReaderState.Tool.PEN, ReaderState.Tool.ERASER, ReaderState.Tool.MARKER -> Unit
        ReaderState.Tool.SELECT -> {
            // A press on a sticker drags it to a new spot; a click with no
            // drag toggles its note.
            val hitSet = matrixDelegate.markerAt(currentStickiesDelegate, markerPx, down.position)
            if (hitSet != null) {
                val id = hitSet
                // The drag overlay is positioned against the first page's coordinates; with none,
                // the move still drops but no sticker follows the pointer.
                val coords = pageCoordinates[0]
                val drag = stickyDrag
                down.consume()
                setHoverNote(hoverNoteDelegate, null)
                val stickyColor = currentStickies(currentStickiesDelegate)
                    .firstOrNull { it.id == id }?.colorArgb ?: AnnotationKind.DEFAULT_ARGB
                var end = down.position
                var moved = false
                // Pin the page while a sticker is dragged so scrolling it out of view does not
                // dispose this gesture loop mid-drag.
                val guard = pinnable?.pin()
                try {
                    do {
                        val ev = awaitPointerEvent().changes.firstOrNull() ?: break
                        val pressed = ev.pressed
                        if (pressed) {
                            end = ev.position
                            // Once past 4 px the press counts as a drag for good; coming back near
                            // the start does not turn it into a click again.
                            if ((end - down.position).getDistance() > 4f) moved = true
                            if (moved && coords != null) drag.hold(id, stickyColor, coords, end)
                            ev.consume()
                        }
                    } while (pressed)
                } finally {
                    // Runs even when the loop is cancelled, so the floating sticker is always let
                    // go and the pin always released.
                    drag.letGo(); guard?.release()
                }
                val dropped = if (moved) {
                    // Drop on the page and point the drag last hovered, else
                    // on this page at the release point.
                    val shown = drag.over?.takeIf { it.id == id }
                    if (shown != null) {
                        readerState.moveSticky(id, shown.pageIndex, shown.point)
                    } else {
                        readerState.moveSticky(id, index, inv.map(end))
                    }
                } else null
                // The drag ends once the move completes, or at once without one.
                if (moved && dropped?.invokeOnCompletion { drag.end(id) } == null) drag.end(id)
                if (!moved) readerState.toggleNote(id)
                return
            }

            // A double-click on a FreeText opens it for editing.
            val now = System.currentTimeMillis()
            val (last, lastC) = lastClick(lastClickDelegate)
            // Two presses within 400 ms and 8 px count as a double-click, e.g. 250 ms apart and 5
            // px away.
            val isDouble = now - last < 400 && (down.position - lastC).getDistance() < 8f
            // Recorded before any branch returns, so every primary press in SELECT becomes the
            // previous click for the next one.
            setLastClick(lastClickDelegate, now to down.position)
            val ft = if (isDouble) readerState.hitAnnotation(index, c)
                ?.takeIf { it.kind == "text" } else null
            if (ft != null) {
                down.consume()
                readerState.editFreeText(ft.id)
                return
            }
            // The page frame in view coordinates, for the geometry drag.
            val pageBox = ViewBox(0f, 0f, size.width.toFloat(), size.height.toFloat())
            val pm = pageMatrix(matrixDelegate)
            // A press on the current area or FreeText annotation starts a
            // geometry drag.
            val grabbed = if (pm != null) {
                val area = currentArea(currentAreaDelegate)
                // Only an area with a single rect can be dragged as one box.
                when {
                    // begin returns true only when the press lands on the box, so a press
                    // elsewhere falls through to the FreeText check.
                    area != null &&
                        area.pageRects.singleOrNull()?.let {
                            geometryDrag.begin(
                                area.id,
                                AnnotationGeometry.viewBox(pm.mapped(it)),
                                pageBox,
                                pxPerPoint,
                                down.position,
                            )
                        } == true -> true
                    else -> {
                        // Otherwise the current FreeText moves by its first rect.
                        val text = currentFreeText(currentFreeTextDelegate)
                        text?.pageRects?.firstOrNull()?.let {
                            geometryDrag.beginTextMove(
                                text.id,
                                AnnotationGeometry.viewBox(pm.mapped(it)),
                                pageBox,
                                (text.rotation ?: 0.0).toFloat(),
                                (6.0 * pxPerPoint).toFloat(),
                                down.position,
                            )
                        } == true
                    }
                }
            } else false
            if (grabbed) {
                down.consume()
                setHoverNote(hoverNoteDelegate, null)
                // Stays false when the loop exits by cancellation or an empty event, which the
                // finally block treats as an abandoned drag.
                var released = false
                try {
                    do {
                        val ev = awaitPointerEvent().changes.firstOrNull() ?: break
                        val pressed = ev.pressed
                        if (pressed) {
                            geometryDrag.move(ev.position)
                            ev.consume()
                        } else {
                            released = true
                        }
                    } while (pressed)
                } finally {
                    // Without a release, clear the drag so nothing is left
                    // floating over the page.
                    if (!released) geometryDrag.clear()
                }
                // end returns null when there is nothing to apply, leaving the released case to
                // act as a plain click.
                val drag = geometryDrag.end(released)
                if (drag != null) {
                    val move = if (drag.freeText) {
                        val v = AnnotationGeometry.pageVector(drag.dx, drag.dy, inv)
                        readerState.moveFreeText(drag.id, v.x, v.y)
                    } else {
                        readerState.editAreaGeometry(
                            drag.id,
                            AnnotationGeometry.pageRect(drag.box, inv),
                        )
                    }
                    // Clear the drag once the edit completes, or at once without one.
                    if (move?.invokeOnCompletion { geometryDrag.clear() } == null) {
                        geometryDrag.clear()
                    }
                } else if (released) {
                    // Released without an edit: handle it as a plain click —
                    // close the open note panel unless several may stay open,
                    // then press at the point.
                    if (readerState.openNoteId != null && !AppPrefs.stickyPanelMultiOpen)
                        readerState.showNote(null)
                    readerState.pressAt(index, c, false, 18f / zoom)
                }
                return
            }
            // A double-click elsewhere selects the word.
            if (isDouble) {
                readerState.selectWordAt(index, c)
                return
            }
            // A click closes the open note panel unless several may stay
            // open, then starts a text selection that follows the drag.
            if (readerState.openNoteId != null && !AppPrefs.stickyPanelMultiOpen)
                readerState.showNote(null)
            // Shift extends the existing selection instead of starting a new one.
            readerState.pressAt(index, c, currentEvent.keyboardModifiers.isShiftPressed, 18f / zoom)
            do {
                val ev = awaitPointerEvent().changes.firstOrNull() ?: break
                // Movement within 3 px of the press is ignored so a click does not select a sliver
                // of text.
                if (ev.pressed && (ev.position - down.position).getDistance() > 3f)
                    readerState.dragTo(index, inv.map(ev.position))
            } while (ev.pressed)
        }
    }
}

/** Shows [sweep] as the live area sweep; null ends it. */
private fun setSweep(sweepDelegate: MutableState<Pair<Offset, Offset>?>, sweep: Pair<Offset, Offset>?) {
    sweepDelegate.value = sweep
}

/** Sets the sticky note previewed under the pointer; null clears it. */
private fun setHoverNote(hoverNoteDelegate: MutableState<Pair<String, Offset>?>, note: Pair<String, Offset>?) {
    hoverNoteDelegate.value = note
}

/** The page's sticky notes as last composed. */
private fun currentStickies(currentStickiesDelegate: State<List<StoredHighlight>>): List<StoredHighlight> =
    currentStickiesDelegate.value

/** The previous primary press on the page: its time and position. */
private fun lastClick(lastClickDelegate: MutableState<Pair<Long, Offset>>): Pair<Long, Offset> = lastClickDelegate.value

private fun setLastClick(lastClickDelegate: MutableState<Pair<Long, Offset>>, click: Pair<Long, Offset>) {
    lastClickDelegate.value = click
}

/** The page-to-view matrix; null until the page's transform is known. */
private fun pageMatrix(matrixDelegate: MutableState<Matrix?>): Matrix? = matrixDelegate.value

/** The selected area annotation, when it is on this page. */
private fun currentArea(currentAreaDelegate: State<StoredHighlight?>): StoredHighlight? = currentAreaDelegate.value

/** The selected free text annotation, when it is on this page. */
private fun currentFreeText(currentFreeTextDelegate: State<StoredHighlight?>): StoredHighlight? = currentFreeTextDelegate.value
