package com.bradania.zotero.reader

/** Orders indices by [previous], then by each index's value in [points]. */
class HighlightPenTraceMarksAlongRowsComparator(
    private val previous: Comparator<Int>,
    private val points: IntArray,
) : Comparator<Int> {
    /**
     * Ties in the row order fall back to the index's value in points, so marks within one row come
     * out left to right when points holds x positions.
     */
    override fun compare(a: Int, b: Int): Int {
        val byRow = previous.compare(a, b)
        if (byRow != 0) return byRow
        return points[a].compareTo(points[b])
    }
}
