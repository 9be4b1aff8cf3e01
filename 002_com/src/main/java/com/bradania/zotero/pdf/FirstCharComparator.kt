package com.bradania.zotero.pdf

/// Orders fragments by the index of their first character.
class FirstCharComparator : Comparator<LineFragment> {
    /**
     * Fragments with equal first character indices compare as equal, so a stable sort keeps their
     * order.
     */
    override fun compare(a: LineFragment, b: LineFragment): Int =
        compareValues(a.firstChar, b.firstChar)
}
