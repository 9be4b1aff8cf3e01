package com.bradania.desktop.reading

import com.bradania.mendeley.reading.ReadingBookmark

/** Orders bookmarks by where their anchor block sits in [items]. */
class ReadingBookmarkOrder(private val items: List<ReadingItem>) : Comparator<ReadingBookmark> {
    /**
     * Each comparison scans items linearly. Two bookmarks whose blocks are both missing compare
     * equal.
     */
    override fun compare(a: ReadingBookmark, b: ReadingBookmark): Int = orderOf(a).compareTo(orderOf(b))

    // A bookmark whose block is not in the list sorts last.
    private fun orderOf(bookmark: ReadingBookmark): Int =
        items.indexOfFirst { it.id == bookmark.blockId }.takeIf { it >= 0 } ?: Int.MAX_VALUE
}
