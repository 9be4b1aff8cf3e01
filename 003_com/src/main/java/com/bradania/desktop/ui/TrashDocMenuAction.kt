/*
 * Works the same as TrashDocAction: each call runs moveToTrash on the library for the held
 * document.
 */
package com.bradania.desktop.ui

import com.bradania.desktop.library.DesktopLibrary
import com.bradania.mendeley.mendeley.MendeleyClient

private class TrashDocMenuAction(
    private val library: DesktopLibrary,
    private val doc: MendeleyClient.RemoteDocument,
) : () -> Unit {
    override fun invoke() {
        library.moveToTrash(doc)
    }
}
