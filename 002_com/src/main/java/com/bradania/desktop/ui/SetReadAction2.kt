/*
 * Takes a Boolean at call time and passes it, together with the fixed document, to library.setRead
 * for either value.
 */
package com.bradania.desktop.ui

import com.bradania.desktop.library.DesktopLibrary
import com.bradania.zotero.zotero.ZoteroClient

internal class SetReadAction2(
    private val library: DesktopLibrary,
    private val doc: ZoteroClient.RemoteDocument,
) : (Boolean) -> Unit {

    override fun invoke(on: Boolean) {
        library.setRead(doc, on)
    }
}
