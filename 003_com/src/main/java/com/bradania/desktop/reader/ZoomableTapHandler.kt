/*
 * Double-tap toggles zoom on the same kind of zoom, offset and size state the drag handler pans.
 * Zoomed content resets to 1 with no offset; otherwise zoomAround is asked for 2.5 at the tap
 * position.
 */
package com.bradania.desktop.reader

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.IntSize

private class ZoomableTapHandler(
    private val zoom: MutableFloatState,
    private val offset: MutableState<Offset>,
    private val size: MutableState<IntSize>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectTapGestures(
            onDoubleTap = { tap ->
                if (zoom.floatValue > 1.01f) {
                    zoom.floatValue = 1f; offset.value = Offset.Zero
                } else {
                    zoomAround(offset, zoom, size, 2.5f, tap)
                }
            },
        )
    }
}
