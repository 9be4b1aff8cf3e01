/*
 * Turns a key function that takes an index and an item into one that takes only a list index.
 */
package com.bradania.desktop.reading

import com.bradania.zotero.reading.ReadingItem

class ReadingItemKeyFunction(
    private val key: (Int, ReadingItem) -> Any,
    private val items: List<ReadingItem>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
