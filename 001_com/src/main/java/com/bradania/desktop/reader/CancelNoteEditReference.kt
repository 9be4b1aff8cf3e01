package com.bradania.desktop.reader

/** Calls [ReaderState.cancelNoteEdit] on the given state. */
internal class CancelNoteEditReference(
    private val state: ReaderState,
) : () -> Unit {
    /**
     * A named class, unlike a lambda, gives equality by instance and a readable type.
     */
    override fun invoke() {
        state.cancelNoteEdit()
    }
}
