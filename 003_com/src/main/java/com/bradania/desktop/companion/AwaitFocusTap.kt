package com.bradania.desktop.companion

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass

/**
 * Waits for the first pointer press, observed in the [PointerEventPass.Initial] pass and
 * regardless of whether it was already consumed, then calls the current focus callback.
 */
suspend fun AwaitPointerEventScope.awaitFocusTap(currentOnFocus: State<() -> Unit>) {
    // Listening in the Initial pass with consumed downs allowed means a child that handles the
    // press still triggers focus.
    awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
    // Reading the State at call time invokes the latest callback, not the one captured when the
    // gesture loop began.
    currentOnFocus.value()
}
