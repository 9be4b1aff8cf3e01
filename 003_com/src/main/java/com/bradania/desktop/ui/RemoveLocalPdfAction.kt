/*
 * Asks the library to remove a document's local PDF, either at once through removeLocalPdf or
 * later through the private action that holds the document.
 */
package com.bradania.desktop.ui

import com.bradania.desktop.library.DesktopLibrary
import com.bradania.mendeley.mendeley.MendeleyClient

private class RemoveLocalPdfAction(
    private val library: DesktopLibrary,
    private val doc: MendeleyClient.RemoteDocument,
) : () -> Unit {
    override fun invoke() {
        library.removeLocalPdf(doc)
    }
}

internal fun removeLocalPdf(library: DesktopLibrary, doc: MendeleyClient.RemoteDocument) {
    library.removeLocalPdf(doc)
}
