package com.bradania.mendeley.translation

import kotlin.ranges.IntRange

/** Orders verbatim character ranges by where they start. */
internal class VerbatimRangesComparator : Comparator<IntRange> {
    /**
     * Ranges that start at the same index compare as equal, whatever their ends. A stable sort
     * then keeps their input order.
     */
    override fun compare(a: IntRange, b: IntRange): Int = a.first.compareTo(b.first)
}
