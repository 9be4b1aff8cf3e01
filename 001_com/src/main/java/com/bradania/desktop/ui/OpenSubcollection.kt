/*
 * Holds a folder and, when run, passes only that folder's id to the library's openSubcollection.
 */
package com.bradania.desktop.ui

import com.bradania.desktop.library.DesktopLibrary
import com.bradania.mendeley.mendeley.MendeleyClient.RemoteFolder

private class OpenSubcollection(private val library: DesktopLibrary, private val folder: RemoteFolder) : () -> Unit { override fun invoke() { library.openSubcollection(folder.id) } }
