/*
 * Checks that the bullet rows of a slide, given as start offsets within a block's text, become
 * separate units that stay after the block before them.
 */
package com.bradania.mendeley.translation

import kotlin.test.Test
import kotlin.test.assertEquals

/** How a page's blocks become translation units, in reading order. */
class ReadingTranslationUnitsTest {
    /**
     * A minimal source block: a plain paragraph with no caption that does not continue into the
     * next block.
     */
    private class Block(override val id: String, override val text: String) : TranslationSourceBlock {
        override val type = "paragraph"
        override val captionText: String? = null
        override val continuesIntoNext = false
    }

    @Test
    fun aSlideListsItemsStayAfterTheBlocksBeforeIt() {
        val rows = listOf(
            "• The first point made on this slide",
            "• The second point made on this slide",
            "• The third point made on this slide",
        )
        // Each row starts one character past the previous row's end, because of the joining
        // newline. dropLast removes the offset past the last row, leaving one start per row: 0,
        // L1+1 and L1+L2+2.
        val starts = rows.runningFold(0) { at, row -> at + row.length + 1 }.dropLast(1)
        val items = listOf(
            Block("p1", "An opening sentence that stands above the list on the slide."),
            Block("p2", rows.joinToString("\n")),
        )
        val units = ReadingTranslationUnits.units(items, SlideDeckLines(lineStarts = mapOf("p2" to starts)))
        // The first row keeps the block's own id, p2; the later rows get #l1 and #l2.
        assertEquals(listOf("p1", "p2", "p2#l1", "p2#l2"), units.map { it.id })
    }
}
