/*
 * Pairs a library with one fixed document as a no-argument callback that passes it to
 * removeFromCollection.
 */
package com.bradania.desktop.ui

import com.bradania.desktop.library.DesktopLibrary
import com.bradania.zotero.zotero.ZoteroClient

internal class RemoveFromCollectionAction2(
    private val library: DesktopLibrary,
    private val doc: ZoteroClient.RemoteDocument,
) : () -> Unit {

    override fun invoke() {
        library.removeFromCollection(doc)
    }
}
