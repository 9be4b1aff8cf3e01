package com.bradania.desktop.library

import com.bradania.mendeley.library.LibraryCatalogStore

// Loads the stored catalog for the key and indexes its documents for the sort.
private suspend fun DesktopLibrary.loadSnapshot(
    key: String,
    sort: DesktopLibrary.Sort,
): Pair<LibraryCatalogStore.Snapshot?, CatalogIndex> {
    val snapshot = store.load(key)
    // A missing snapshot yields null paired with an index over an empty list.
    return snapshot to CatalogIndex(shareRepeatedValues(snapshot?.documents.orEmpty())).prepare(sort)
}
