/*
 * Key handler that closes the context menu on Escape; the Boolean result tells the caller whether
 * the event was handled.
 */
package com.bradania.desktop.ui

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

// Dismisses the menu on Escape key-down and consumes that event.
internal class ContextMenuEscapeListener(private val state: ContextMenuHostState) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        // Escape key-up returns false, so only one dismiss happens per press.
        if (event.type == KeyEventType.KeyDown && event.key == Key.Escape) {
            state.dismiss()
            return true
        }
        return false
    }
}
