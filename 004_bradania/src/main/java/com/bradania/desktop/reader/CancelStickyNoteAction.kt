/*
 * A no-argument callable that forwards each invocation to cancelStickyNote on its ReaderState.
 */
package com.bradania.desktop.reader

internal class CancelStickyNoteAction(private val receiver: ReaderState) : () -> Unit {
    override fun invoke() {
        receiver.cancelStickyNote()
    }

}
