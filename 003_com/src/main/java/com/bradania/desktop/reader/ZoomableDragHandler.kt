/*
 * Pans zoomed content: each drag delta is added to the shared offset and passed through clamp,
 * along with the view size and current zoom, before being stored.
 */
package com.bradania.desktop.reader

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.IntSize

private class ZoomableDragHandler(
    private val zoom: MutableFloatState,
    private val offset: MutableState<Offset>,
    private val size: MutableState<IntSize>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectDragGestures(
            onDrag = { change, drag ->
                if (zoom.floatValue <= 1f) return@detectDragGestures
                change.consume()
                offset.value = clamp(size, offset.value + drag, zoom.floatValue)
            },
        )
    }
}
