/*
 * Wraps LibraryPanelState.toggle as a no-argument callback; each call toggles the panel once.
 */
package com.bradania.desktop.ui

private class PanelToggleFirst(
    private val panel: LibraryPanelState,
) : () -> Unit {
    override fun invoke() { panel.toggle() }
}
