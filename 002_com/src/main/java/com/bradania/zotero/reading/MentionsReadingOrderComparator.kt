package com.bradania.zotero.reading

/** Orders structure-mention blocks by their reading order. */
class MentionsReadingOrderComparator : Comparator<StructureMention.Block> {
    /**
     * Ties in reading order compare equal, so sorting keeps their incoming order only if the sort
     * is stable.
     */
    override fun compare(a: StructureMention.Block, b: StructureMention.Block) =
        compareValues(a.readingOrder, b.readingOrder)
}
