/*
 * Pointer handler that calls selectPane once per gesture, on its first press.
 */
package com.bradania.desktop.reader

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/** Při každém stisku v panelu (i již spotřebovaném) panel vybere. */
class SelectPaneGestureHandler(
    private val selectPane: () -> Unit,
) : PointerInputEventHandler {

    override suspend fun PointerInputScope.invoke() {
        awaitEachGesture {
            // The Initial pass and requireUnconsumed false let this see each press before child
            // handlers, even consumed ones; it consumes nothing itself.
            awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
            selectPane()
        }
    }
}
