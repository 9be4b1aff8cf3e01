/*
 * Wraps library.moveToTrash for a fixed document, so a menu entry can fire it without passing
 * arguments.
 */
package com.bradania.desktop.ui

import com.bradania.desktop.library.DesktopLibrary
import com.bradania.mendeley.mendeley.MendeleyClient.RemoteDocument

private class MenuMoveToTrash(private val library: DesktopLibrary, private val doc: RemoteDocument) : () -> Unit { override fun invoke() { library.moveToTrash(doc) } }
