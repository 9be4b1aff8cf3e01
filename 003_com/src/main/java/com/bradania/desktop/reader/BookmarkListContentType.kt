/*
 * Looks up the item at an index and returns the content type computed for it.
 */
package com.bradania.desktop.reader

class BookmarkListContentType(private val contentType: Function1<Any?, Any?>,
                              private val items: List<Any?>) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
