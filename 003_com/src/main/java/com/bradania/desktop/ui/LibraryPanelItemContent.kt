/*
 * Renders one lazy-list row from an item index by taking the document at that index, reading its
 * row state from the library, and passing both to LibraryRow with a set of action callbacks.
 * Selection and the collection target live in shared MutableState objects, so a row's callbacks
 * write to state that other composables read.
 */
package com.bradania.desktop.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.bradania.desktop.library.DesktopLibrary
import com.bradania.mendeley.mendeley.MendeleyClient

// Content of one document row in the library list.
class LibraryPanelItemContent(items: List<MendeleyClient.RemoteDocument>, library: DesktopLibrary, selectedId: MutableState<String?>, onOpen: ((MendeleyClient.RemoteDocument, Boolean) -> Unit), collectionFor: MutableState<MendeleyClient.RemoteDocument?>
) : @Composable LazyItemScope.(Int) -> Unit {
    val items = items
    val library = library
    val selectedId = selectedId
    val onOpen = onOpen
    val collectionFor = collectionFor

    @Composable
    override fun invoke(
        itemScope: LazyItemScope,
        index: Int
    ) {
        // The index must be within items, so this list has to match the item count given to the
        // lazy list.
        val doc = items[index]
        val state = library.rowState(doc.id)
        val selected = doc.id == selectedId.value
        // Each callback is remembered with its inputs as keys, so the same lambda is reused across
        // recompositions until the document, library or state changes.
        val select = remember(selectedId, doc) {
            { selectRow(doc, selectedId) }
        }
        val open = remember(library, doc) {
            { openRow(library, doc) }
        }
        val toggle = remember(library, doc) {
            { checked: Boolean -> toggleRow(library, doc, checked) }
        }
        val setCollection = remember(doc) {
            { setCollectionFor(collectionFor, doc) }
        }
        val removeFromCollection = remember(library, doc) {
            { removeFromCollection(library, doc) }
        }
        val copyBibTeX = remember(library, doc) {
            { copyBibTeX(library, doc) }
        }
        val copyKey = remember(library, doc) {
            { copyCitationKey(library, doc) }
        }
        val removePdf = remember(library, doc) {
            { removeLocalPdf(library, doc) }
        }
        // The last argument tells LibraryRow whether library.folderId is set.
        LibraryRow(doc, state, selected, select, onOpen, open, toggle, setCollection, removeFromCollection, copyBibTeX, copyKey, removePdf, library.folderId !== null)
    }
}
