package com.bradania.mendeley.annotations

import kotlin.comparisons.compareValues

/**
 * Compares annotation positions by the larger of their two Y coordinates, largest first.
 */
class TextRangeDescendingComparator : Comparator<AnnotationPosition> {
    override fun compare(a: AnnotationPosition, b: AnnotationPosition): Int {
        // Arguments are swapped so larger values sort first; a range spanning Y 10 to 40 precedes
        // one spanning 5 to 30.
        return compareValues(maxOf(b.topLeftY, b.bottomRightY), maxOf(a.topLeftY, a.bottomRightY))
    }
}
