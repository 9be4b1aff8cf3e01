package com.bradania.mendeley.translation

import kotlin.collections.firstOrNull

// Orders units by the position of their first block; unknown blocks count as position 0.
class SieveUnitsComparator(
    private val position: HashMap<String?, Int>,
) : Comparator<ReadingTranslationUnit> {
    override fun compare(a: ReadingTranslationUnit, b: ReadingTranslationUnit): Int {
        // An empty blockIDs list looks up the null key; absent that entry it ties with unknown
        // blocks at 0.
        return (position[a.blockIDs.firstOrNull()] ?: 0) compareTo (position[b.blockIDs.firstOrNull()] ?: 0)
    }
}
