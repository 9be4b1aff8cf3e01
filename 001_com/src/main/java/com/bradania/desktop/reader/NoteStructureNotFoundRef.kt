/*
 * Adapts ReaderState.noteStructureNotFound into a () -> Unit function value.
 */
package com.bradania.desktop.reader

internal class NoteStructureNotFoundRef(
    private val receiver: ReaderState,
) : () -> Unit {
    override fun invoke() {
        receiver.noteStructureNotFound()
    }
}
