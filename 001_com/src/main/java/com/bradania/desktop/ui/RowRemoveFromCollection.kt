/*
 * Keeps one document with the library, so a row can call removeFromCollection on it without
 * passing arguments.
 */
package com.bradania.desktop.ui

import com.bradania.desktop.library.DesktopLibrary
import com.bradania.mendeley.mendeley.MendeleyClient.RemoteDocument

private class RowRemoveFromCollection(private val library: DesktopLibrary, private val doc: RemoteDocument) : () -> Unit { override fun invoke() { library.removeFromCollection(doc) } }
