package com.bradania.zotero.cite.styles

import java.io.File

/** Merges each fetched item with its previously cached entry and writes the result back to the cache. */
internal fun ZoteroCitationSource.refreshCache(
    items: List<ZoteroFormattedItem>,
    style: CitationStyle,
    kept: Map<String, ZoteroCitationCache.Entry>,
    groupId: String?,
    root: File,
) {
    // Items without a cached entry merge against null. Each item is stored on its own, so a
    // failure partway leaves earlier items already written.
    items.forEach {
        ZoteroCitationCache.store(ZoteroCitationCache.merged(it, style, kept[it.key]), it.key, groupId, root)
    }
}
