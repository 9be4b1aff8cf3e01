/*
 * Asks the library to remove a document from a collection, either at once through
 * removeFromCollection or later through the private action that holds the document.
 */
package com.bradania.desktop.ui

import com.bradania.desktop.library.DesktopLibrary
import com.bradania.mendeley.mendeley.MendeleyClient

private class RemoveFromCollectionAction(
    private val library: DesktopLibrary,
    private val doc: MendeleyClient.RemoteDocument,
) : () -> Unit {
    override fun invoke() {
        library.removeFromCollection(doc)
    }
}

internal fun removeFromCollection(library: DesktopLibrary, doc: MendeleyClient.RemoteDocument) {
    library.removeFromCollection(doc)
}
