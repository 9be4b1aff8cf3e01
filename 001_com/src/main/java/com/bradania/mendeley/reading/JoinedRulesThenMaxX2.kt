package com.bradania.mendeley.reading

import kotlin.comparisons.compareValues

/**
 * Breaks ties of the previous comparator by right edge.
 */
internal class JoinedRulesThenMaxX2(private val previous: Comparator<Box>) :
    Comparator<Box> {
    override fun compare(a: Box, b: Box): Int {
        val primary = previous.compare(a, b)
        // The right edge is consulted only when the previous comparator reports a tie, so earlier
        // keys stay dominant.
        return if (primary != 0) primary else compareValues(a.maxX, b.maxX)
    }
}
