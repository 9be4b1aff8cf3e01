/*
 * Summarizes what one sync pass changed in the catalog and decides whether the stored catalog
 * needs rewriting.
 */
package com.bradania.zotero.library

import com.bradania.zotero.zotero.ZoteroClient

data class CatalogChanges(
    val changedPapers: Int = 0,
    val isPartial: Boolean = false,
    val collectionsChanged: Boolean = false,
    val deletedItemKeys: Set<String> = emptySet(),
) {
    /**
     * Deleted keys count only when they match a current document's id or fileId.
     */
    fun touchCatalog(documents: List<ZoteroClient.RemoteDocument>): Boolean =
        changedPapers > 0 || isPartial || collectionsChanged || deletedItemKeys.any { key ->
            documents.any { doc -> doc.id == key || doc.fileId == key }
        }
}
