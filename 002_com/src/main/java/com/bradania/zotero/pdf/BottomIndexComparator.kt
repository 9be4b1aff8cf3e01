package com.bradania.zotero.pdf

/// Orders indices by the value each one selects in [bottom].
class BottomIndexComparator(private val bottom: FloatArray) : Comparator<Int> {
    /**
     * Both indices must be valid positions in bottom, or the lookup throws.
     */
    override fun compare(a: Int, b: Int): Int =
        compareValues(bottom[a], bottom[b])
}
