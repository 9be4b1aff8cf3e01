/*
 * Orders boxes by midY descending, so midY 8 sorts before 3.
 */
package com.bradania.zotero.reading

import kotlin.comparisons.compareValues

internal class UncaptionedRuleFramesByMidYDescending : Comparator<Box> {
    override fun compare(a: Box, b: Box): Int = compareValues(b.midY, a.midY)
}
