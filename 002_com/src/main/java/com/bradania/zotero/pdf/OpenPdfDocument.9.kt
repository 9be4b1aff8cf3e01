package com.bradania.zotero.pdf

import android.graphics.RectF
import java.lang.foreign.MemorySegment
import java.util.BitSet

class OpenPdfDocument {

    // Reads everything the page scan needs from an open page and its text page;
    // null when the page has no characters.
    private fun pageScanProbe(withClip: Boolean, page: MemorySegment, tp: MemorySegment): ProbedPage? {
        val chars = PdfiumNative.textCountChars.invoke(tp) as Int
        // Zero or a negative count both return null before any text or probe call, so a ProbedPage
        // always holds at least one character.
        if (chars <= 0) {
            return null
        }
        return ProbedPage(
            text(tp, 0, chars),
            PdfiumProbe.charStyles(tp.address()),
            PdfiumProbe.lineRects(tp.address()),
            PdfiumProbe.paintedRects(page.address()),
            pageBox(page),
            if (withClip) PdfiumProbe.glyphClip(tp.address(), page.address()) else null,
            PdfiumNative.pageGetRotation.invoke(page) as Int,
        )
    }

    // Character styles of a text page, or null when it has no characters.
    private fun glyphCharactersProbe(@Suppress("UNUSED_PARAMETER") page: MemorySegment, tp: MemorySegment): CharStyles? {
        // Checked first so a text page with no characters yields null and charStyles is never
        // called on it.
        if ((PdfiumNative.textCountChars.invoke(tp) as Int) <= 0) {
            return null
        }
        return PdfiumProbe.charStyles(tp.address())
    }

    companion object

    data class Meta(
        val title: String,
        val author: String,
        val subject: String,
        val keywords: String,
        val creator: String,
        val producer: String,
        val creationDate: String,
        val modDate: String,
    )

    data class OutlineEntry(
        val title: String,
        val pageIndex: Int,
        val depth: Int,
    )

    /**
     * Owns an open page and, once set, its text page; the cached fields start null until filled.
     */
    private class PageHandle(val page: MemorySegment) {
        var text: MemorySegment? = null
        var styles: CharStyles? = null
        var charBoxes: FloatArray? = null
        var cjk: Boolean? = null
        var stamps: BitSet? = null

        // The text page must be closed before the page it belongs to.
        fun close() {
            text?.let { PdfiumNative.textClosePage.invoke(it) }
            // Cleared so a second close call skips textClosePage; closePage itself still runs
            // again.
            text = null
            PdfiumNative.closePage.invoke(page)
        }
    }

    /**
     * Snapshot of one page's scan inputs; styles, line rects, painted rects, page box and glyph
     * clip may each be null, and rotation is the raw value returned by pageGetRotation.
     */
    private class ProbedPage(
        val rawText: String,
        val styles: CharStyles?,
        val lineRects: FloatArray?,
        val painted: FloatArray?,
        val pageBox: RectF?,
        val glyphClip: IntArray?,
        val rotation: Int,
    )

    data class SearchHit(
        val pageIndex: Int,
        val charIndex: Int,
        val length: Int,
        val snippet: String,
        val rects: List<RectF>,
        val recognized: Boolean = false,
    )
}
