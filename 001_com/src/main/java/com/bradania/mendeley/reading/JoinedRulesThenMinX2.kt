package com.bradania.mendeley.reading

import kotlin.comparisons.compareValues

/**
 * Breaks ties of the previous comparator by left edge.
 */
internal class JoinedRulesThenMinX2(private val previous: Comparator<Box>) :
    Comparator<Box> {
    override fun compare(a: Box, b: Box): Int {
        val primary = previous.compare(a, b)
        // The left edge is consulted only when the previous comparator reports a tie, so it never
        // reorders distinct keys.
        return if (primary != 0) primary else compareValues(a.minX, b.minX)
    }
}
