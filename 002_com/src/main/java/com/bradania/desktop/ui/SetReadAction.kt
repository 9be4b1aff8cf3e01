/*
 * A Boolean callback that forwards the flag with its bound document to library.setRead, covering
 * both true and false.
 */
package com.bradania.desktop.ui

import com.bradania.desktop.library.DesktopLibrary
import com.bradania.zotero.zotero.ZoteroClient

internal class SetReadAction(
    private val library: DesktopLibrary,
    private val doc: ZoteroClient.RemoteDocument,
) : (Boolean) -> Unit {

    override fun invoke(on: Boolean) {
        library.setRead(doc, on)
    }
}
