/*
 * Wraps ReaderState.noteSearched as a no-argument callback object.
 */
package com.bradania.desktop.reader

private class NoteSearchedAction(
    private val state: ReaderState,
) : () -> Unit {
    override fun invoke() {
        state.noteSearched()
    }
}
