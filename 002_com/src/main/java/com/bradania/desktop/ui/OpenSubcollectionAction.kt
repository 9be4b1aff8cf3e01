package com.bradania.desktop.ui

import com.bradania.desktop.library.DesktopLibrary
import com.bradania.zotero.zotero.ZoteroClient

/**
 * Per-row "open subcollection" action: opens the given remote folder as a
 * subcollection of the library.
 */
internal class OpenSubcollectionAction(
    private val library: DesktopLibrary,
    private val folder: ZoteroClient.RemoteFolder,
) : () -> Unit {
    /**
     * Only the folder's id is passed on, so the action captures this folder when the row is built
     * and later edits to the row don't change its target.
     */
    override fun invoke() = library.openSubcollection(folder.id)
}
