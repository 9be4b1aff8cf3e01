/*
 * Renders one lazy-list entry per index of items: invoke draws a document row with its state,
 * selection flag and per-document handlers, while Content draws the same entry as a subcollection
 * row with its folder count. Both methods read items by index, so callers must pass an index
 * within items. The visible list is used only to decide which row gets the hint anchor.
 */
package com.bradania.desktop.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.bradania.desktop.library.DesktopLibrary
import com.bradania.desktop.library.RowState
import com.bradania.desktop.ui.help.hintAnchor
import com.bradania.mendeley.help.HintId
import com.bradania.mendeley.mendeley.MendeleyAnnotationMirror
import com.bradania.mendeley.mendeley.MendeleyClient

// One row per document. Only the first visible row carries the library-row-menu
// hint anchor.
private class LibraryPanelItemContent(
    private val items: List<MendeleyClient.RemoteDocument>,
    private val visible: List<MendeleyClient.RemoteDocument>,
    private val library: DesktopLibrary,
    private val selectedId: MutableState<String?>,
    private val openRow: (MendeleyClient.RemoteDocument, RowState) -> Unit,
    private val collectionFor: MutableState<PendingCollection?>,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        val doc = items[index]
        // The anchor goes on the row whose id matches the first entry of visible, not of items;
        // every other row gets a plain Modifier.
        Box(if (doc.id == visible.firstOrNull()?.id) Modifier.hintAnchor(HintId.LIBRARY_ROW_MENU) else Modifier) {
            val state = library.rowState(doc.id)
            val selected = doc.id == librarySelectedId(selectedId)
            // Row handlers, remembered per document.
            val onSelect = remember(selectedId, doc) { libraryRowAction1(doc, selectedId) }; val onOpen = openRow
            // Each handler is rebuilt only when its remember keys change, so switching to another
            // library rebuilds the restore, purge, archive and similar handlers for every row.
            val onRestore = remember(library, doc) { libraryRowAction2(library, doc) }; val onPurge = remember(library, doc) { libraryRowAction3(library, doc) }
            val onAddToCollection = remember(doc) { libraryRowAction4(doc, collectionFor) }; val onArchive = remember(library, doc) { libraryRowAction5(library, doc) }
            val onUnarchive = remember(library, doc) { libraryRowAction6(library, doc) }; val onReclassify = remember(library, doc) { libraryRowAction7(library, doc) }
            // inCollection depends only on whether the library is scoped to a folder, so it has
            // the same value for every row.
            val onRemoveFromLibrary = remember(library, doc) { libraryRowAction8(library, doc) }; val inCollection = library.folderId != null
            // A null group id is passed to libraryKey as is.
            val libraryKey = MendeleyAnnotationMirror.libraryKey(library.group?.id)
            LibraryRow(doc, state, selected, onSelect, onOpen, onRestore, onPurge,
                onAddToCollection, onArchive, onUnarchive, onReclassify, onRemoveFromLibrary, inCollection, libraryKey)
        }
    }

    @Composable
    fun LazyItemScope.Content(index: Int) {
        // Here the items entry is treated as a folder, and its id feeds both the count and the
        // remembered action.
        val folder = items[index]
        // The row's click action is remembered per library and folder.
        SubcollectionRow(
            folder,
            library.folderCount(folder.id),
            remember(library, folder) { subcollectionAction(library, folder) },
        )
    }
}
