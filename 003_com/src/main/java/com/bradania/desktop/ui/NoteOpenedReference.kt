package com.bradania.desktop.ui

import com.bradania.desktop.library.DesktopLibrary

/** Reference to [DesktopLibrary.noteOpened]: records a note opened in the editor. */
internal class NoteOpenedReference(private val library: DesktopLibrary) : (String) -> Unit {
    /**
     * Forwards the name unchanged, letting the library be passed wherever a (String) -> Unit is
     * expected.
     */
    override fun invoke(name: String) = library.noteOpened(name)
}
