package com.bradania.mendeley.reading

import kotlin.comparisons.compareValues

/**
 * Orders boxes by vertical midpoint, top to bottom.
 */
internal class JoinedRulesMidYDescending1 : Comparator<Box> {
    /**
     * b before a makes this descending: the larger page-space midY comes first.
     */
    override fun compare(a: Box, b: Box): Int = compareValues(b.midY, a.midY)
}
