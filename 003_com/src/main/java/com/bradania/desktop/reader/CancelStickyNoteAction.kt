/*
 * Function object that cancels the sticky note on its reader state.
 */
package com.bradania.desktop.reader

private class CancelStickyNoteAction(
    private val receiver: ReaderState,
) : () -> Unit {
    override fun invoke() = receiver.cancelStickyNote()
}
