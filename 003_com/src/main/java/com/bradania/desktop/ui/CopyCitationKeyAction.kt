/*
 * Asks the library to copy a document's citation key, either at once through copyCitationKey or
 * later through the private action that holds the document.
 */
package com.bradania.desktop.ui

import com.bradania.desktop.library.DesktopLibrary
import com.bradania.mendeley.mendeley.MendeleyClient

private class CopyCitationKeyAction(
    private val library: DesktopLibrary,
    private val doc: MendeleyClient.RemoteDocument,
) : () -> Unit {
    override fun invoke() {
        library.copyCitationKey(doc)
    }
}

internal fun copyCitationKey(library: DesktopLibrary, doc: MendeleyClient.RemoteDocument) {
    library.copyCitationKey(doc)
}
