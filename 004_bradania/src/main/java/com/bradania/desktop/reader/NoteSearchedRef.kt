package com.bradania.desktop.reader

/** A bound reference to [ReaderState.noteSearched]. */
internal class NoteSearchedRef(private val receiver: ReaderState) : () -> Unit {
    /**
     * Each call forwards to noteSearched on the captured receiver.
     */
    override fun invoke() = receiver.noteSearched()
}
