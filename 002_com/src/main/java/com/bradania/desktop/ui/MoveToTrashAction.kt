/*
 * Binds a library and one document into a no-argument callback that hands that document to
 * moveToTrash.
 */
package com.bradania.desktop.ui

import com.bradania.desktop.library.DesktopLibrary
import com.bradania.zotero.zotero.ZoteroClient

internal class MoveToTrashAction(
    private val library: DesktopLibrary,
    private val doc: ZoteroClient.RemoteDocument,
) : () -> Unit {

    override fun invoke() {
        library.moveToTrash(doc)
    }
}
