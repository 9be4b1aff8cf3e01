/*
 * Builds a one-page PDF by hand, opens it with PdfiumEngine, asks ReadingAstCache for the reading
 * AST and sorts the blocks by kind. The page is laid out so that the core's line rules must tell
 * 12-point bold headings from 10-point body text, join lines into paragraphs, split at a heading
 * and at a wider gap, and set the page number apart as running matter. The document is closed
 * before the assertions run.
 */
package com.bradania.zotero.reading

import com.bradania.zotero.core.CoreEntryPoints
import com.bradania.zotero.pdf.PdfiumEngine
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/** Reading mode's structure: the AST the reader builds from a PDF, through the core's line rules. */
class ReadingStructureTest {

    /** One page: a title, two numbered headings, three paragraphs of body text (the first two
     * parted by a wider gap) and a page number at the foot. Lines are (font, size, y, text). */
    private fun paper(): ByteArray {
        // Nine body lines, three for each paragraph. They contain no parentheses or backslashes,
        // which would break the PDF string literals built below.
        val body = listOf(
            "Reading research papers on a screen works best when the text is split into its parts",
            "so that headings, paragraphs and references can be found again and shown on their own",
            "without the running matter of the page. This short page is written to test just that.",
            "The second paragraph starts after a wider gap, as many papers set their paragraphs",
            "apart, and it carries on for two more lines of plain body text set at ten points so",
            "that the reader can tell its lines belong together and its end closes the sentence.",
            "The method reads every line of the page with its position, its size and its face, and",
            "then the rules of the core decide which lines join a paragraph and which open one, so",
            "the blocks come out in reading order with the headings that name their sections.",
        )
        // Each entry pairs (font, size, y) with its text. y counts up from the bottom of the page,
        // so a larger y sits higher.
        val lines = mutableListOf(
            Triple("F2", 18, 720) to "A Small Paper on Reading",
            Triple("F2", 12, 684) to "1 Introduction",
        )
        listOf(664, 652, 640).forEachIndexed { i, y -> lines += Triple("F1", 10, y) to body[i] }
        // Lines within a paragraph are 12 units apart, and the step from 640 to 616 is 24, twice
        // that. Only this wider gap divides the first two paragraphs.
        listOf(616, 604, 592).forEachIndexed { i, y -> lines += Triple("F1", 10, y) to body[3 + i] }
        // The Method heading sits 30 units below 592, and body text starts again 20 units below it
        // at 542.
        lines += Triple("F2", 12, 562) to "2 Method"
        listOf(542, 530, 518).forEachIndexed { i, y -> lines += Triple("F1", 10, y) to body[6 + i] }
        // The page number stands alone at y 40, far below the last body line at 518.
        lines += Triple("F1", 10, 40) to "1"
        // Each line is its own text object: choose font and size, move to x 72 and the line's y,
        // then show the string.
        val content = lines.joinToString("\n") { (f, text) ->
            "BT /${f.first} ${f.second} Tf 72 ${f.third} Td ($text) Tj ET"
        }
        // Objects are numbered from 1 in list order, so 2 0 R is the pages tree, 3 and 4 are the
        // fonts, 5 is the page and 6 is the content stream. F1 maps to Helvetica and F2 to
        // Helvetica-Bold.
        val objects = listOf(
            "<< /Type /Catalog /Pages 2 0 R >>",
            "<< /Type /Pages /Kids [5 0 R] /Count 1 >>",
            "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>",
            "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica-Bold >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Resources << /Font << /F1 3 0 R /F2 4 0 R >> >> /Contents 6 0 R >>",
            "<< /Length ${content.length} >>\nstream\n$content\nendstream",
        )
        val out = ByteArrayOutputStream()
        fun put(s: String) = out.write(s.toByteArray(Charsets.ISO_8859_1))
        put("%PDF-1.4\n")
        // Takes the current byte count as each object's offset before writing it; the
        // cross-reference table lists these offsets.
        val offsets = objects.mapIndexed { i, o -> out.size().also { put("${i + 1} 0 obj\n$o\nendobj\n") } }
        val xref = out.size()
        // Entry 0 is the table's fixed free head, so the table holds one more entry than there are
        // objects.
        put("xref\n0 ${objects.size + 1}\n0000000000 65535 f \n")
        // Each offset is written as ten zero-padded digits with generation 00000, the fixed width
        // that xref entries need.
        offsets.forEach { put("%010d 00000 n \n".format(it)) }
        // startxref holds the byte offset where the xref table begins, which lets a reader find
        // the table from the end of the file.
        put("trailer\n<< /Size ${objects.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n")
        return out.toByteArray()
    }

    @Test
    fun `reading mode finds the headings and paragraphs of a page`(): Unit = runBlocking {
        assertTrue(CoreEntryPoints.present, "the core's line entry points")
        val file = File.createTempFile("reading-structure", ".pdf").apply { writeBytes(paper()); deleteOnExit() }
        val doc = PdfiumEngine.open(file)
        val ast = try {
            // checkNotNull turns a null AST into a test failure, and the result is parsed as UTF-8
            // JSON.
            JSONObject(String(checkNotNull(ReadingAstCache.astJson(doc, "reading-test", null, null)), Charsets.UTF_8))
        } finally {
            doc.close()
        }
        val blocks = ast.getJSONArray("blocks").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
        val headings = blocks.filter { it.getString("kind") == "heading" }.map { it.optString("text") }
        val paragraphs = blocks.filter { it.getString("kind") == "paragraph" }.map { it.optString("text") }
        val running = blocks.filter { it.getString("kind") == "headerFooter" }.map { it.optString("text") }
        assertTrue(headings.any { "Introduction" in it } && headings.any { "Method" in it }, "headings: $headings")
        // Exactly three: the wider gap has to split the first six body lines, and the Method
        // heading the remaining three.
        assertEquals(3, paragraphs.size, "paragraphs: $paragraphs")
        // The first paragraph must end with its third line, so the gap at 616 does not join the
        // next paragraph onto it.
        assertTrue(paragraphs[0].startsWith("Reading research") && paragraphs[0].endsWith("just that."), paragraphs[0])
        assertTrue(paragraphs[1].startsWith("The second paragraph"), paragraphs[1])
        assertTrue(paragraphs[2].startsWith("The method") && paragraphs[2].endsWith("their sections."), paragraphs[2])
        // Only the page number counts as running matter; the title and headings do not.
        assertEquals(listOf("1"), running, "the page number is running matter")
    }
}
