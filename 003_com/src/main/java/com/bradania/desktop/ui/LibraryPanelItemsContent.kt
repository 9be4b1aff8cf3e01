/*
 * Renders one library row for an index: it casts that items entry to a remote document, wraps the
 * row in a hint anchor when it is the first visible entry, and passes LibraryRow action objects
 * built from library, the selection state and collectionFor.
 */
package com.bradania.desktop.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.bradania.desktop.library.DesktopLibrary
import com.bradania.desktop.ui.help.hintAnchor
import com.bradania.mendeley.help.HintId
import com.bradania.mendeley.mendeley.MendeleyClient

/**
 * selectedId.value is read for every row, so changing it recomposes the rows that read it.
 */
class LibraryPanelItemsContent(
    private val items: List<Any?>,
    private val visible: List<Any?>,
    private val library: DesktopLibrary,
    private val selectedId: MutableState<String?>,
    private val onOpen: (Any?, Any?) -> Unit,
    private val collectionFor: MutableState<Any?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Each items entry must be a non-null RemoteDocument, or this cast throws.
        val doc = items[index] as MendeleyClient.RemoteDocument
        // Only the first visible row carries the row-menu hint anchor.
        val rowModifier =
            if (doc.id == (visible.firstOrNull() as MendeleyClient.RemoteDocument?)?.id) {
                Modifier.hintAnchor(HintId.LIBRARY_ROW_MENU)
            } else {
                Modifier
            }
        Box(modifier = rowModifier) {
            // remember reuses each action object until its keys change, and removing from a
            // collection is enabled only while library has a folderId.
            LibraryRow(
                doc = doc,
                state = library.rowState(doc.id),
                selected = doc.id == selectedId.value,
                onSelect = remember(selectedId, doc) { SelectRowAction(doc, selectedId) },
                onOpenViewer = onOpen,
                onOpenTab = remember(library, doc) { OpenRowAction(library, doc) },
                onShowOptions = remember(library, doc) { RowOptionsAction(library, doc) },
                onAddToCollection = remember(doc) { AddToCollectionAction(doc, collectionFor) },
                onRemoveFromCollection = remember(library, doc) { RemoveRowAction(library, doc) },
                onMoveToCollection = remember(library, doc) { MoveRowAction(library, doc) },
                onOpenShare = remember(library, doc) { ShareRowAction(library, doc) },
                onDelete = remember(library, doc) { DeleteRowAction(library, doc) },
                removeFromCollectionEnabled = library.folderId != null,
            )
        }
    }
}
