package com.bradania.mendeley.pdf

/**
 * Sorts line fragments by ascending left coordinate of each rect.
 */
private class LinesLambdaComparator : Comparator<LineFragment> {
    override fun compare(a: LineFragment, b: LineFragment) = compareValues(a.rect.left, b.rect.left)
}
