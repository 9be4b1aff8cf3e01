/*
 * This holds only the library, receives a document on each call and forwards that document's id to
 * toggleStar.
 */
package com.bradania.desktop.ui

import com.bradania.desktop.library.DesktopLibrary
import com.bradania.zotero.zotero.ZoteroClient

internal class ToggleStarAction2(
    private val library: DesktopLibrary,
) : (ZoteroClient.RemoteDocument) -> Unit {

    override fun invoke(it: ZoteroClient.RemoteDocument) {
        library.toggleStar(it.id)
    }
}
