package com.bradania.desktop.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.bradania.desktop.library.DesktopLibrary
import com.bradania.zotero.zotero.ZoteroClient

/**
 * Renders one row of the library panel; index must lie within items, or items[index] throws.
 */
private class LibraryPanelItemContent(
    private val items: List<ZoteroClient.RemoteFolder>,
    private val library: DesktopLibrary,
) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        val folder = items[index]
        val count = library.folderCount(folder.id)
        // Keyed on library and folder so the same open action survives recomposition and is
        // rebuilt only when either changes.
        val openSubcollection = remember(library, folder) {
            SubcollectionOpenAction(library, folder)
        }
        SubcollectionRow(folder, count, openSubcollection)
    }
}
