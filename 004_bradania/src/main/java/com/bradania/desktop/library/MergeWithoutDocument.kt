package com.bradania.desktop.library

import com.bradania.zotero.zotero.ZoteroClient

/** Removes one document from the catalog and builds the sorted index of the rest. */
internal fun mergeWithoutDocument(
    library: DesktopLibrary,
    current: List<ZoteroClient.RemoteDocument>,
    doc: ZoteroClient.RemoteDocument,
    sort: DesktopLibrary.Sort,
): CatalogIndex {
    val next = library.withoutDocument(current, doc.id)
    // Removal happens before indexing, so the removed document is absent from the sorted result.
    return CatalogIndex(shareRepeatedValues(next)).prepare(sort)
}
