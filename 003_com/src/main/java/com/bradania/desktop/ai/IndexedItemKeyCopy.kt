/*
 * Index-based adapter returning the key function's result for items[index].
 */
package com.bradania.desktop.ai

private class IndexedItemKeyCopy(
    private val key: (Any?) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
