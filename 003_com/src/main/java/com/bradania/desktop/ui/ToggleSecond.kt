/*
 * Another () -> Unit adapter for toggle, which, while compact, may raise the library first.
 */
package com.bradania.desktop.ui

internal class ToggleSecond(private val receiver: LibraryPanelState) : () -> Unit {
    override fun invoke() {
        receiver.toggle()
    }
}
