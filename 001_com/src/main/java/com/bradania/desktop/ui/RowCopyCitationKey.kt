/*
 * Lets a list row trigger copyCitationKey for its own document through a plain no-argument
 * callback.
 */
package com.bradania.desktop.ui

import com.bradania.desktop.library.DesktopLibrary
import com.bradania.mendeley.mendeley.MendeleyClient.RemoteDocument

private class RowCopyCitationKey(private val library: DesktopLibrary, private val doc: RemoteDocument) : () -> Unit { override fun invoke() { library.copyCitationKey(doc) } }
