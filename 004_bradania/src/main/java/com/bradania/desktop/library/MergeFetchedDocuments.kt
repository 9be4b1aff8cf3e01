package com.bradania.desktop.library

import com.bradania.zotero.zotero.ZoteroClient

/**
 * Builds the sorted index of the fetched documents.
 */
internal fun mergeFetchedDocuments(
    fetched: List<ZoteroClient.RemoteDocument>,
    sort: DesktopLibrary.Sort,
    trashIds: Set<String>,
): CatalogIndex {
    // Documents in the trash are left out.
    val next = fetched.filterNot { it.id in trashIds }
    // Trash filtering happens before indexing, so trashed documents never reach the index or its
    // sort.
    return CatalogIndex(shareRepeatedValues(next)).prepare(sort)
}
