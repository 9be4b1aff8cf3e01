package com.bradania.zotero.reading

/**
 * Orders unplaced ink by its index.
 */
class ReadingUnplacedInkGroupsComparator : java.util.Comparator<ReadingInkPlacement.Unplaced> {
    /**
     * Only the index is compared, so two groups with the same index compare equal whatever else
     * differs.
     */
    override fun compare(a: ReadingInkPlacement.Unplaced, b: ReadingInkPlacement.Unplaced): Int =
        a.index.compareTo(b.index)
}
