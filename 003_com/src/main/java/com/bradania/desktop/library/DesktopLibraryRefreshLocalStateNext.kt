package com.bradania.desktop.library

/**
 * Membership test for the next local state: a document id counts when
 * [index] contains it.
 */
internal fun refreshLocalStateNext(index: CatalogIndex): (String) -> Boolean =
    { id -> index.contains(id) }
