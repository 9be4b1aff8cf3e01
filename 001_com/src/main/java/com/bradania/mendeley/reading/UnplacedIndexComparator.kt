package com.bradania.mendeley.reading

/** Orders [ReadingInkPlacement.Unplaced] strokes by their index. */
internal class UnplacedIndexComparator : Comparator<ReadingInkPlacement.Unplaced> {
    /**
     * Ascending by index; equal indices compare as 0, so their relative order depends on the sort
     * used.
     */
    override fun compare(a: ReadingInkPlacement.Unplaced, b: ReadingInkPlacement.Unplaced): Int =
        a.index.compareTo(b.index)
}
