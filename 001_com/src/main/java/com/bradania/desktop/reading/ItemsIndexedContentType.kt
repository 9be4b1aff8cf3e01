/*
 * Returns a null content type for every index, after first reading that item.
 */
package com.bradania.desktop.reading

private class ItemsIndexedContentType(
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
