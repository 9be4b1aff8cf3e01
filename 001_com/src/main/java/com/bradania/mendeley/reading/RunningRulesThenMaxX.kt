package com.bradania.mendeley.reading

import kotlin.comparisons.compareValues

/**
 * Breaks ties of the previous comparator by the rule place's right edge.
 */
internal class RunningRulesThenMaxX(
    private val previous: Comparator<Map.Entry<FigureRegionDetector.RulePlace, *>>,
) : Comparator<Map.Entry<FigureRegionDetector.RulePlace, *>> {
    override fun compare(
        a: Map.Entry<FigureRegionDetector.RulePlace, *>,
        b: Map.Entry<FigureRegionDetector.RulePlace, *>,
    ): Int {
        val primary = previous.compare(a, b)
        // Falls back to the key's right edge only on a tie, so equal earlier keys order by where
        // they end.
        return if (primary != 0) primary else compareValues(a.key.maxX, b.key.maxX)
    }
}
