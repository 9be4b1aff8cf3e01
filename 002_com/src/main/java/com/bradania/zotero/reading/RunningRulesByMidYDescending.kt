/*
 * Orders map entries by their RulePlace key's midY, largest first; the entry values never affect
 * order.
 */
package com.bradania.zotero.reading

import kotlin.comparisons.compareValues

internal class RunningRulesByMidYDescending :
    Comparator<Map.Entry<FigureRegionDetector.RulePlace, *>> {
    override fun compare(
        a: Map.Entry<FigureRegionDetector.RulePlace, *>,
        b: Map.Entry<FigureRegionDetector.RulePlace, *>,
    ): Int = compareValues(b.key.midY, a.key.midY)
}
