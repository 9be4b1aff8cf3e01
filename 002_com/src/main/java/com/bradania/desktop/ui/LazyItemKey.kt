package com.bradania.desktop.ui

/**
 * Maps a lazy list index to the key of the item at that index.
 */
class LazyItemKey<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    /**
     * The index must be within items, otherwise this throws.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
