package com.bradania.mendeley.reading

import kotlin.comparisons.compareValues

/** Orders line indices by descending `top` of the referenced line. */
internal class EquationClusterTopComparator(
    private val lines: List<DocumentStructureEstimator.Line>,
) : Comparator<Int> {
    /**
     * Arguments are swapped for descending order; tops 5 and 9 put the index of 9 first.
     */
    override fun compare(a: Int, b: Int): Int =
        compareValues(lines[b].top, lines[a].top)
}
