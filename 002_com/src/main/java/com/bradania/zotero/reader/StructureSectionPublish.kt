package com.bradania.zotero.reader

import com.bradania.zotero.reading.StructureMention

/**
 * The rows [named] merges with the [deposited] ids, each titled from the
 * cached entry when there is one; delegates to [StructureRows.merge].
 */
internal fun StructureSection.rowsFor(
    named: List<StructureMention>,
    deposited: List<String>,
): List<StructureRow> = StructureRows.merge(named, deposited) { id -> cachedTitle(id) }

/**
 * Null when there is no lookup or no cached entry, leaving the row untitled.
 */
private fun StructureSection.cachedTitle(id: String): String? =
    lookup?.cachedEntry(id)?.title
