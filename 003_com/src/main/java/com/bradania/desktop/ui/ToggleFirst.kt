/*
 * Adapts LibraryPanelState.toggle into a no-argument callback; each call toggles once.
 */
package com.bradania.desktop.ui

internal class ToggleFirst(private val receiver: LibraryPanelState) : () -> Unit {
    override fun invoke() {
        receiver.toggle()
    }
}
