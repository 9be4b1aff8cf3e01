package com.bradania.mendeley.library

import com.bradania.mendeley.mendeley.MendeleyClient

/**
 * Folds a delta into the catalogue: fetched documents replace those with the
 * same id, then every id in [dropIds] is removed.
 */
internal fun mergeCatalogDelta(
    existing: List<MendeleyClient.RemoteDocument>,
    delta: List<MendeleyClient.RemoteDocument>,
    dropIds: Set<String>,
): List<MendeleyClient.RemoteDocument> {
    // LinkedHashMap keeps existing documents in their original order; new ids from the delta are
    // appended at the end.
    val byId = LinkedHashMap<String, MendeleyClient.RemoteDocument>()
    existing.forEach { byId[it.id] = it }
    // A fetched document replaces the stored one but keeps its position, e.g. existing [a,b],
    // delta [b',c] gives [a,b',c].
    delta.forEach { byId[it.id] = it }
    // Drops run last, so a tombstone beats a document fetched in the same delta.
    dropIds.forEach { byId.remove(it) }
    return byId.values.toList()
}
