/*
 * Connects Compose pointer input to the page's tool gestures. The handler is built from fixed
 * values such as the tool, zoom and inverse transform, plus state cells that it shares with the
 * page's composition. Each gesture passes all of them to awaitToolGesture, so what it writes to
 * the sweep, matrix, hover-note and last-click cells is seen by the page's drawing.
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

import com.bradania.mendeley.annotations.StoredHighlight

// Pointer handler for one page. Nothing happens until the page's inverse
// transform exists; after that every pointer-down runs one page gesture
// with the tool, the reader state and the page's live state cells.
internal class PdfPageGestureHandler(
    private val inverse: Matrix?,
    private val tool: ReaderState.Tool,
    private val state: ReaderState,
    private val index: Int,
    private val zoom: Float,
    private val sentenceSide: DesktopSentenceLink.Side?,
    private val sentenceLink: DesktopSentenceLink,
    private val sweepDelegate: MutableState<Pair<Offset, Offset>?>,
    private val matrixDelegate: MutableState<Matrix?>,
    private val currentStickiesDelegate: State<List<StoredHighlight>>,
    private val markerPx: Float,
    private val pageCoordinates: Array<LayoutCoordinates?>,
    private val pinnable: PinnableContainer?,
    private val stickyDrag: StickyDrag,
    private val hoverNoteDelegate: MutableState<Pair<String, Offset>?>,
    private val lastClickDelegate: MutableState<Pair<Long, Offset>?>,
    private val pxPerPoint: Float,
    private val currentPatchesDelegate: State<List<TranslationPaintPatch>>,
) : PointerInputEventHandler {
    /**
     * Runs as the pointerInput block for the page.
     */
    override suspend fun PointerInputScope.invoke() {
        // The inverse is fixed for the life of this handler, so a null here leaves this handler
        // with no gesture handling at all.
        val inv = inverse ?: return
        // awaitEachGesture restarts the block after each gesture ends, so every pointer-down
        // starts a fresh tool gesture.
        awaitEachGesture {
            // At this point inv and inverse are the same non-null matrix.
            awaitToolGesture(
                tool,
                inv,
                state,
                index,
                zoom,
                sentenceSide,
                sentenceLink,
                sweepDelegate,
                matrixDelegate,
                currentStickiesDelegate,
                markerPx,
                pageCoordinates,
                pinnable,
                stickyDrag,
                hoverNoteDelegate,
                lastClickDelegate,
                inverse,
                pxPerPoint,
                currentPatchesDelegate,
            )
        }
    }
}
