/*
 * Builds Compose row content for two lazy lists. A lambda turns a document index into a
 * LibraryRow, reading that document's row state from DesktopLibrary and binding each row action to
 * a library call for that document. A class turns a folder index into a SubcollectionRow with its
 * count and an open action. Both read their list by index, so the index must lie within it.
 */
package com.bradania.desktop.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.bradania.desktop.library.DesktopLibrary
import com.bradania.desktop.library.ListInputs
import com.bradania.zotero.zotero.ZoteroClient

// Row content for each document of the library list.
private fun libraryPanelRowContent(
    items: List<ZoteroClient.RemoteDocument>,
    library: DesktopLibrary,
    selectedId: MutableState<String?>,
    listInputs: ListInputs,
    onOpen: (ZoteroClient.RemoteDocument, Boolean) -> Unit,
    collectionFor: MutableState<ZoteroClient.RemoteDocument?>,
    onLocate: (ZoteroClient.RemoteDocument) -> Unit,
): @Composable LazyItemScope.(Int) -> Unit = @Composable { index: Int ->
    val doc = items[index]
    val rowState = library.rowState(doc.id)
    val isSelected = doc.id == selectedId.value
    // Rebuilt only when selectedId or doc changes. Selecting writes this document's id into the
    // shared state, so on recomposition isSelected is true for this row alone.
    val onSelect = remember(selectedId, doc) { { selectedId.value = doc.id } }
    val attemptOpen = libraryPanelAttempt(listInputs, onOpen, true)
    val onReset = remember(library, doc) { { library.resetSyncError(doc) } }
    // The force flag comes from the row and goes unchanged to reissueSync.
    val onReissue = remember(library, doc) { { force: Boolean -> library.reissueSync(doc, force) } }
    val onChooseCollections = remember(doc) { { collectionFor.value = doc } }
    val onRemove = remember(library, doc) { { library.removeFromLibrary(doc) } }
    val onDelete = remember(library, doc) { { library.deleteFromZotero(doc) } }
    val onPush = remember(library, doc) { { library.pushEdits(doc) } }
    val onPull = remember(library, doc) { { library.pullZoteroVersion(doc) } }
    // WebDAV actions are offered only when the library has a folderId; a null folderId reports not
    // ready.
    val webDav = library.folderId != null
    val addToWebDav = remember(library) { { target: ZoteroClient.RemoteDocument -> library.addToWebDav(target) } }
    LibraryRow(
        doc = doc,
        rowState = rowState,
        isSelected = isSelected,
        onSelect = onSelect,
        onOpen = attemptOpen,
        onAnnotate = onReset,
        onReannotate = onReissue,
        onChooseCollections = onChooseCollections,
        onRemoveFromLibrary = onRemove,
        onDeleteFromZotero = onDelete,
        onPushEdits = onPush,
        onPullZoteroVersion = onPull,
        webDavReady = webDav,
        onAddToWebDav = addToWebDav,
        onDeleteFromWebDav = library.showsOnWebDav(doc, library.rowState(doc.id)),
        onLocate = libraryPanelLocate(onLocate, library, doc),
    )
}

private class LibraryPanelItemContent(
    private val items: List<ZoteroClient.RemoteFolder>,
    private val library: DesktopLibrary,
) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        val folder = items[index]
        val count = library.folderCount(folder.id)
        // Remembered per library and folder, so recompositions of the row reuse one action object.
        val openSubcollection = remember(library, folder) {
            SubcollectionOpenAction(library, folder)
        }
        SubcollectionRow(folder, count, openSubcollection)
    }
}
