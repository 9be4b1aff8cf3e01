/*
 * Opens PDFs written to temporary files through PdfiumEngine and checks what it reads back. The
 * first test uses a two-page document with an outline and covers page count, page size in points,
 * raw text, search and outline entries. The second uses an encrypted document and checks that
 * opening needs the right user password. Each opened document is closed in finally.
 */
package com.bradania.mendeley.pdf

import android.util.Size
import kotlinx.coroutines.runBlocking
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue

/** A PDF opened from disk through PdfiumEngine (on the PDFium stand-in): pages, text, search, outline, password. */
class PdfiumEngineTest {
    /**
     * Each call writes a new temporary file, deleted when the JVM exits.
     */
    private fun file(bytes: ByteArray) = File.createTempFile("paper", ".pdf").apply { writeBytes(bytes); deleteOnExit() }

    @Test
    fun opensAPdfWithItsPagesTextSearchAndOutline() = runBlocking {
        val doc = PdfiumEngine.open(file(TestPdf.text(listOf("Hello World", "Second page text"), listOf("Intro", "Method"))))
        try {
            assertEquals(2, doc.pageCount())
            // 612 by 792 points is US Letter: 8.5 × 72 by 11 × 72.
            assertEquals(Size(612, 792), doc.pageSizePoints(0))
            assertTrue("Hello World" in doc.pageRawText(0))
            // Searching page index 1 for "page" finds exactly one hit, in "Second page text", with
            // at least one rectangle.
            val hit = doc.search(1, "page").single()
            assertEquals(1, hit.pageIndex)
            assertTrue(hit.rects.isNotEmpty())
            // Outline titles map to zero-based page indices.
            assertEquals(listOf("Intro" to 0, "Method" to 1), doc.outline().map { it.title to it.pageIndex })
        } finally {
            doc.close()
        }
    }

    @Test
    fun aLockedPdfOpensOnlyWithItsPassword() = runBlocking {
        val locked = file(TestPdf.encrypted("Secret words", "user"))
        // Both no password and a wrong one throw PdfPasswordException; only "user" opens the file.
        assertFailsWith<PdfPasswordException> { PdfiumEngine.open(locked) }
        assertFailsWith<PdfPasswordException> { PdfiumEngine.open(locked, "wrong") }
        val doc = PdfiumEngine.open(locked, "user")
        try {
            assertTrue("Secret words" in doc.pageRawText(0))
        } finally {
            doc.close()
        }
    }
}
