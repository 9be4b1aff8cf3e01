/*
 * Pointer handler that selects the pane whenever a gesture begins.
 */
package com.bradania.desktop.reader

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class PressSelectHandler(
    private val selectPane: () -> Unit,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // awaitEachGesture waits for all pointers to lift before starting the next gesture.
        awaitEachGesture { with(SelectOnPress(selectPane)) { awaitGesture() } }
    }
}
