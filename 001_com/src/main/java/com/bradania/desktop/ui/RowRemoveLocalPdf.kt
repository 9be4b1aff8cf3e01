/*
 * A no-argument row action that forwards its document to the library's removeLocalPdf.
 */
package com.bradania.desktop.ui

import com.bradania.desktop.library.DesktopLibrary
import com.bradania.mendeley.mendeley.MendeleyClient.RemoteDocument

private class RowRemoveLocalPdf(private val library: DesktopLibrary, private val doc: RemoteDocument) : () -> Unit { override fun invoke() { library.removeLocalPdf(doc) } }
