package com.bradania.mendeley.pdf

import android.graphics.RectF
import java.lang.foreign.MemorySegment
import java.util.Locale

class OpenPdfDocument {
    data class MathRun(val textOffset: Int, val length: Int, val left: Float, val top: Float, val right: Float, val bottom: Float)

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

    data class OutlineEntry(val title: String, val pageIndex: Int, val depth: Int)

    /**
     * Reading lines of one page together with the page's raw text and, when known,
     * its painted rects.
     */
    class PageScan(val lines: List<ReadingLine>, val rawText: String, val paintedRects: List<RectF>?) {
        companion object {
            /**
             * Shared empty scan with no painted rects known, distinct from an empty list of them.
             */
            val EMPTY = PageScan(emptyList(), "", null)
        }
    }

    /**
     * LinkedHashMap keeps pages in the order they were opened.
     */
    private val pages = LinkedHashMap<Int, PageHandle>()

    /**
     * Reads the raw text, char styles, line rects and painted rects of a page from one
     * text-page handle; null when the page has no characters.
     */
    private fun pageScanLambda(
        page: MemorySegment,
        tp: MemorySegment,
    ): ProbedPage? {
        val count = PdfiumNative.textCountChars.invoke(tp) as Int
        // A zero or negative char count gives null, so callers can tell a page without text from
        // an empty scan.
        if (count <= 0) return null
        return ProbedPage(
            text(tp, 0, count),
            PdfiumProbe.charStyles(tp.address()),
            PdfiumProbe.lineRects(tp.address()),
            PdfiumProbe.paintedRects(page.address()),
        )
    }

    private fun paintedRectsLambda(
        page: MemorySegment,
        tp: MemorySegment,
    ) = PdfiumProbe.paintedRects(page.address())

    /**
     * Chars of a page whose box center lies inside [rect] grown by one unit on each side.
     * The page's char styles are cached on its handle when not loaded yet.
     */
    private fun regionCharsLambda(
        pageIndex: Int,
        rect: RectF,
        page: MemorySegment,
        tp: MemorySegment,
    ): List<PdfChar> {
        val entry = pages[pageIndex]
        val styles = entry?.styles
            ?: (PdfiumProbe.charStyles(tp.address()) ?: return emptyList()).also { entry?.styles = it }
        // The one-unit margin keeps chars whose center sits on the rect's edge. PDF y grows
        // upward, so bottom moves down and top moves up.
        val left = rect.left - 1f
        val right = rect.right + 1f
        val bottom = rect.bottom - 1f
        val top = rect.top + 1f
        val out = ArrayList<PdfChar>()
        for (i in 0 until styles.count) {
            val l = styles.left(i)
            val r = styles.right(i)
            val b = styles.bottom(i)
            val t = styles.top(i)
            // Skips chars with an empty or inverted box, which have no usable center to test
            // against the region.
            if (!(r > l && t > b)) continue
            val cx = (l + r) / 2f
            val cy = (b + t) / 2f
            if (cx < left || cx > right || cy < bottom || cy > top) continue
            val lower = styles.fontName(i).lowercase(Locale.ROOT)
            // 0x40000 is the PDF ForceBold font flag; otherwise judge by the font name.
            val bold = (styles.flags(i) and 0x40000) != 0 || BOLD_FONT_MARKERS.any { lower.contains(it) }
            out.add(PdfChar(i, l, b, r, t, styles.size(i), bold, styles.unicode(i)))
        }
        return out
    }

    /**
     * Raw text, char styles, line rects and painted rects read from one text page.
     */
    private class ProbedPage(
        val rawText: String,
        val styles: PdfiumProbe.CharStyles?,
        val lineRects: FloatArray?,
        val painted: FloatArray?,
    )

    private class PageHandle(val page: MemorySegment) {
        var text: MemorySegment? = null
        var styles: PdfiumProbe.CharStyles? = null
        var charBoxes: FloatArray? = null
        var cjk: Boolean? = null

        fun close() {
            // The text page is closed before its page. Clearing the field keeps a second close
            // from releasing the text handle again.
            text?.let { PdfiumNative.textClosePage.invoke(it) }
            text = null
            PdfiumNative.closePage.invoke(page)
        }
    }

    companion object {
        private val BOLD_FONT_MARKERS: List<String>
    }
}
