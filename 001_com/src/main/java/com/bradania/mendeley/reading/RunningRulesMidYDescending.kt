package com.bradania.mendeley.reading

import kotlin.comparisons.compareValues

/**
 * Orders running rules by vertical position, top to bottom.
 */
internal class RunningRulesMidYDescending :
    Comparator<Map.Entry<FigureRegionDetector.RulePlace, *>> {
    /**
     * Only the key's position is compared; entry values are ignored, so entries with equal midY
     * tie.
     */
    override fun compare(
        a: Map.Entry<FigureRegionDetector.RulePlace, *>,
        b: Map.Entry<FigureRegionDetector.RulePlace, *>,
    ): Int = compareValues(b.key.midY, a.key.midY)
}
