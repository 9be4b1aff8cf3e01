package com.bradania.mendeley.reading

import kotlin.comparisons.compareValues

/**
 * Extends a Y sort with a left-edge tie-break.
 */
internal class UncaptionedRuleFramesThenMinX(private val previous: Comparator<Box>) :
    Comparator<Box> {
    override fun compare(a: Box, b: Box): Int {
        val primary = previous.compare(a, b)
        // The left edge is consulted only when the previous comparator ties, keeping row order
        // primary.
        return if (primary != 0) primary else compareValues(a.minX, b.minX)
    }
}
