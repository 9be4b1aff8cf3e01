package com.bradania.desktop.reader

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Matrix
import androidx.compose.ui.input.pointer.isPrimaryPressed
import androidx.compose.ui.input.pointer.isSecondaryPressed
import androidx.compose.ui.input.pointer.isShiftPressed
import com.bradania.mendeley.ui.AppPrefs

/**
 * One pointer gesture on a page: the sticky tool places a note, the area tool
 * sweeps a box, a press on a note marker drags that note, a click selects text
 * (shift is passed on to the press), a double-click picks a word and a
 * right-click prepares the context menu.
 */
internal suspend fun androidx.compose.ui.input.pointer.AwaitPointerEventScope.awaitPageGesture(
    tool: ReaderState.Tool,
    inv: FloatArray,
    state: ReaderState,
    index: Int,
    zoom: Float,
    sentenceSide: DesktopSentenceLink.Side?,
    sentenceLink: DesktopSentenceLink,
    sweep: androidx.compose.runtime.MutableState<Pair<Offset, Offset>?>,
    matrix: androidx.compose.runtime.MutableState<Matrix>,
    currentStickies: androidx.compose.runtime.State<List<com.bradania.mendeley.annotations.StoredHighlight>>,
    markerPx: Float,
    pageCoordinates: Array<androidx.compose.ui.layout.LayoutCoordinates?>,
    pinnable: androidx.compose.ui.layout.PinnableContainer?,
    stickyDrag: StickyDrag,
    hoverNote: androidx.compose.runtime.MutableState<Pair<String, Offset>?>,
    lastClick: androidx.compose.runtime.MutableState<Pair<Long, Offset>>,
    inverse: FloatArray,
    pxPerPoint: Float,
    currentPatches: androidx.compose.runtime.State<List<TranslationPaintPatch>>,
) {
    val down = awaitAnyButtonDown()
    val event = currentEvent
    if (event.buttons.isSecondaryPressed) {
        // Right-click with the select tool records the figure under the
        // pointer and selects for the context menu.
        if (tool == ReaderState.Tool.SELECT) {
            // inv maps screen positions back to page coordinates; every page call below takes the
            // mapped point.
            val pagePt = Matrix(inv).map(down.position)
            state.contextFigureId = state.figureAt(index, pagePt)?.id
            // The 18 px hit tolerance is divided by zoom to keep it constant on screen; at zoom 2
            // it is 9 page units.
            state.selectForContextMenu(index, pagePt, 18f / zoom)
        }
        return
    }
    // Only primary presses go on; other buttons end the gesture here.
    if (!event.buttons.isPrimaryPressed) return
    val pt = Matrix(inv).map(down.position)
    when (tool) {
        ReaderState.Tool.STICKY -> {
            down.consume()
            state.placeStickyAt(index, pt)
        }
        ReaderState.Tool.AREA -> {
            down.consume()
            var end = down.position
            sweep.value = down.position to end
            while (true) {
                // A missing change or a release ends the sweep; the preview is cleared after the
                // loop in both cases.
                val ev = awaitPointerEvent().changes.firstOrNull() ?: break
                if (!ev.pressed) break
                end = ev.position
                sweep.value = down.position to end
                ev.consume()
            }
            sweep.value = null
            // A sweep of 6 px or less in screen space is treated as a stray click and creates no
            // area highlight; the box corners are mapped to page points only here.
            if ((end - down.position).getDistance() > 6f) {
                state.createAreaHighlight(index, pt, Matrix(inv).map(end))
            }
        }
        ReaderState.Tool.SELECT -> {
            // A press on a note marker drags that note; a plain click toggles its panel.
            val sticky = markerAt(matrix, currentStickies, markerPx, down.position)
            if (sticky != null) {
                val capturedNoteId = sticky
                // Read once before the loop so every hold uses the same coordinates for the whole
                // drag.
                val labelCoords = pageCoordinates[0]
                val drag = stickyDrag
                down.consume()
                hoverNote.value = null
                val sticky = currentStickies.value.firstOrNull { it.id == capturedNoteId }
                // A note no longer in the list falls back to a fixed drag colour.
                val dragColor = sticky?.colorArgb ?: 0xFFFFE600.toInt()
                var held = false
                var lastDrag = down.position
                // Pin the page for the whole drag; the finally releases it
                // even on cancellation.
                val pin = pinnable?.pin()
                try {
                    while (true) {
                        val ev = awaitPointerEvent().changes.firstOrNull() ?: break
                        if (!ev.pressed) break
                        lastDrag = ev.position
                        // Once movement passes 4 px the gesture stays a drag even if the pointer
                        // comes back, so release then moves the note instead of toggling it.
                        if ((lastDrag - down.position).getDistance() > 4f) held = true
                        // Drag the marker itself — only once movement is a
                        // drag, so a click still just opens the panel.
                        if (held && labelCoords != null) drag.hold(capturedNoteId, dragColor, labelCoords, lastDrag)
                        ev.consume()
                    }
                } finally {
                    drag.letGo()
                    pin?.release()
                }
                if (held) {
                    // The drop target counts only if it reports this same note id; otherwise the
                    // note lands where the pointer was released on this page.
                    val drop = drag.over?.takeIf { it.id == capturedNoteId }
                    val dropped = if (drop != null) state.moveSticky(capturedNoteId, drop.pageIndex, drop.point)
                    else state.moveSticky(capturedNoteId, index, Matrix(inv).map(lastDrag))
                    // Keep the marker held until the move job completes.
                    if (dropped == null || dropped.invokeOnCompletion { drag.end(capturedNoteId) } == null) {
                        drag.end(capturedNoteId)
                    }
                } else {
                    state.toggleNote(capturedNoteId)   // click = open, again = close
                }
                return
            }
            // Double-click picks the word.
            val now = System.currentTimeMillis()
            val (lastAt, lastPt) = lastClick.value
            // A second press within 400 ms and 8 px of the previous one counts as a double-click;
            // lastClick is updated either way, so a third quick press is again a double.
            val isDouble = now - lastAt < 400L && (down.position - lastPt).getDistance() < 8f
            lastClick.value = now to down.position
            if (isDouble) {
                state.selectWordAt(index, pt)
                return
            }
            // A click elsewhere closes the open note panel unless several
            // panels may stay open.
            if (state.openNoteId != null && !AppPrefs.stickyPanelMultiOpen) {
                state.showNote(null)
            }
            // Captured before pressAt and the drag loop change the selection, so the sentence-link
            // check below sees the state as it was at the press.
            val plainClick = state.selection == null
                && state.selectedAnnotationId == null
                && state.openNoteId == null
            // Plain click/drag grabs the text under the pointer; shift is
            // passed on to the press.
            val shift = event.keyboardModifiers.isShiftPressed
            state.pressAt(index, pt, shift, 18f / zoom)
            var moved = false
            var released = false
            while (true) {
                val ev = awaitPointerEvent().changes.firstOrNull() ?: break
                if (!ev.pressed) {
                    released = true
                    break
                }
                // Movement under 3 px is not a drag, so a slightly shaky click still reaches the
                // sentence-link branch.
                if ((ev.position - down.position).getDistance() > 3f) {
                    moved = true
                    state.dragTo(index, Matrix(inv).map(ev.position))
                }
            }
            // Sentence linking: a plain click with nothing selected is handed
            // to the sentence link. A drag, a shift-click, or an open
            // selection/note stays plain text selection.
            if (sentenceSide != null && released && !moved && plainClick
                && !event.keyboardModifiers.isShiftPressed
                && state.selectedAnnotationId == null && state.selection == null
            ) {
                val click = sentenceClickAction(
                    point = down.position,
                    modifiers = sentenceLink,
                    inverse = inverse,
                    side = sentenceSide,
                    pageIndex = index,
                    pxPerPoint = pxPerPoint,
                    matrix = matrix,
                    translationPatches = currentPatches,
                )
                sentenceLink.click(state, click)
            }
        }
        else -> Unit
    }
}
