/*
 * Serves glyph data for an open PDF by pairing it with a core document opened from it. Glyph runs
 * go straight to the core, while each page's characters are built from core glyphs and the PDF's
 * own lookup, then kept in a small cache guarded by a mutex. Instances come only from open, and
 * close releases the core document.
 */
package com.bradania.zotero.annotations

import com.bradania.zotero.core.CoreGlyphRuns
import com.bradania.zotero.core.CorePdfDocument
import com.bradania.zotero.pdf.OpenPdfDocument
import com.bradania.zotero.pdf.PageGlyphCharacters
import java.io.Closeable
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** Joins core glyphs with the PDF's glyph characters, caching a few recent pages. */
class PdfGlyphPages private constructor(
    private val pdf: OpenPdfDocument,
    private val core: CorePdfDocument,
) : AnchorGlyphAddress.Pages, Closeable {
    /** Least-recently-used cache of joined pages. */
    private val joined =
        object : LinkedHashMap<Int, PageGlyphCharacters?>(8, .75f, true) {
            // With access order on, the page read or written least recently is dropped once a
            // seventh page is added.
            override fun removeEldestEntry(eldest: MutableMap.MutableEntry<Int, PageGlyphCharacters?>?): Boolean =
                size > KEPT_PAGES
        }

    private val lock = Mutex()

    override suspend fun runs(
        page: Int,
        rects: List<DoubleArray>,
    ): CoreGlyphRuns? = core.glyphRuns(page, rects)

    override suspend fun characters(page: Int): PageGlyphCharacters? =
        lock.withLock {
            // Checking membership instead of the value lets a cached null, for a page without
            // glyphs or characters, be returned without recomputing.
            if (page in joined) return@withLock joined[page]
            val glyphs = core.glyphs(page, false)
            val result = glyphs?.let { pdf.glyphCharacters(page, it) }
            joined[page] = result
            result
        }

    override fun close() {
        core.close()
    }

    companion object {
        private const val KEPT_PAGES = 6

        /** Returns null when core glyphs are unavailable or the page counts disagree. */
        suspend fun open(pdf: OpenPdfDocument): PdfGlyphPages? {
            val core = pdf.openCoreGlyphs() ?: return null
            if (core.pageCount != pdf.pageCount()) {
                core.close()
                return null
            }
            return PdfGlyphPages(pdf, core)
        }
    }
}
