package com.bradania.mendeley.webdav

/**
 * Newest on top; the server may know when, and may not.
 *
 * @param comparator orders the modification times, which may be null.
 */
class SortByModifiedDescending<T>(private val comparator: Comparator<Long?>) : Comparator<T> {
    /**
     * The arguments are swapped to reverse the order; where null times go is up to the comparator.
     */
    override fun compare(
        a: T,
        b: T,
    ): Int =
        comparator
            .compare((b as WebDavItem).modified, (a as WebDavItem).modified)
}
