/*
 * Pointer-input handler for one PDF page. It hands each gesture to a PdfPageGestureBlock, passing
 * along the page's tool, index and zoom, and the mutable states for sweep, matrix, hovered note
 * and last click.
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

/**
 * The mutable states and the coordinate array are passed by reference, so they stay shared with
 * whoever built this handler.
 */
private class PdfPageGestureHandler(
    private val inverse: FloatArray?,
    private val tool: ReaderState.Tool,
    private val state: ReaderState,
    private val index: Int,
    private val zoom: Float,
    private val sweepDelegate: MutableState<Pair<Offset, Offset>?>,
    private val matrixDelegate: MutableState<Matrix?>,
    private val currentStickies: State<List<StoredHighlight>>,
    private val markerPx: Float,
    private val pageCoordinates: Array<LayoutCoordinates?>,
    private val pinnable: PinnableContainer,
    private val stickyDrag: StickyDrag,
    private val hoverNoteDelegate: MutableState<Pair<String, Offset>?>,
    private val lastClickDelegate: MutableState<Pair<Long, Offset>?>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // Without an inverse matrix the handler returns at once and starts no gesture loop.
        val inv = inverse ?: return
        // awaitEachGesture runs the block again for each new gesture until the input scope is
        // cancelled.
        awaitEachGesture(
            PdfPageGestureBlock(
                tool,
                inv,
                state,
                index,
                zoom,
                sweepDelegate,
                matrixDelegate,
                currentStickies,
                markerPx,
                pageCoordinates,
                pinnable,
                stickyDrag,
                hoverNoteDelegate,
                lastClickDelegate,
            ),
        )
    }
}
