package com.bradania.desktop.reading

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/** Consumes every pointer-down on the selection bar, including ones already consumed. */
internal object ReadingSelectionBarPointerHandler : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // requireUnconsumed = false also catches downs a child already consumed. Consuming the
        // down keeps it from reaching handlers that skip consumed events.
        awaitEachGesture { awaitFirstDown(requireUnconsumed = false).consume() }
    }
}
