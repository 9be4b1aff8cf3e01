package com.bradania.mendeley.reading

import kotlin.comparisons.compareValues

/**
 * Orders rule-framed boxes by vertical midpoint, top to bottom.
 */
internal class UncaptionedRuleFramesMidYDescending : Comparator<Box> {
    /**
     * b before a gives descending midY, so boxes higher on the page come first.
     */
    override fun compare(a: Box, b: Box): Int = compareValues(b.midY, a.midY)
}
