/*
 * Maps a list index to the content type of its item.
 */
package com.bradania.desktop.ui

class LibraryPanelItemsContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
