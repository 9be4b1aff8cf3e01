/*
 * Holds a library and a document, so invoking the action moves that document to trash through the
 * library.
 */
package com.bradania.desktop.ui

import com.bradania.desktop.library.DesktopLibrary
import com.bradania.mendeley.mendeley.MendeleyClient

private class TrashDocAction(
    private val library: DesktopLibrary,
    private val doc: MendeleyClient.RemoteDocument,
) : () -> Unit {
    override fun invoke() {
        library.moveToTrash(doc)
    }
}
