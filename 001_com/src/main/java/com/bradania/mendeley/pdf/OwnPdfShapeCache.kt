/*
 * Decides once per file version whether an own PDF looks like a slide deck and remembers the
 * answer by path. readsAsSlides checks the map against the file's size and modification stamp. On
 * a miss it opens the file with PdfiumEngine on Dispatchers.Default, samples a few pages from each
 * end through isSlides and stores the verdict. Open failures return false without storing an
 * entry, so the file is tried again on the next call.
 */
package com.bradania.mendeley.pdf

import java.io.File
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Caches whether an own PDF reads as a slide deck, per file, so its shape is read once rather
 * than on every open.
 *
 * The verdict is cached against a file *stamp* (byte size + modification time). When the stamp
 * changes the entry is discarded and the file re-read. Unreadable PDFs are never cached.
 *
 * The shape is decided from the first [HEAD_PAGES] and last [TAIL_PAGES] pages: a file with no
 * text on them is a scan, and one where most of them are landscape is slides.
 */
internal object OwnPdfShapeCache {

    /** Pages from each end whose geometry and text carry the decision. */
    private const val HEAD_PAGES = 2
    private const val TAIL_PAGES = 3

    /** Visible (non-whitespace) characters a page must carry to count as a text page. */
    private const val TEXT_PAGE_CHARACTERS = 40

    /** Width / height ratio beyond which a page is declared landscape (A4 is ~0.7). */
    private const val LANDSCAPE_RATIO = 1.15

    /** path -> (stamp, reads as slides). */
    private val slides = ConcurrentHashMap<String, Pair<String, Boolean>>()

    /**
     * The entry stamp: byte size + modification time, both O(1) to read.
     */
    fun stamp(file: File): String = "${file.length()}:${file.lastModified()}"

    /**
     * Whether [file] reads as slides, read once per stamp off the main thread. An unreadable PDF
     * (wrong password, corrupt) does not read as slides and is not cached.
     */
    suspend fun readsAsSlides(file: File): Boolean {
        // The stamp is taken before the read, so a file that changes mid-read is read again next
        // time.
        val stamp = stamp(file)
        // A stamp mismatch falls through to a fresh read, whose result replaces the stale entry.
        slides[file.path]?.let { (seen, verdict) -> if (seen == stamp) return verdict }
        val verdict = withContext(Dispatchers.Default) {
            try {
                val document = PdfiumEngine.open(file)
                try {
                    isSlides(document)
                } finally {
                    // The document is closed even when a page read throws.
                    document.close()
                }
            } catch (c: CancellationException) {
                // Cancellation is rethrown so a cancelled caller stops instead of receiving false
                // as if the file were unreadable.
                throw c
            } catch (e: Throwable) {
                null // unreadable PDF
            }
        } ?: return false
        slides[file.path] = stamp to verdict
        return verdict
    }

    private suspend fun isSlides(document: OpenPdfDocument): Boolean {
        // A zero-page document samples nothing and is ruled not slides below.
        val pages = sampledIndices(document.pageCount())
        var landscape = 0
        var textPages = 0
        for (page in pages) {
            val size = document.pageSizePoints(page)
            // A page counts as landscape only when clearly wider than tall.
            if (size.width > size.height * LANDSCAPE_RATIO) landscape++
            if (visibleCharacters(document.pageRawText(page)) >= TEXT_PAGE_CHARACTERS) textPages++
        }
        // No text on the sampled pages is a scan, never slides.
        if (pages.isEmpty() || textPages == 0) return false
        // Needs a strict majority: 3 of 5 sampled pages, or 3 of 4, must be landscape, and 2 of 4
        // is not enough.
        return landscape * 2 > pages.size
    }

    /** Indices of the first HEAD_PAGES and the last TAIL_PAGES pages, without repeats. */
    private fun sampledIndices(count: Int): List<Int> {
        val head = (0 until min(HEAD_PAGES, count)).toList()
        // Starting the tail no earlier than the end of the head avoids repeats in short files. For
        // example, 4 pages give [0, 1, 2, 3] and 10 pages give [0, 1, 7, 8, 9].
        val tailStart = max(head.size, count - TAIL_PAGES)
        return head + (tailStart until count).toList()
    }

    /** Characters text extraction produced from a page, whitespace, NUL and U+FFFE excluded. */
    private fun visibleCharacters(text: String): Int =
        text.count { !it.isWhitespace() && it != '\uFFFE' && it != '\u0000' }
}
