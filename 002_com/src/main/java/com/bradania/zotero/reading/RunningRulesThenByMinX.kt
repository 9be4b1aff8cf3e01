/*
 * Orders map entries by RulePlace key, using the wrapped comparator first and then the key's minX
 * ascending; values are ignored.
 */
package com.bradania.zotero.reading

import kotlin.comparisons.compareValues

internal class RunningRulesThenByMinX(
    private val previousComparator:
        Comparator<Map.Entry<FigureRegionDetector.RulePlace, *>>,
) : Comparator<Map.Entry<FigureRegionDetector.RulePlace, *>> {
    override fun compare(
        a: Map.Entry<FigureRegionDetector.RulePlace, *>,
        b: Map.Entry<FigureRegionDetector.RulePlace, *>,
    ): Int {
        val previousCompare =
            previousComparator.compare(a, b)
        return if (previousCompare != 0) {
            previousCompare
        } else {
            // Reached only when the wrapped comparator ties, so a key with minX 1 precedes one
            // with minX 4.
            compareValues(a.key.minX, b.key.minX)
        }
    }
}
