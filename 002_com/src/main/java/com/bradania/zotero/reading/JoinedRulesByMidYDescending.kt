/*
 * Orders boxes by midY descending, so midY 9 sorts before 4.
 */
package com.bradania.zotero.reading

import kotlin.comparisons.compareValues

internal class JoinedRulesByMidYDescending : Comparator<Box> {
    override fun compare(a: Box, b: Box): Int = compareValues(b.midY, a.midY)
}
