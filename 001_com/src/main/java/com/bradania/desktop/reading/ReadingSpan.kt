package com.bradania.desktop.reading

import com.bradania.desktop.reading.ReadingItem

/** The slice [start, end) of one reading item's text. */
data class ReadingSpan(val itemIndex: Int, val item: ReadingItem, val start: Int, val end: Int) {
    /**
     * A null item text is read as empty, so start and end must both be 0 then.
     */
    val text: String get() = (item.text ?: "").substring(start, end)
}
