/*
 * Lets DesktopLibrary.noteOpened be passed as a (String) -> Unit callback, forwarding each id.
 */
package com.bradania.desktop.ui

import com.bradania.desktop.library.DesktopLibrary

internal class NoteOpenedRef(private val receiver: DesktopLibrary) : (String) -> Unit {
    override fun invoke(id: String) {
        receiver.noteOpened(id)
    }
}
