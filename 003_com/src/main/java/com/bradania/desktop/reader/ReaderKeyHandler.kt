/*
 * Adapts reader shortcuts to a Compose key listener: each event goes to handleReaderKey with the
 * current textFocused value and an onGoTo that sets goToOpen to true, and its result is returned
 * unchanged.
 */
package com.bradania.desktop.reader

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.type
import kotlinx.coroutines.CoroutineScope

/** Klávesové zkratky v okně reader. */
class ReaderKeyHandler(
    private val state: ReaderState,
    private val scope: CoroutineScope,
    private val textFocused: MutableState<Boolean>,
    private val goToOpen: MutableState<Boolean>,
) : (KeyEvent) -> Boolean {

    override fun invoke(event: KeyEvent): Boolean {
        val handled = handleReaderKey(
            state = state,
            event = event,
            textFocused = textFocused.value,
            scope = scope,
            onGoTo = { goToOpen.value = true },
        )
        // An unhandled key-down in READING mode with the READING split side active calls
        // requestFocus on the state; key-up events and other modes never do.
        if (!handled
            && event.type == KeyEventType.KeyDown
            && state.mode == ReaderState.Mode.READING
            && state.splitSide == ReaderState.SplitSide.READING
        ) {
            state.requestFocus()
        }
        return handled
    }
}
