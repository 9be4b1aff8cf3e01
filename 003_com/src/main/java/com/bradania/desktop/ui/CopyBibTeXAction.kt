/*
 * Asks the library to copy a document's BibTeX, either at once through copyBibTeX or later through
 * the private action that holds the document.
 */
package com.bradania.desktop.ui

import com.bradania.desktop.library.DesktopLibrary
import com.bradania.mendeley.mendeley.MendeleyClient

private class CopyBibTeXAction(
    private val library: DesktopLibrary,
    private val doc: MendeleyClient.RemoteDocument,
) : () -> Unit {
    override fun invoke() {
        library.copyBibTeX(doc)
    }
}

internal fun copyBibTeX(library: DesktopLibrary, doc: MendeleyClient.RemoteDocument) {
    library.copyBibTeX(doc)
}
