package com.bradania.mendeley.mendeley

/**
 * Orders ranges by their start, the last one first.
 */
private class FirstDescendingComparator<T> : Comparator<IntRange> {
    /**
     * Arguments are swapped, so a later start sorts first; equal starts compare equal.
     */
    override fun compare(a: IntRange, b: IntRange) = compareValues(b.first, a.first)
}
