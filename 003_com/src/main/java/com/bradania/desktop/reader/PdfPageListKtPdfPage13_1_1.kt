/*
 * Interprets one pointer gesture on a page, from the first button press to release, and turns it
 * into reader actions according to the active tool. A right press, with the select tool only,
 * marks the figure under the pointer for the context menu. A left press places a sticky note,
 * sweeps an area highlight, drags or toggles a sticky marker, selects a word on double click, or
 * starts a text selection. Pointer positions are in view pixels and are mapped to page coordinates
 * through inv. Live feedback goes through the shared delegates and stickyDrag, and
 * lastClickDelegate carries the previous press across gestures.
 */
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
import com.bradania.mendeley.annotations.StoredHighlight
import com.bradania.mendeley.ui.AppPrefs

/** Handles one pointer gesture on a page: context menu, sticky notes, area highlights and text selection. */
internal class PageGestureHandler(private val tool: ReaderState.Tool, private val inv: Matrix, private val state: ReaderState, private val index: Int, private val zoom: Float, private val sweepDelegate: MutableState<Pair<Offset, Offset>?>, private val matrixDelegate: MutableState<Matrix?>, private val currentStickiesDelegate: State<List<StoredHighlight>>, private val markerPx: Float, private val pageCoordinates: Array<LayoutCoordinates?>, private val pinnable: PinnableContainer?, private val stickyDrag: StickyDrag, private val hoverNoteDelegate: MutableState<Pair<String, Offset>?>, private val lastClickDelegate: MutableState<Pair<Long, Offset>>) {
  internal suspend operator fun AwaitPointerEventScope.invoke() {
    val down = awaitAnyButtonDown()
    val event = currentEvent
    // A right press does nothing outside the select tool, and both cases return without consuming
    // it.
    if (event.buttons.isSecondaryPressed) {
      if (tool === ReaderState.Tool.SELECT) {
        val point = inv.map(down.position)
        val fig = state.figureAt(index, point)
        state.contextFigureId = (if (fig != null) fig.id else null)
        // The 18 px hit padding is in view pixels, so dividing by zoom gives page units: at zoom 2
        // the padding is 9.
        val padPt = 18.0f / zoom
        state.selectForContextMenu(index, point, padPt)
      }
      return
    }
    if (!event.buttons.isPrimaryPressed) {
      return
    }
    val point = inv.map(down.position)
    when (tool) {
      ReaderState.Tool.STICKY -> {
        down.consume()
        state.placeStickyAt(index, point)
      }
      ReaderState.Tool.AREA -> {
        down.consume()
        var last = down.position
        // The sweep stays in view pixels so the overlay follows the pointer, and it is set back to
        // null once the loop ends.
        sweepDelegate.value = Pair(down.position, down.position)
        while (true) {
          val next = awaitPointerEvent()
          val change = next.changes.firstOrNull()
          if (change == null || !change.pressed) {
            break
          }
          last = change.position
          sweepDelegate.value = Pair(down.position, last)
          change.consume()
        }
        sweepDelegate.value = null
        // The 6 px threshold is measured in view pixels, so a sweep of (3, 4), which is 5 px long,
        // counts as a click and creates no highlight.
        if ((last - down.position).getDistance() > 6.0f) {
          state.createAreaHighlight(index, point, inv.map(last))
        }
      }
      // The press is left unconsumed and nothing is done for these tools.
      ReaderState.Tool.PEN, ReaderState.Tool.ERASER, ReaderState.Tool.MARKER -> {
      }
      ReaderState.Tool.SELECT -> {
        // Markers are hit-tested before any text handling, so a marker drawn over text takes the
        // press.
        val markerHit = markerAt(matrixDelegate, currentStickiesDelegate, markerPx, down.position)
        if (markerHit != null) {
          val id = markerHit
          down.consume()
          hoverNoteDelegate.value = null
          val markerColor = currentStickiesDelegate.value.firstOrNull { it.id == id }
          // Fall back to the default sticky yellow when the note is no longer in the list.
          val color = if (markerColor != null) markerColor.colorArgb else 0xFFFFE600.toInt()
          // If these layout coordinates are null, movement is still tracked, but hold is never
          // called during the drag.
          val last = pageCoordinates[0]
          var dragPoint = down.position
          var moved = false
          // Pinning keeps this page's content alive while the drag runs, and the finally block
          // releases the pin.
          val pin = pinnable?.pin()

          try {
            while (true) {
              val next = awaitPointerEvent()
              val change = next.changes.firstOrNull() ?: break
              if (!change.pressed) {
                break
              }

              dragPoint = change.position
              // moved latches: once the pointer passes 4 px it stays true, even if the pointer
              // returns to where it started.
              if ((dragPoint - down.position).getDistance() > 4.0f) {
                moved = true
              }

              if (moved && last != null) {
                stickyDrag.hold(id, color, last, dragPoint)
              }

              change.consume()
            }
          } finally {
            stickyDrag.letGo()
            pin?.release()
          }

          if (moved) {
            // Drop onto the page the sticky is hovering over, otherwise onto this page.
            val target = stickyDrag.over?.takeIf { it.id == id }
            val job = if (target != null) {
              state.moveSticky(id, target.pageIndex, target.point)
            } else {
              state.moveSticky(id, index, inv.map(dragPoint))
            }
            // When moveSticky returns a job, the drag state ends only after the move completes.
            if (job != null) {
              job.invokeOnCompletion { stickyDrag.end(id) }
            } else {
              stickyDrag.end(id)
            }
          } else {
            // A press that never moved more than 4 px counts as a click on the marker.
            state.toggleNote(id)
          }
          return
        }

        val now = System.currentTimeMillis()
        val (lastTime, lastPos) = lastClickDelegate.value
        // The press is a double click when it lands within 400 ms and 8 px of the previous one, as
        // with presses at 1000 ms and 1300 ms that are 5 px apart. Every press is stored, so a
        // third quick press also counts.
        val doubleClick = now - lastTime < 400L && (down.position - lastPos).getDistance() < 8.0f
        lastClickDelegate.value = Pair(now, down.position)

        if (doubleClick) {
          state.selectWordAt(index, point)
          return
        }

        // An open note is closed unless the preference allows several notes to be open at once.
        if (state.openNoteId != null && !AppPrefs.stickyPanelMultiOpen) {
          state.showNote(null)
        }

        state.pressAt(index, point, event.keyboardModifiers.isShiftPressed, 18.0f / zoom)

        while (true) {
          val next = awaitPointerEvent()
          val change = next.changes.firstOrNull()
          if (change == null || !change.pressed) {
            break
          }

          // The selection extends only after the pointer moves more than 3 px from the press, and
          // these changes are not consumed.
          if ((change.position - down.position).getDistance() > 3.0f) {
            state.dragTo(index, inv.map(change.position))
          }
        }
      }
    }
  }
}
