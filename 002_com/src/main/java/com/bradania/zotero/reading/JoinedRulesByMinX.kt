/*
 * Orders boxes by minX ascending, so minX 1 sorts before 3.
 */
package com.bradania.zotero.reading

import kotlin.comparisons.compareValues

internal class JoinedRulesByMinX : Comparator<Box> {
    override fun compare(a: Box, b: Box): Int = compareValues(a.minX, b.minX)
}
