/*
 * Pairs a reading item with its list position and a character range, start inclusive and end
 * exclusive, whose text is cut from the item on every read.
 */
package com.bradania.desktop.reading

import com.bradania.zotero.reading.ReadingItem

data class ReadingSpan(
    val itemIndex: Int,
    val item: ReadingItem,
    val start: Int,
    val end: Int,
) {
    /**
     * A null item text counts as empty, so any span other than 0..0 throws
     * StringIndexOutOfBoundsException.
     */
    val text: String
        get() = item.text.orEmpty().substring(start, end)
}
