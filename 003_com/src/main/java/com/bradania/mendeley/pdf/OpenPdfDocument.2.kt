package com.bradania.mendeley.pdf

import android.graphics.RectF
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asComposeImageBitmap
import com.bradania.desktop.reader.RenderBudget
import java.lang.foreign.Arena
import java.lang.foreign.MemorySegment
import kotlin.math.max
import kotlin.math.min
import kotlin.ranges.IntRange

class OpenPdfDocument private constructor(
    private val arena: Arena,
    private val document: MemorySegment,
    val pageCount: Int,
) {

    /**
     * Renders one [width]x[height] tile of a page drawn at [scale], with the
     * tile's origin at [left],[top] in the scaled page. Returns null for an
     * empty tile or a page whose size is unknown.
     */
    suspend fun renderTile(
        pageIndex: Int,
        scale: Float,
        left: Int,
        top: Int,
        width: Int,
        height: Int,
        wanted: () -> Boolean = { true },
    ): ImageBitmap? {
        if (width <= 0 || height <= 0) return null
        val wholePage = pageSizePoints(pageIndex)
        val dims = exactPageSize(pageIndex) ?: return null
        val (exactWidth, exactHeight) = dims
        if (wholePage.width <= 0 || wholePage.height <= 0 ||
            exactWidth <= 0f || exactHeight <= 0f
        ) return null
        // Truncation can make the drawn page a pixel smaller than wholePage * scale; for example
        // 612 points at 1.5 gives 918.
        val drawW = (wholePage.width * scale).toInt()
        val drawH = (wholePage.height * scale).toInt()
        return intoBitmap(pageIndex, width, height, wanted) { page, target ->
            fill(target, 0, 0, width, height, 0xFFFFFFFF.toInt())
            // Offsetting the origin by -left,-top puts only the requested window of the drawW x
            // drawH page into this tile.
            PdfiumNative.renderPageBitmap(
                target,
                page,
                -left,
                -top,
                drawW,
                drawH,
                0,
                PdfiumNative.RENDER_LCD_TEXT or PdfiumNative.RENDER_ANNOT
            )
        }
    }

    /**
     * Allocates a width x height bitmap and, inside [pdfium], hands [draw] the
     * page and a PDFium bitmap over the same pixels. Returns null if the
     * pixels cannot be allocated, if [wanted] is false when the block runs,
     * or if the page or its pixels are unavailable.
     */
    private suspend fun intoBitmap(
        pageIndex: Int,
        width: Int,
        height: Int,
        wanted: () -> Boolean,
        draw: (MemorySegment, MemorySegment) -> Unit,
    ): ImageBitmap? {
        val surface = org.jetbrains.skia.Bitmap()
        val info = org.jetbrains.skia.ImageInfo(
            width,
            height,
            org.jetbrains.skia.ColorType.BGRA_8888,
            org.jetbrains.skia.ColorAlphaType.PREMUL,
        )
        if (!surface.allocPixels(info)) {
            // Out of memory: let the render budget free some, then retry once.
            // If it still fails, give up quietly and return null.
            RenderBudget.store.relieve()
            if (!surface.allocPixels(info)) { surface.close(); return null }
        }
        var kept = false
        try {
            kept = pdfium {
                // The check runs inside pdfium, so a tile that stopped being wanted while it
                // waited there is dropped without drawing.
                if (!wanted()) return@pdfium false
                val page = page(pageIndex) ?: return@pdfium false
                val pixels = surface.peekPixels() ?: return@pdfium false
                // PDFium draws straight into the Skia bitmap's pixels; destroying
                // the PDFium bitmap leaves those pixels alone.
                val bitmap = PdfiumNative.bitmapCreateEx.invoke(
                    width, height, 4, MemorySegment.ofAddress(pixels.addr),
                    surface.rowBytes.toInt(),
                ) as MemorySegment
                // Only the address and row stride were needed, so the pixmap can be closed before
                // PDFium draws; the pixels stay owned by the Skia bitmap.
                pixels.close()
                // PDFium returns a null handle when it cannot wrap the pixels; the Skia bitmap is
                // then closed by the outer finally, since kept stays false.
                if (PdfiumNative.isNull(bitmap)) return@pdfium false
                try {
                    draw(page.page, bitmap)
                } finally {
                    PdfiumNative.bitmapDestroy.invoke(bitmap)
                }
                true
            } ?: false
        } finally {
            // The bitmap is closed on every failure, including an exception from the draw, and is
            // handed on to the caller only when the block returns true.
            if (!kept) surface.close()
        }
        if (!kept) return null
        surface.notifyPixelsChanged()
        surface.setImmutable()
        // asComposeImageBitmap wraps [surface] directly (zero-copy) and
        // keeps it alive for as long as the result is, so don't close here.
        return surface.asComposeImageBitmap()
    }

    /** Paints an ARGB rect into a bitmap over PDFium's own fill-rect helper. */
    private fun fill(target: MemorySegment, left: Int, top: Int, width: Int, height: Int, argb: Int) {
        // The colour is passed as its unsigned 32-bit value, so 0xFFFFFFFF stays positive in the C
        // long.
        PdfiumNative.bitmapFillRect.invoke(target, left, top, width, height, PdfiumNative.cLong(argb.toLong() and 0xFFFFFFFFL)) as Int
    }

    /**
     * Renders a whole page at [widthPx], with a height that keeps the page's
     * aspect ratio (at least 1 pixel).
     */
    suspend fun renderThumbnail(pageIndex: Int, widthPx: Int): ImageBitmap? {
        val wholePage = pageSizePoints(pageIndex)
        if (wholePage.width <= 0) return null
        // Widened to Long so the product cannot overflow Int; a 200 px width of a 612 x 792 page
        // gives 258 px.
        val heightPx = (widthPx.toLong() * wholePage.height / wholePage.width).toInt().coerceAtLeast(1)
        val viewport = PdfViewport.fit(pageIndex, wholePage, widthPx, heightPx)
        return render(viewport)
    }

    // region text geometry (selection support)

    /**
     * The character nearest [point], or -1 if none is within [tolerance] points.
     */
    suspend fun charIndexAt(pageIndex: Int, point: Offset, tolerance: Double = 6.0): Int =
        withTextPage(pageIndex) { _, tp ->
            PdfiumNative.getCharIndexAtPos(tp, point.x.toDouble(), point.y.toDouble(), tolerance, tolerance)
        } ?: -1

    /**
     * The word containing [charIndex], as [start, end]: the run of non-space
     * characters around it. Null if [charIndex] is outside the page's text.
     */
    suspend fun wordRangeAt(pageIndex: Int, charIndex: Int): IntRange? =
        withTextPage(pageIndex) { _, tp ->
            val total = PdfiumNative.countChars(tp)
            if (charIndex !in 0 until total) return@withTextPage null
            fun word(c: Int): Boolean {
                val u = PdfiumNative.getUnicode(tp, c)
                // A code point at or below space, including control characters, ends the word.
                return u > ' '.code
            }
            var start = charIndex
            // Walks outward over word characters in both directions, so a charIndex on a space
            // gives the range charIndex..charIndex.
            while (start > 0 && word(start - 1)) start--
            var end = charIndex
            while (end + 1 < total && word(end + 1)) end++
            start..end
        }

    /**
     * One highlight rectangle per line the range crosses, in page points.
     * A drag across lines is a stack of rects, not one box.
     */
    suspend fun selectionRects(pageIndex: Int, range: IntRange): List<RectF> =
        withTextPage(pageIndex) { _, tp ->
            val total = PdfiumNative.countChars(tp)
            val first = range.first.coerceAtLeast(0)
            // An empty page gives a last of -1, so first > last and the result is an empty list.
            val last = range.last.coerceAtMost(total - 1)
            if (first > last) return@withTextPage emptyList()

            // One rect per line, not per character: collect every glyph box,
            // then merge them by row band.
            val count = last - first + 1
            // Sized for the whole range, but only the first n entries are filled, because glyphs
            // without a box are skipped.
            val lefts = FloatArray(count)
            val rights = FloatArray(count)
            val tops = FloatArray(count)
            val bottoms = FloatArray(count)
            var n = 0
            val box = DoubleArray(4)
            for (i in first..last) {
                if (!PdfiumNative.getCharBox(tp, i, box)) continue
                lefts[n] = box[0].toFloat(); rights[n] = box[1].toFloat()
                tops[n] = box[2].toFloat(); bottoms[n] = box[3].toFloat()
                n++
            }

            // Merge by row band, tolerating a few points of baseline noise.
            val out = mutableListOf<RectF>()
            var lineTop = Float.NaN
            var l = 0f; var r = 0f; var t = 0f; var b = 0f
            fun emit() { if (!lineTop.isNaN()) out += RectF(l, t, r, b) }
            for (i in 0 until n) {
                // A box whose left edge lies past its right edge is not a glyph.
                if (lefts[i] > rights[i]) continue
                // A glyph whose top is more than 3 points from the first glyph's top on the
                // current line starts a new line; a glyph 2.5 points off joins it.
                if (lineTop.isNaN() || kotlin.math.abs(tops[i] - lineTop) > 3f) {
                    emit()
                    lineTop = tops[i]; l = lefts[i]; r = rights[i]; t = tops[i]; b = bottoms[i]
                } else {
                    l = min(l, lefts[i]); r = max(r, rights[i])
                    // PDF page space has y growing upward, so the line's top is the largest glyph
                    // top and its bottom the smallest glyph bottom.
                    t = max(t, tops[i]); b = min(b, bottoms[i])
                }
            }
            emit()
            out
        } ?: emptyList()

    companion object
}
