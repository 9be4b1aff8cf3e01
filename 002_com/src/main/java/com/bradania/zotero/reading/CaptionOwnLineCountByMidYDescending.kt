/*
 * Orders boxes by midY from largest to smallest, so 9 precedes 4.
 */
package com.bradania.zotero.reading

import kotlin.comparisons.compareValues

internal class CaptionOwnLineCountByMidYDescending : Comparator<Box> {
    override fun compare(a: Box, b: Box): Int = compareValues(b.midY, a.midY)
}
