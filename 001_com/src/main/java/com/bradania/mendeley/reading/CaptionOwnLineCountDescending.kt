package com.bradania.mendeley.reading

import kotlin.comparisons.compareValues

/**
 * `sortedByDescending { it.midY }` as a named comparator: orders boxes by vertical
 * midpoint, top to bottom.
 */
internal class CaptionOwnLineCountDescending : Comparator<Box> {
    /**
     * Arguments are swapped so a larger midY sorts first, which puts the box nearer the page top
     * first.
     */
    override fun compare(a: Box, b: Box): Int = compareValues(b.midY, a.midY)
}
