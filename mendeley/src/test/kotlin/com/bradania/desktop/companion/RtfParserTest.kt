/*
 * Checks that RTF text ending without \par still becomes a paragraph and keeps the \qc centering
 * set before it.
 */
package com.bradania.desktop.companion

import kotlin.test.Test
import kotlin.test.assertEquals

class RtfParserTest {

    @Test
    fun lastParagraphWithoutParKeepsItsAlignment() {
        val document = RtfParser.parse("{\\rtf1\\ansi\\qc Centered title}".toByteArray())
        val paragraphs = document.blocks.filterIsInstance<RichBlock.Paragraph>()
        assertEquals(listOf("Centered title"), paragraphs.map { it.text })
        assertEquals(RichBlock.Align.CENTER, paragraphs.single().align)
    }
}
