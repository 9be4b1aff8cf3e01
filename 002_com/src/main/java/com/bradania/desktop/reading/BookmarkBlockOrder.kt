package com.bradania.desktop.reading

import com.bradania.mendeley.reading.ReadingBookmark
import com.bradania.zotero.reading.ReadingItem

/**
 * Bookmarkek sorrendje a dokumentumban: a `blockId` indexe a listában.
 */
class BookmarkBlockOrder(private val items: List<ReadingItem>) : Comparator<ReadingBookmark> {

    /**
     * Ties, including two bookmarks with unknown blockIds, compare as equal, so a stable sort
     * keeps their original relative order.
     */
    override fun compare(a: ReadingBookmark, b: ReadingBookmark): Int {
        return blockRank(a).compareTo(blockRank(b))
    }

    private fun blockRank(bookmark: ReadingBookmark): Int {
        // Linear scan per comparison, so sorting n bookmarks costs about n log n times the list
        // length.
        val idx = items.indexOfFirst { it.id == bookmark.blockId }
        return if (idx < 0) Int.MAX_VALUE else idx  // ismeretlen blockId a lista végére
    }
}
