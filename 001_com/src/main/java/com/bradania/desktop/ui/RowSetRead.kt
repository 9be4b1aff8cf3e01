/*
 * Takes the read flag when called and passes it, with the row's document, to library.setRead.
 */
package com.bradania.desktop.ui

import com.bradania.desktop.library.DesktopLibrary
import com.bradania.mendeley.mendeley.MendeleyClient.RemoteDocument

private class RowSetRead(private val library: DesktopLibrary, private val doc: RemoteDocument) : (Boolean) -> Unit { override fun invoke(read: Boolean) { library.setRead(doc, read) } }
