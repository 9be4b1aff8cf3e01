/*
 * Pairs a library with one fixed document as a no-argument callback that passes it to
 * copyCitationKey.
 */
package com.bradania.desktop.ui

import com.bradania.desktop.library.DesktopLibrary
import com.bradania.zotero.zotero.ZoteroClient

internal class CopyCitationKeyAction2(
    private val library: DesktopLibrary,
    private val doc: ZoteroClient.RemoteDocument,
) : () -> Unit {

    override fun invoke() {
        library.copyCitationKey(doc)
    }
}
