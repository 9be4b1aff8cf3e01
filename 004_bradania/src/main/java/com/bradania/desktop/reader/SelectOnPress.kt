package com.bradania.desktop.reader

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass

internal class SelectOnPress(
    private val selectPane: () -> Unit,
) {
    /** Selects the pane on any press, seen in the initial pass; the event still passes on to the content. */
    suspend fun AwaitPointerEventScope.awaitGesture() {
        // With the initial pass and requireUnconsumed false, presses already consumed by the
        // content still select the pane.
        awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
        selectPane()
    }
}
