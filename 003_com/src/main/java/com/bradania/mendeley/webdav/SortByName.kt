package com.bradania.mendeley.webdav

/**
 * Orders items by their names.
 *
 * @param comparator orders the names.
 */
class SortByName<T>(private val comparator: Comparator<in String>) : Comparator<T> {
    /**
     * Both items must be WebDavItem, or the cast throws ClassCastException.
     */
    override fun compare(
        a: T,
        b: T,
    ): Int = comparator.compare((a as WebDavItem).name, (b as WebDavItem).name)
}
