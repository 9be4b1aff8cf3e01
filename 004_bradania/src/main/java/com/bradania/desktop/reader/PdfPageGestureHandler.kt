/*
 * Acts as the pointer-input handler for one PDF page, running pdfPageGestureBlock once per gesture
 * with the tool, zoom, scale and page index it was built with. The mutable states for sweep,
 * matrix, hover note and last click are handed over as the same instances on every gesture, so
 * whatever they hold carries from one gesture to the next.
 */
package com.bradania.desktop.reader

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Matrix
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.PinnableContainer

import com.bradania.zotero.annotations.StoredHighlight

/**
 * [pointerInput] body for a PDF page: runs the gesture loop for the current tool with the
 * inverse view→PDF matrix. Does nothing while the page has no view geometry.
 */
internal class PdfPageGestureHandler(
    private val inverse: FloatArray?,
    private val tool: ReaderState.Tool,
    private val state: ReaderState,
    private val index: Int,
    private val zoom: Float,
    private val geometryDrag: AnnotationGeometryDrag,
    private val sweep: MutableState<Pair<Offset, Offset>?>,
    private val matrix: MutableState<Matrix?>,
    private val currentStickies: State<List<StoredHighlight>>,
    private val markerPx: Float,
    private val pageCoordinates: Array<LayoutCoordinates?>,
    private val pinnable: PinnableContainer,
    private val stickyDrag: StickyDrag,
    private val hoverNote: MutableState<Pair<String, Offset>?>,
    private val lastClick: MutableState<Pair<Long, Offset>?>,
    private val currentArea: State<StoredHighlight?>,
    private val pxPerPoint: Float,
    private val currentFreeText: State<StoredHighlight?>,
) : PointerInputEventHandler {
    /**
     * Runs in the pointer-input coroutine and finishes at once when there is no inverse matrix.
     */
    override suspend fun PointerInputScope.invoke() {
        // The inverse is a constructor value, so a handler built with null never starts the
        // gesture loop; gestures need a handler built with the array.
        val geometry = inverse ?: return
        // awaitEachGesture restarts the block for each gesture and waits until all pointers are up
        // before starting the next one.
        awaitEachGesture {
            // Every argument comes straight from the constructor; the only change is that geometry
            // is the inverse already checked to be non-null.
            pdfPageGestureBlock(
                tool = tool,
                geometry = geometry,
                state = state,
                index = index,
                zoom = zoom,
                geometryDrag = geometryDrag,
                sweep = sweep,
                matrix = matrix,
                currentStickies = currentStickies,
                markerPx = markerPx,
                pageCoordinates = pageCoordinates,
                pinnable = pinnable,
                stickyDrag = stickyDrag,
                hoverNote = hoverNote,
                lastClick = lastClick,
                currentArea = currentArea,
                pxPerPoint = pxPerPoint,
                currentFreeText = currentFreeText,
            )
        }
    }
}
