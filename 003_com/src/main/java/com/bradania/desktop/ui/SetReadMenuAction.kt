/*
 * Works the same as SetReadAction: the Boolean given at call time goes to setRead together with
 * the held document.
 */
package com.bradania.desktop.ui

import com.bradania.desktop.library.DesktopLibrary
import com.bradania.mendeley.mendeley.MendeleyClient

private class SetReadMenuAction(
    private val library: DesktopLibrary,
    private val doc: MendeleyClient.RemoteDocument,
) : (Boolean) -> Unit {
    override fun invoke(read: Boolean) {
        library.setRead(doc, read)
    }
}
