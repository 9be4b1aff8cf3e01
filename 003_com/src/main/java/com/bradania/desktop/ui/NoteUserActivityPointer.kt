/*
 * Pointer-input handler running noteOnPointerEvents, so scrolls and presses on the modified
 * element are noted as user activity.
 */
package com.bradania.desktop.ui

import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal object NoteUserActivityPointer : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        awaitPointerEventScope { noteOnPointerEvents() }
    }
}
