/*
 * Routes each key event to handleReaderKey and returns whether it was handled. It passes along the
 * current text-field focus and a callback that opens the go-to prompt.
 */
package com.bradania.desktop.reader

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.type

import kotlinx.coroutines.CoroutineScope

internal class ReaderKeyHandler(
    private val state: ReaderState,
    private val scope: CoroutineScope,
    private val textFocusedDelegate: MutableState<Boolean>,
    private val goToOpenDelegate: MutableState<Boolean>,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        // Both delegates are read on every event, so focus or prompt changes made after
        // construction are seen.
        val handled = handleReaderKey(
            state = state,
            event = event,
            textFieldFocused = textFocusedDelegate.value,
            scope = scope,
            openGoToPrompt = { goToOpenDelegate.value = true },
        )
        // An unhandled key press while reading on the reading side hands the
        // keyboard back to the reader.
        if (!handled && event.type == KeyEventType.KeyDown &&
            state.mode == ReaderState.Mode.READING &&
            state.splitSide == ReaderState.SplitSide.READING
        ) {
            state.requestFocus()
        }
        // Returning false lets the key event continue to other handlers.
        return handled
    }
}
