package com.bradania.desktop.reading

/**
 * A selection over the reading items, running from the earlier of the two
 * carets to the later one. Within each covered item the selected range is
 * clamped to that item's text; non-text items and empty ranges are skipped.
 */
data class ReadingColumnSelection(
    val anchor: ReadingCaret,
    val focus: ReadingCaret,
) {
    /**
     * ReadingCaret must be Comparable for minOf/maxOf; the order of anchor and focus does not
     * matter, so a backwards drag gives the same start and end.
     */
    val start: ReadingCaret get() = minOf(anchor, focus)
    val end: ReadingCaret get() = maxOf(anchor, focus)

    /** Character range `[from, to)` per covered text item. */
    fun spans(items: List<ReadingItem>): List<ReadingSpan> {
        val s = start
        val e = end
        val out = mutableListOf<ReadingSpan>()
        // Indices past the end of items are skipped, so a selection left over from a longer list
        // never throws.
        for (ordinal in s.itemIndex..e.itemIndex) {
            val item = items.getOrNull(ordinal) ?: continue
            if (!ReadingText.isText(item)) continue
            val text = item.text.orEmpty()
            // Offsets are clamped to the item's text, e.g. offset 12 on a 5-character text becomes
            // 5 and that item yields no span.
            val from = if (ordinal == s.itemIndex) s.offset.coerceIn(0, text.length) else 0
            val to = if (ordinal == e.itemIndex) e.offset.coerceIn(0, text.length) else text.length
            // Zero-width ranges, such as a collapsed caret, produce no span.
            if (to > from) out += ReadingSpan(ordinal, item, from, to)
        }
        return out
    }

    /**
     * Checks only the item range, so a non-text item inside the selection counts as contained.
     */
    fun contains(itemIndex: Int): Boolean =
        itemIndex in start.itemIndex..end.itemIndex

    companion object {
        /** A selection covering the whole text of one item. */
        fun block(itemIndex: Int, item: ReadingItem): ReadingColumnSelection =
            ReadingColumnSelection(
                anchor = ReadingCaret(itemIndex, 0),
                focus = ReadingCaret(itemIndex, item.text.orEmpty().length),
            )
    }
}
