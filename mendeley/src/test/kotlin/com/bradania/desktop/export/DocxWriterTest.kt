/*
 * Writes note outlines to Word bytes with DocxWriter, reads them back with DocxParser and compares
 * each paragraph as a pair of heading level and text, where level 0 is body text. The checks cover
 * a heading, an ampersand and a fenced code line; an unresolved citation key listed under a
 * level-2 References heading; and two SectionExtractor classes giving the same number to the last
 * section.
 */
package com.bradania.desktop.export

import com.bradania.desktop.companion.DocxParser
import com.bradania.desktop.companion.NoteOutline
import com.bradania.desktop.companion.RichBlock
import com.bradania.mendeley.cite.styles.CitationStyle
import com.bradania.mendeley.cite.styles.ThemeCitations
import org.json.JSONArray
import org.json.JSONObject
import kotlin.test.Test
import kotlin.test.assertEquals

class DocxWriterTest {

    private fun paragraphs(bytes: ByteArray) =
        DocxParser.parse(bytes).blocks.filterIsInstance<RichBlock.Paragraph>().map { it.heading to it.text }

    @Test
    fun themeExportsAsWordDocumentThatReadsBack() {
        val outline = NoteOutline.parse("# Methods\n\nWe measured x & y.\n\n```\nif a < b\n```\n")
        val bytes = DocxWriter.write(outline, null, "References")
        // "x & y" and "a < b" carry characters that XML must escape, so equal text shows they
        // survive writing and reading; the fence lines leave only the code line as a plain
        // paragraph.
        assertEquals(listOf(1 to "Methods", 0 to "We measured x & y.", 0 to "if a < b"), paragraphs(bytes))
    }

    @Test
    fun unresolvedCitationStaysVisibleUnderReferences() {
        val outline = NoteOutline.parse("As shown [@smith2020, p. 3].\n")
        val citations = ThemeCitations(CitationStyle.APA, listOf("smith2020"), emptyMap())
        val bytes = DocxWriter.write(outline, citations, "References")
        assertEquals(
            listOf(0 to "As shown [@smith2020, p. 3].", 2 to "References", 0 to "[@smith2020]"),
            paragraphs(bytes),
        )
    }

    @Test
    fun aHeadingOpeningWithTheArticleAKeepsTheDecimalOutline() {
        // "A Simple Baseline" has no number, and the expected "3" shows it does not reset the
        // decimal sequence.
        val headings = listOf("1 Introduction", "2 Method", "A Simple Baseline", "3 Results")
            .mapIndexed { i, t -> JSONObject().put("kind", "heading").put("text", t).put("order", i) }
        val ast = JSONObject().put("blocks", JSONArray(headings))
        assertEquals("3", SectionExtractor.parse(ast).sections.last().number)
        assertEquals("3", com.bradania.mendeley.export.SectionExtractor.parse(ast).sections.last().number)
    }
}
