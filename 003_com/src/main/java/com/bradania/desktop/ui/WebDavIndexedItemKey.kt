/*
 * Builds a lazy list key for an index by passing the index and its item to the supplied key
 * function.
 */
package com.bradania.desktop.ui

import com.bradania.mendeley.webdav.WebDavItem

private class WebDavIndexedItemKey(
    private val key: (Int, WebDavItem) -> Any,
    private val items: List<WebDavItem>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(index, items[index])
}
