package com.bradania.zotero.pdf

import android.graphics.RectF
import androidx.compose.ui.geometry.Offset
import com.bradania.zotero.pdf.ocr.DisplayFrame
import java.lang.foreign.Arena
import java.lang.foreign.MemorySegment
import java.lang.foreign.ValueLayout
import java.util.BitSet
import kotlin.math.max
import kotlin.math.min

class OpenPdfDocument {

    /** Renders a page at up to [maxScale] px/pt and at most [maxLongSidePx] px on its longest side, whichever
     *  is smaller. Null for a degenerate page or when the page or bitmap can't be created. */
    suspend fun renderForRecognition(pageIndex: Int, maxScale: Float, maxLongSidePx: Int): Pair<ByteArray, DisplayFrame>? {
        val size = pageSizePoints(pageIndex)
        if (size.width <= 1 || size.height <= 1) return null
        // The smaller of the two limits wins, e.g. a 612×792 pt page with maxScale 4 and
        // maxLongSidePx 2000 gets scale 2000/792 ≈ 2.53, giving 1545×2000 px.
        val scale = min(maxScale, maxLongSidePx.toFloat() / max(size.width, size.height))
        // Truncation can give 0 for a very thin page, so each side is kept at least one pixel.
        val w = (size.width * scale).toInt().coerceAtLeast(1)
        val h = (size.height * scale).toInt().coerceAtLeast(1)
        return pdfium(background = true) {
            val entry = page(pageIndex) ?: return@pdfium null
            Arena.ofConfined().use { arena ->
                val stride = w * 4
                // The buffer is exactly stride × height bytes, so the bitmap must be created with
                // stride w * 4 and no row padding; 16 is the byte alignment of the allocation.
                val pixels = arena.allocate(w.toLong() * h * 4, 16)
                // 4 = pdfium's BGRA bitmap format
                val bitmap = PdfiumNative.bitmapCreateEx.invoke(w, h, 4, pixels, stride) as MemorySegment
                if (PdfiumNative.isNull(bitmap)) return@pdfium null
                try {
                    // The bitmap starts as uninitialised memory, so it is filled with -1 (opaque
                    // white) before rendering onto it.
                    fill(bitmap, 0, 0, w, h, -1)
                    PdfiumNative.renderPageBitmap.invoke(bitmap, entry.page, 0, 0, w, h, 0, 0)
                } finally {
                    // The bitmap only wraps the arena's pixel memory, so destroying it here leaves
                    // the pixels readable until the arena closes.
                    PdfiumNative.bitmapDestroy.invoke(bitmap)
                }
                // The frame that describes exactly this bitmap.
                val x = arena.allocate(ValueLayout.JAVA_DOUBLE); val y = arena.allocate(ValueLayout.JAVA_DOUBLE)
                // Three corners fix the affine frame; the fourth follows from them.
                val tl = corner(entry, w, h, x, y, 0, 0)
                val tr = corner(entry, w, h, x, y, w, 0)
                val bl = corner(entry, w, h, x, y, 0, h)
                // The bytes are copied out before the confined arena is closed at the end of use,
                // which frees the pixel buffer.
                pixels.toArray(ValueLayout.JAVA_BYTE) to DisplayFrame(w, h, tl.first, tl.second, tr.first, tr.second, bl.first, bl.second)
            }
        }
    }

    /** The page → display-pixel mapping of this page at one pixel per point, the same kind of frame
     *  [renderForRecognition] pairs with its bitmap. Null for a degenerate page or when the page can't be opened. */
    suspend fun displayFrame(pageIndex: Int): DisplayFrame? {
        val size = pageSizePoints(pageIndex)
        if (size.width <= 1 || size.height <= 1) return null
        val w = size.width; val h = size.height
        return pdfium(background = true) {
            val entry = page(pageIndex) ?: return@pdfium null
            Arena.ofConfined().use { arena ->
                val x = arena.allocate(ValueLayout.JAVA_DOUBLE); val y = arena.allocate(ValueLayout.JAVA_DOUBLE)
                val tl = corner(entry, w, h, x, y, 0, 0)
                val tr = corner(entry, w, h, x, y, w, 0)
                val bl = corner(entry, w, h, x, y, 0, h)
                DisplayFrame(w, h, tl.first, tl.second, tr.first, tr.second, bl.first, bl.second)
            }
        }
    }

    // ---- Text-layer queries backing the selectable-text layer ------------------------------------------------

    /** The number of visible text characters on the page, or 0 when the page has no text layer. */
    suspend fun visibleTextCharacterCount(pageIndex: Int): Int =
        withTextPage(pageIndex, background = true) { _, tp -> PdfiumProbe.visibleTextCharacterCount(tp.address()) } ?: 0

    /** Global visible-character index under a page point, or -1. */
    suspend fun charIndexAt(pageIndex: Int, point: Offset, tolerance: Double = 6.0): Int =
        withTextPage(pageIndex) { _, tp -> PdfiumProbe.charIndexAt(tp.address(), point.x.toDouble(), point.y.toDouble(), tolerance) } ?: -1

    /** The word range around a char index, or null. */
    suspend fun wordRangeAt(pageIndex: Int, charIndex: Int): IntRange? =
        withTextPage(pageIndex) { _, tp -> PdfiumProbe.wordRangeAt(tp.address(), charIndex)?.let { it.first until it.last } }

    /** Highlight rects (page points) for a selected visible-char index range. Empty when the page has no text layer. */
    suspend fun selectionRects(pageIndex: Int, range: IntRange): List<RectF> =
        withTextPage(pageIndex) { _, tp -> PdfiumProbe.selectionRects(tp.address(), range)?.map { it.rect } } ?: emptyList()

    /** Character boxes of the page's visible characters; empty when the page has no text layer. */
    suspend fun charBoxes(pageIndex: Int): FloatArray =
        withTextPage(pageIndex) { _, tp -> charBoxesOf(page(pageIndex), tp) } ?: FloatArray(0)

    /** Gets a page's char boxes, reusing the ones already cached on the page handle (and the styles that derive them). */
    private fun charBoxesOf(entry: PageHandle?, tp: MemorySegment): FloatArray {
        // Cached boxes are returned as they are, so styles are not read again once boxes exist.
        entry?.charBoxes?.let { return it }
        // Styles are read once and kept on the handle; without them the boxes come from pdfium's char geometry.
        val styles = entry?.styles
            ?: PdfiumProbe.charStyles(tp.address())?.also { if (entry != null) entry.styles = it }
        // With no page handle, nothing is cached and the boxes are computed again on every call.
        return (if (styles != null) fromStyles(styles) else fromPdfium(tp)).also { entry?.charBoxes = it }
    }

    /** Per-character stamp mask of the page; empty when the page has no text layer. */
    suspend fun stampMask(pageIndex: Int): BitSet =
        withTextPage(pageIndex) { _, tp -> PdfiumProbe.stampMask(tp.address(), charBoxesOf(page(pageIndex), tp)) } ?: BitSet()

}
