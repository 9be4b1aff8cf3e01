/*
 * Adapts a per-row key function into an index lookup over the outline rows, where the index must
 * be in range.
 */
package com.bradania.desktop.reader

class OutlineListKey(
    private val key: (ReaderState.OutlineRow) -> Any,
    private val items: List<ReaderState.OutlineRow>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
