package com.bradania.desktop.ui

import com.bradania.desktop.library.DesktopLibrary
import com.bradania.mendeley.mendeley.MendeleyClient

/**
 * Copies the BibTeX entry of the bound document through the library.
 */
private class CopyBibTeXAction(
    private val library: DesktopLibrary,
    private val doc: MendeleyClient.RemoteDocument,
) : () -> Unit {
    override fun invoke() {
        library.copyBibTeX(doc)
    }
}
