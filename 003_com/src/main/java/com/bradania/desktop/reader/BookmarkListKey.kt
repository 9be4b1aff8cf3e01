/*
 * Returns the key that the wrapped function computes for the indexed item.
 */
package com.bradania.desktop.reader

class BookmarkListKey(val key: Function1<Any?, Any>, val items: List<Any?>) : Function1<Int, Any> {
    override fun invoke(index: Int): Any{
        return key.invoke(items[index])
    }
}
