/*
 * Shows the library's documents as a lazily scrolled column, one LibraryRow per document, spaced
 * 10 dp apart. Each row reads its sync state from the library by document id and is marked
 * selected when that id matches the id read from the shared selection state. Most row callbacks
 * come from row*Action helpers and are remembered, keyed on the library, the document or the
 * selection state. Soft delete is offered only when the library has a folder id.
 */
package com.bradania.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp
import com.bradania.desktop.library.DesktopLibrary
import com.bradania.desktop.library.ListInputs
import com.bradania.mendeley.mendeley.MendeleyAnnotationMirror
import com.bradania.mendeley.mendeley.MendeleyClient

@Composable
internal fun LibraryList(
    library: DesktopLibrary,
    selectedIdDelegate: MutableState<*>,
    onOpen: (MendeleyClient.RemoteDocument, DocumentPageCache.DocSource) -> Unit,
    listed: ListInputs,
    documents: List<MendeleyClient.RemoteDocument>,
    list: LazyListState,
    collectionFor: MutableState<*>,
) {
    LazyColumn(state = list, verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // Rows are keyed by document id, so scroll position and remembered callbacks follow a
        // document when the list reorders, and ids must be unique within the list.
        items(
            documents,
            key = { it.id },
            contentType = { "doc" },
        ) { doc ->
            val state = library.rowState(doc.id)
            // Re-evaluated on every composition of the row, so a change in the shared selection
            // state restyles the matching row.
            val isSelected = doc.id == libraryPanelSelectedId(selectedIdDelegate)
            // Row callbacks are remembered per document so unchanged rows keep the same instances.
            val onSelect = remember(selectedIdDelegate, doc) { rowSelectAction(doc, selectedIdDelegate) }
            // The library key is built from the group id, which is null when the library has no
            // group.
            LibraryRow(
                document = doc,
                syncState = state,
                isSelected = isSelected,
                onSelect = onSelect,
                onOpenAttempt = libraryPanelAttempt(listed, onOpen, true),
                onOpen = remember(library, doc) { rowOpenAction(library, doc) },
                onDropHighlightsOnNote = remember(library, doc) { rowDropAction(library, doc) },
                onAddToCollection = remember(doc) { rowCollectionAction(doc, collectionFor) },
                onRetryDownload = remember(library, doc) { rowAction5(library, doc) },
                onAddTag = remember(library, doc) { rowAction6(library, doc) },
                onRemoveTag = remember(library, doc) { rowAction7(library, doc) },
                onSoftDelete = remember(library, doc) { rowAction8(library, doc) },
                canSoftDelete = library.folderId != null,
                libraryKey = MendeleyAnnotationMirror.libraryKey(library.group?.id),
            )
        }
    }
}
