package com.bradania.mendeley.pdf

/** Descending: top of the page first. */
private class RowsDescendingComparator : Comparator<LineFragment> {
    /**
     * Arguments are swapped, so a larger top sorts earlier.
     */
    override fun compare(a: LineFragment, b: LineFragment) = compareValues(b.rect.top, a.rect.top)
}
