/*
 * Binds a library and a document, so one Boolean argument sets that document's read flag through
 * the library.
 */
package com.bradania.desktop.ui

import com.bradania.desktop.library.DesktopLibrary
import com.bradania.mendeley.mendeley.MendeleyClient

private class SetReadAction(
    private val library: DesktopLibrary,
    private val doc: MendeleyClient.RemoteDocument,
) : (Boolean) -> Unit {
    override fun invoke(read: Boolean) {
        library.setRead(doc, read)
    }
}
