package com.bradania.desktop.reading

/**
 * A point in the reading text: an item index and a character offset into that item. Ordered by
 * item index, then by offset.
 */
data class ReadingCaret(val itemIndex: Int, val offset: Int) : Comparable<ReadingCaret> {
    /**
     * Offsets only compete within one item: (2, 0) sorts after (1, 50).
     */
    override fun compareTo(other: ReadingCaret): Int =
        if (itemIndex != other.itemIndex) itemIndex.compareTo(other.itemIndex)
        else offset.compareTo(other.offset)
}
