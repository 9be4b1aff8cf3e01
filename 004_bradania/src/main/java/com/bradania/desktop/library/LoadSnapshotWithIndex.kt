/*
 * Pairs the stored snapshot for a key with an index of its documents, prepared for the given sort.
 */
package com.bradania.desktop.library

import com.bradania.zotero.library.LibraryCatalogStore

/**
 * Reads a workspace snapshot and builds its sorted index.
 */
internal suspend fun loadSnapshotWithIndex(
    library: DesktopLibrary,
    key: String,
    sort: DesktopLibrary.Sort,
): Pair<LibraryCatalogStore.Snapshot?, CatalogIndex> {
    val snapshot = library.store.load(key)
    // With no snapshot, the index is built from an empty list.
    val documents = snapshot?.documents.orEmpty()
    return snapshot to CatalogIndex(shareRepeatedValues(documents)).prepare(sort)
}
