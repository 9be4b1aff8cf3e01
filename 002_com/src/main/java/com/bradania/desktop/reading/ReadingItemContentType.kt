package com.bradania.desktop.reading

import com.bradania.zotero.reading.ReadingItem

class ReadingItemContentType(
    private val items: List<ReadingItem>,
) : (Int) -> Any? {
    // All items share the default content type.
    override fun invoke(index: Int): Any? {
        // Reading the item keeps an out-of-range index throwing, as the key function does.
        items[index]
        return null
    }
}
