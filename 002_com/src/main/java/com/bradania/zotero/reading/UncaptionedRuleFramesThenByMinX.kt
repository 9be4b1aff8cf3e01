/*
 * Adds a minX tie-break to a wrapped box comparator, whose nonzero result always wins.
 */
package com.bradania.zotero.reading

import kotlin.comparisons.compareValues

internal class UncaptionedRuleFramesThenByMinX(
    private val previousComparator: Comparator<Box>,
) : Comparator<Box> {
    override fun compare(a: Box, b: Box): Int {
        val previousCompare =
            previousComparator.compare(a, b)
        return if (previousCompare != 0) {
            previousCompare
        } else {
            // Reached only on a tie, so minX 2 sorts before minX 9.
            compareValues(a.minX, b.minX)
        }
    }
}
