package com.bradania.desktop.reading

import com.bradania.zotero.reading.ReadingItem

/**
 * Kijelölés két kurzorpozíció között: az [anchor] és a [focus] közül a kisebb
 * a kezdet, a nagyobb a vég, akár több blokkon át.
 */
data class ReadingColumnSelection(val anchor: ReadingCaret, val focus: ReadingCaret) {
    /**
     * Relies on ReadingCaret being Comparable; ordering is by its compareTo, with anchor and focus
     * possibly reversed.
     */
    val start: ReadingCaret get() = minOf(anchor, focus)
    val end: ReadingCaret get() = maxOf(anchor, focus)

    /**
     * Blokkonkénti kijelölt tartományok: az első blokk a kezdő offsettől, az
     * utolsó a záró offsetig, a közbülsők teljes hosszban. A hiányzó és nem
     * szöveges blokkok kimaradnak.
     */
    fun spans(items: List<ReadingItem>): List<ReadingSpan> {
        val s = start
        val e = end
        val out = ArrayList<ReadingSpan>()
        // Inclusive range: a selection within one block visits only that index, and both boundary
        // rules then apply to it.
        for (i in s.itemIndex..e.itemIndex) {
            val item = items.getOrNull(i) ?: continue
            if (!ReadingText.isText(item)) continue
            val text = item.text ?: ""
            // Offsets are clamped to the text length, so a caret past the end, e.g. offset 50 on a
            // 30-char block, stops at 30.
            val from = if (i == s.itemIndex) s.offset.coerceIn(0, text.length) else 0
            val to = if (i == e.itemIndex) e.offset.coerceIn(0, text.length) else text.length
            // Empty ranges are dropped, so a collapsed caret (anchor equals focus) yields no
            // spans.
            if (to > from) out.add(ReadingSpan(i, item, from, to))
        }
        return out
    }

    /** Érinti-e a kijelölés a blokkot? */
    fun contains(itemIndex: Int): Boolean = itemIndex in start.itemIndex..end.itemIndex

    companion object {
        /** Az egész blokkot lefedő kijelölés. */
        fun block(itemIndex: Int, item: ReadingItem) = ReadingColumnSelection(
            anchor = ReadingCaret(itemIndex, 0),
            focus = ReadingCaret(itemIndex, (item.text ?: "").length),
        )
    }
}
