package com.bradania.zotero.zotero

/** Orders int arrays by their first element, highest first. */
class RemovingFromRunsComparator<T> : Comparator<IntArray> {
    /**
     * Throws on an empty array; arrays with equal first elements compare as equal.
     */
    override fun compare(a: IntArray, b: IntArray) =
        compareValues(b[0], a[0])
}
