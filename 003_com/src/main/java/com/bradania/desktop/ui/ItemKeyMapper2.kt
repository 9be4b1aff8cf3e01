/*
 * Maps an index to key(items[index]) for a list of any type.
 */
package com.bradania.desktop.ui

class ItemKeyMapper2<T>(private val key: ((T) -> Any), items: List<T>) : (Int) -> Any {
    val items = items

    override operator fun invoke(index: Int) = key(items[index])
}
