package com.bradania.mendeley.webdav

/**
 * Puts the folders above the files; items of the same kind compare as equal.
 */
class SortByFolder<T> : Comparator<T> {
    /**
     * False sorts before true, so negating isFolder puts folders first.
     */
    override fun compare(
        a: T,
        b: T,
    ): Int = compareValues(!(a as WebDavItem).isFolder, !(b as WebDavItem).isFolder)
}
