package com.bradania.mendeley.reading

import kotlin.comparisons.compareValues

/**
 * Orders boxes left to right by their left edge.
 */
internal class JoinedRulesMinXComparator : Comparator<Box> {
    /**
     * Equal left edges compare as 0, leaving their order to the sort's stability.
     */
    override fun compare(a: Box, b: Box): Int = compareValues(a.minX, b.minX)
}
