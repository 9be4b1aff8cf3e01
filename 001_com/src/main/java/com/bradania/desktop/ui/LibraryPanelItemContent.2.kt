package com.bradania.desktop.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.bradania.desktop.library.DesktopLibrary
import com.bradania.mendeley.mendeley.MendeleyClient

/**
 * Draws one subcollection row per folder, reading the folder count from the library at each
 * composition.
 */
class LibraryPanelItemContent(
    private val items: List<MendeleyClient.RemoteFolder>,
    private val library: DesktopLibrary,
) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        // The index must be within items, or items[index] throws.
        val folder = items[index]
        // The row's click action is remembered per library and folder.
        SubcollectionRow(
            folder,
            library.folderCount(folder.id),
            remember(library, folder) { subcollectionAction(library, folder) },
        )
    }
}
