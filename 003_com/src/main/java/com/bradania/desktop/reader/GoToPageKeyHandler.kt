/*
 * Handles key events for the go-to-page input, returning true only for keys it acts on so other
 * keys pass through.
 */
package com.bradania.desktop.reader

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.input.TextFieldValue

private class GoToPageKeyHandler(
    private val onDismiss: () -> Unit,
    private val text: MutableState<TextFieldValue>,
    private val state: ReaderState,
) : (KeyEvent) -> Boolean {
    override fun invoke(e: KeyEvent): Boolean {
        // Acting only on key-down makes each press submit or dismiss once, not again on key-up.
        if (e.type != KeyEventType.KeyDown) return false
        return when (e.key) {
            Key.Enter, Key.NumPadEnter -> {
                submitGoToPage(onDismiss, text, state)
                true
            }
            // Escape closes without submitting.
            Key.Escape -> {
                onDismiss()
                true
            }
            else -> false
        }
    }
}
