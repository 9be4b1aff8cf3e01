package com.bradania.zotero.cite.styles

import java.io.File

/** Loads the cached entries for [keys], skipping keys that have nothing cached. */
internal fun ZoteroCitationSource.keptEntries(
    keys: List<String>,
    groupId: String?,
    root: File,
) = keys.mapNotNull { key ->
    ZoteroCitationCache.load(key, groupId, root)?.let { key to it }
}.toMap()
