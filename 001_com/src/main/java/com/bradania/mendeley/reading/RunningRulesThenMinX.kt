package com.bradania.mendeley.reading

import kotlin.comparisons.compareValues

/**
 * Breaks ties of the previous comparator by the rule place's left edge.
 */
internal class RunningRulesThenMinX(
    private val previous: Comparator<Map.Entry<FigureRegionDetector.RulePlace, *>>,
) : Comparator<Map.Entry<FigureRegionDetector.RulePlace, *>> {
    override fun compare(
        a: Map.Entry<FigureRegionDetector.RulePlace, *>,
        b: Map.Entry<FigureRegionDetector.RulePlace, *>,
    ): Int {
        val primary = previous.compare(a, b)
        // Falls back to the key's left edge only on a tie, so two places with equal midY run left
        // to right.
        return if (primary != 0) primary else compareValues(a.key.minX, b.key.minX)
    }
}
