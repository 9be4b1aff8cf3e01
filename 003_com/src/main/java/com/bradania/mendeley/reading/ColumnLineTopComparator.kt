/*
 * Sorts lines so the largest top comes first, by passing the arguments to compareValues in swapped
 * order.
 */
package com.bradania.mendeley.reading

import kotlin.comparisons.compareValues

/** Orders lines by descending `top`. */
internal class ColumnLineTopComparator : Comparator<DocumentStructureEstimator.Line> {
    override fun compare(
        a: DocumentStructureEstimator.Line,
        b: DocumentStructureEstimator.Line,
    ): Int = compareValues(b.top, a.top)
}
