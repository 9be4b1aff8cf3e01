package com.bradania.mendeley.pdf

import android.util.Size
import androidx.compose.ui.graphics.ImageBitmap
import java.lang.foreign.Arena
import java.lang.foreign.MemorySegment
import java.lang.foreign.ValueLayout
import java.nio.ByteOrder

class OpenPdfDocument(
    internal val source: DocumentSource,
) {

    private val doc: MemorySegment
        get() = source.document

    /** Cached page count; -1 until it is first queried. */
    private var pageCount = -1

    // Per-page size caches, so repeated lookups skip the PDFium call.
    private val pageSizes = HashMap<Int, Size>()

    private val exactPageSizes = HashMap<Int, Pair<Float, Float>>()

    /** Set once the document is closed; queued PDFium work then skips the document. */
    @Volatile
    private var closed = false

    // -- PDFium calls ----------------------------------------------------

    /**
     * Runs [block] on the PDFium dispatcher, unless the document is already
     * closed, in which case the result is null.
     */
    private suspend fun <T> pdfium(
        background: Boolean = false,
        block: () -> T,
    ): T? = PdfiumEngine.call(background) { if (closed) null else block() }

    // -- page handles ----------------------------------------------------

    /**
     * Loaded pages in access order. At most [OPEN_PAGES] stay open; the least
     * recently used one is closed when that limit is passed.
     */
    private val pages = LinkedHashMap<Int, PageHandle>(8, 0.75f, true)

    private fun page(index: Int): PageHandle? {
        pages[index]?.let { return it }
        // A miss costs a native page load; a null result is not cached, so the next call for that
        // index retries.
        val loaded = PdfiumNative.loadPage.invoke(doc, index) as MemorySegment
        if (PdfiumNative.isNull(loaded)) return null
        val entry = PageHandle(loaded)
        pages[index] = entry
        // The map is in access order, so the first entry is the least recently used; it is removed
        // from the map before its handle is closed, so a closed handle is never handed out again.
        while (pages.size > OPEN_PAGES) {
            val eldest = pages.entries.first()
            pages.remove(eldest.key)
            eldest.value.close()
        }
        return entry
    }

    /**
     * Loads (and keeps) the text page for [index], returned together with its
     * page. Must run on the PDFium dispatcher.
     */
    private fun textPage(index: Int): Pair<MemorySegment, MemorySegment>? {
        val handle = page(index) ?: return null
        // The text page is loaded once per page handle and kept on it, so it lives exactly as long
        // as the page stays among the open handles.
        val text = handle.text ?: run {
            val text = PdfiumNative.textLoadPage.invoke(handle.page) as MemorySegment
            if (PdfiumNative.isNull(text)) return null
            handle.text = text
            text
        }
        return handle.page to text
    }

    /** Runs [block] with the page and its text page on the PDFium dispatcher;
     * null if the page can't be loaded. */
    private suspend fun <T> withTextPage(
        pageIndex: Int,
        background: Boolean = false,
        block: (page: MemorySegment, text: MemorySegment) -> T,
    ): T? = pdfium(background) {
        textPage(pageIndex)?.let { (page, text) -> block(page, text) }
    }

    suspend fun pageCount(): Int {
        if (pageCount < 0) {
            // A closed document yields 0, which is cached like a real count, so later calls return
            // 0 without asking PDFium again.
            pageCount = pdfium { PdfiumNative.getPageCount.invoke(doc) as Int } ?: 0
        }
        return pageCount
    }

    /** Page size in PDF points (1/72 inch); US Letter when PDFium can't tell. */
    suspend fun pageSizePoints(index: Int): Size {
        // The lock covers only the map access, never the suspending PDFium call, so two callers
        // can both miss and compute the same size; the second write stores the same value.
        synchronized(pageSizes) { pageSizes[index] }?.let { return it }
        val size = exactPageSize(index) ?: return Size(612, 792)
        // Truncates toward zero, so a page 612.9 by 792.4 points becomes 612 by 792.
        val out = Size(size.first.toInt(), size.second.toInt())
        synchronized(pageSizes) { pageSizes[index] = out }
        return out
    }

    private suspend fun exactPageSize(index: Int): Pair<Float, Float>? {
        synchronized(exactPageSizes) { exactPageSizes[index] }?.let { return it }
        val size = pdfium {
            Arena.ofConfined().use { arena ->
                val out = arena.allocate(PdfiumNative.FS_SIZEF)
                // A zero return means PDFium could not size the page; that result is not cached,
                // so a later call tries again.
                if (PdfiumNative.getPageSizeByIndexF.invoke(doc, index, out) as Int == 0) {
                    null
                } else {
                    // FS_SIZEF holds the width as a float at byte 0 and the height at byte 4.
                    out.get(ValueLayout.JAVA_FLOAT, 0L) to
                        out.get(ValueLayout.JAVA_FLOAT, 4L)
                }
            }
        } ?: return null
        synchronized(exactPageSizes) { exactPageSizes[index] = size }
        return size
    }

    /** Renders the viewport region described by [viewport] into a new bitmap,
     * or returns null for an empty viewport. [wanted] lets the caller drop a
     * frame it no longer needs. */
    suspend fun render(
        viewport: PdfViewport,
        wanted: () -> Boolean = { true },
    ): ImageBitmap? {
        // A zero or negative viewport has nothing to draw, and returning early avoids allocating
        // an empty bitmap.
        if (viewport.width <= 0 || viewport.height <= 0) return null
        val pageSize = pageSizePoints(viewport.pageIndex)
        return intoBitmap(viewport.pageIndex, viewport.width, viewport.height, wanted) { page, target ->
            // Render the page's full extent into a width×height canvas at the
            // given offset; pixels past [width, height] are clipped.
            val scale = viewport.width.toFloat() / pageSize.width.toFloat()
            val widthPx = (pageSize.width * scale).toInt()
            val heightPx = (pageSize.height * scale).toInt()
            // cropLeft and cropTop position that full-page rendering relative to the target
            // bitmap, so only the viewport's window is drawn.
            PdfiumNative.renderPageBitmap(
                doc,
                page,
                target,
                viewport.width,
                viewport.height,
                viewport.cropLeft,
                viewport.cropTop,
                widthPx,
                heightPx,
                PdfViewport.FPDF_ANNOT,
            )
        }
    }

    companion object {

        private const val REGION_SLACK = 1f

        /** Substrings of font names that mark a bold face. */
        private val BOLD_FONT_MARKERS = listOf("bold", "cmbx", "sfbx", "cmssbx", "medi", "black", "heavy")

        private const val RULE_REACH = 3f
        private const val RULE_MAX_THICKNESS = 2.5f
        private const val RULE_MIN_LENGTH = 15f
        private const val RULE_MIN_HEIGHT = 6f

        private const val MAX_HITS_PER_PAGE = 200

        /** Number of page handles kept loaded at once. */
        private const val OPEN_PAGES = 4

        /** One little-endian UTF-16 code unit. */
        private val UTF16_UNIT = ValueLayout.JAVA_CHAR_UNALIGNED.withOrder(ByteOrder.LITTLE_ENDIAN)

        /** Bounds for walking the document outline. */
        private const val MAX_OUTLINE_ENTRIES = 10000
        private const val MAX_OUTLINE_DEPTH = 64
    }
}
