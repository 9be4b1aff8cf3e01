package com.bradania.mendeley.annotations

import kotlin.comparisons.compareValues

/**
 * Extends an ordering: returns the previous result if they differ, otherwise breaks the tie by who
 * starts further left.
 */
class TextRangeThenByComparator(private val thisThenBy: Comparator<AnnotationPosition>) :
    Comparator<AnnotationPosition> {
    override fun compare(a: AnnotationPosition, b: AnnotationPosition): Int {
        val previousCompare = thisThenBy.compare(a, b)
        if (previousCompare != 0) {
            return previousCompare
        }
        // Uses the smaller X so ranges drawn right-to-left still tie-break on their leftmost edge.
        return compareValues(minOf(a.topLeftX, a.bottomRightX), minOf(b.topLeftX, b.bottomRightX))
    }
}
