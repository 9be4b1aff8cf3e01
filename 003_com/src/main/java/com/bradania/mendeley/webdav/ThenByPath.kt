package com.bradania.mendeley.webdav

/**
 * A tie under [previous] is broken by the path.
 */
class ThenByPath<T>(private val previous: Comparator<T>) : Comparator<T> {
    /**
     * Paths break ties, so different items compare as equal only if their paths match.
     */
    override fun compare(
        a: T,
        b: T,
    ): Int =
        previous.compare(a, b).takeUnless { it == 0 }
            ?: compareValues((a as WebDavItem).path, (b as WebDavItem).path)
}
