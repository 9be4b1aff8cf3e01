/*
 * A callback bound only to the library that takes the document at call time and passes just its id
 * to toggleStar.
 */
package com.bradania.desktop.ui

import com.bradania.desktop.library.DesktopLibrary
import com.bradania.zotero.zotero.ZoteroClient

internal class ToggleStarAction(
    private val library: DesktopLibrary,
) : (ZoteroClient.RemoteDocument) -> Unit {

    override fun invoke(it: ZoteroClient.RemoteDocument) {
        library.toggleStar(it.id)
    }
}
