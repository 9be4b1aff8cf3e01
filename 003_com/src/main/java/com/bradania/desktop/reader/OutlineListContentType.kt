/*
 * Adapts a per-row content-type function into an index lookup over the outline rows, where the
 * index must be in range.
 */
package com.bradania.desktop.reader

class OutlineListContentType(
    private val contentType: (ReaderState.OutlineRow) -> Any?,
    private val items: List<ReaderState.OutlineRow>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
