/*
 * Orders boxes by midY descending, so midY 7 sorts before 2.
 */
package com.bradania.zotero.reading

import kotlin.comparisons.compareValues

internal class JoinedRulesByMidYDescendingSecond : Comparator<Box> {
    override fun compare(a: Box, b: Box): Int = compareValues(b.midY, a.midY)
}
