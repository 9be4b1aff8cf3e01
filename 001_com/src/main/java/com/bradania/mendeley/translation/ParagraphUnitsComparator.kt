package com.bradania.mendeley.translation

import kotlin.collections.firstOrNull

// Orders units by the position of their first block; unknown blocks count as position 0.
class ParagraphUnitsComparator(
    private val position: HashMap<String?, Int>,
) : Comparator<ReadingTranslationUnit> {
    override fun compare(a: ReadingTranslationUnit, b: ReadingTranslationUnit): Int {
        // Units with no blocks look up the null key, so a position stored under null ranks them;
        // otherwise they tie with position 0.
        return (position[a.blockIDs.firstOrNull()] ?: 0) compareTo (position[b.blockIDs.firstOrNull()] ?: 0)
    }
}
