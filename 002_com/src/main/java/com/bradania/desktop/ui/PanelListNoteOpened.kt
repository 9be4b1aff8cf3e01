/*
 * Wraps DesktopLibrary.noteOpened as a (String) -> Unit callback that passes each key through
 * unchanged.
 */
package com.bradania.desktop.ui

import com.bradania.desktop.library.DesktopLibrary

private class PanelListNoteOpened(
    private val library: DesktopLibrary,
) : (String) -> Unit {
    override fun invoke(key: String) { library.noteOpened(key) }
}
