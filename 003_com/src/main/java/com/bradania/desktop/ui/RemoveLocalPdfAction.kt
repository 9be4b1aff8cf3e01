package com.bradania.desktop.ui

import com.bradania.desktop.library.DesktopLibrary
import com.bradania.mendeley.mendeley.MendeleyClient

/**
 * Removes the local PDF of the bound document through the library.
 */
private class RemoveLocalPdfAction(
    private val library: DesktopLibrary,
    private val doc: MendeleyClient.RemoteDocument,
) : () -> Unit {
    override fun invoke() {
        library.removeLocalPdf(doc)
    }
}
