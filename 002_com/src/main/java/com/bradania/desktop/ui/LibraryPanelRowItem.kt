/*
 * Renders one entry of a lazy library list by looking up the document at an index and wiring the
 * shared row composable to library helpers. The class holds the full item list, the visible
 * subset, the library, and shared MutableState for selection and the move target, so row actions
 * and recomposition use the same state.
 */
package com.bradania.desktop.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.bradania.desktop.library.DesktopLibrary
import com.bradania.desktop.ui.help.hintAnchor
import com.bradania.zotero.help.HintId
import com.bradania.zotero.zotero.ZoteroClient

class LibraryPanelRowItem(
    private val items: List<ZoteroClient.RemoteDocument>,
    private val visible: List<ZoteroClient.RemoteDocument>,
    private val library: DesktopLibrary,
    private val selectedId: MutableState<String?>,
    private val openRow: (ZoteroClient.RemoteDocument, Boolean) -> Unit,
    private val collectionFor: MutableState<ZoteroClient.RemoteDocument?>,
    private val onLocate: (ZoteroClient.RemoteDocument) -> Unit,
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        // index must lie within items or this throws; visible is consulted only for the hint
        // anchor.
        val doc = items[index]
        Box(
            // Only the first visible row carries the row-menu hint anchor.
            if (doc.id == visible.firstOrNull()?.id) {
                Modifier.hintAnchor(HintId.LIBRARY_ROW_MENU)
            } else {
                Modifier
            },
        ) {
            // The row shows as selected only when selectedId holds this document's id, and moving
            // is offered only while library.folderId is non-null.
            LibraryRow(
                doc = doc,
                live = library.rowState(doc.id),
                selected = doc.id == selectedId.value,
                onToggle = { toggleSelection(doc, selectedId) },
                onOpen = openRow,
                onRevealCached = { revealRow(library, doc) },
                onDownload = { moveRow(library, doc, it) },
                onMove = { chooseCollection(doc, collectionFor) },
                onDelete = { removeRow(library, doc) },
                onCopy = { copyRow(library, doc) },
                onShare = { shareRow(library, doc) },
                onExport = { exportRow(library, doc) },
                canMove = library.folderId != null,
                onViewRemote = { setFolder(library, it) },
                showViewRemote = library.showsOnWebDav(doc, library.rowState(doc.id)),
                onLocate = libraryPanelLocate(onLocate, library, doc),
            )
        }
    }
}
