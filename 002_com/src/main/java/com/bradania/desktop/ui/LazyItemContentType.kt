package com.bradania.desktop.ui

/**
 * Maps a lazy list index to the content type of the item at that index.
 */
class LazyItemContentType<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    /**
     * A null content type is passed through unchanged.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
