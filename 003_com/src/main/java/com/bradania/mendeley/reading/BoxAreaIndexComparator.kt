package com.bradania.mendeley.reading

/**
 * Orders box indices by ascending area of the boxes they point to in [rects].
 */
class BoxAreaIndexComparator(private val rects: List<Box>) : Comparator<Int> {
    /**
     * Every index must be valid in rects, or the lookup throws.
     */
    override fun compare(a: Int, b: Int): Int = compareValues(rects[a].area, rects[b].area)
}
