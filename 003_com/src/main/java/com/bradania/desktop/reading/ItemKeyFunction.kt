/*
 * Looks up each index's key by passing the index with its item.
 */
package com.bradania.desktop.reading

private class ItemKeyFunction(
    private val key: (Int, Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
