package com.bradania.mendeley.pdf

import android.graphics.RectF
import android.util.Size
import androidx.compose.ui.unit.IntRect
import com.bradania.mendeley.text.CjkText
import java.lang.foreign.Arena
import java.lang.foreign.MemorySegment
import java.lang.foreign.ValueLayout
import java.lang.foreign.ValueLayout.JAVA_FLOAT
import java.lang.foreign.ValueLayout.JAVA_INT
import java.nio.ByteOrder

internal class OpenPdfDocument(private val source: DocumentSource) {
    @Volatile
    private var closed = false

    private val pages = LinkedHashMap<Int, PageHandle>()

    /**
     * A page-space rectangle → viewport pixel rectangle.
     */
    suspend fun pageRectToView(viewport: PdfViewport, rect: RectF): IntRect? {
        val size = pageSizePoints(viewport.pageIndex)
        return pdfium {
            // Null when the page cannot be opened, and the caller then gets no rectangle.
            val page = page(viewport.pageIndex)?.page ?: return@pdfium null
            val topLeft = pageToDevice(page, viewport, size, rect.left, rect.top)
            val bottomRight = pageToDevice(page, viewport, size, rect.right, rect.bottom)
            // The corners are taken in page order; in PDF space y grows upward, so top and bottom
            // come out swapped in device space when rect.top is the larger value.
            IntRect(topLeft.first, topLeft.second, bottomRight.first, bottomRight.second)
        }
    }

    private fun pageToDevice(
        page: MemorySegment,
        viewport: PdfViewport,
        size: Size,
        x: Float,
        y: Float,
    ): Pair<Int, Int> = Arena.ofConfined().use { arena ->
        val deviceX = arena.allocate(JAVA_INT)
        val deviceY = arena.allocate(JAVA_INT)
        PdfiumNative.pageToDevice.invoke(
            page,
            (-viewport.offsetX).toInt(),
            (-viewport.offsetY).toInt(),
            (size.width * viewport.scale).toInt(),
            (size.height * viewport.scale).toInt(),
            0,
            x.toDouble(),
            y.toDouble(),
            deviceX,
            deviceY,
        )
        // Read back the two ints pdfium wrote; the confined arena frees both slots when use
        // returns.
        deviceX.get(JAVA_INT, 0L) to deviceY.get(JAVA_INT, 0L)
    }

    fun close() {
        // Fast path without entering pdfium; closed is volatile so a close on another thread is
        // seen.
        if (closed) return
        PdfiumEngine.blocking {
            // Re-checked inside the pdfium thread: two callers can both pass the first check, and
            // only the first to run here may close the pages and source.
            if (closed) return@blocking
            closed = true
            pages.values.forEach(PageHandle::close)
            pages.clear()
            source.close()
        }
    }

    private fun wordRangeAtUnicode(tp: MemorySegment, i: Int): Char =
        (PdfiumNative.textGetUnicode.invoke(tp, i) as Int).toChar()

    // Whitespace, NUL and pdfium's U+FFFE marker end a word.
    private fun wordRangeAtIsBreak(c: Char): Boolean = c.isWhitespace() || c.code == 0 || c.code == 0xFFFE

    private fun outlineWalk(owner: OpenPdfDocument, seen: HashSet<Long>, out: MutableList<OutlineEntry>, parent: MemorySegment, depth: Int) {
        var child = PdfiumNative.bookmarkGetFirstChild.invoke(owner.doc, parent) as MemorySegment
        while (!PdfiumNative.isNull(child)) {
            // A malformed document can cycle its bookmark links; refuse any
            // bookmark seen before, and cap total nodes, so the walk always ends.
            if (!seen.add(child.address()) || seen.size > 10000) return
            owner.bookmarkTitle(child).trim().takeIf { it.isNotEmpty() }?.let {
                out += OutlineEntry(it, owner.bookmarkPage(child).coerceAtLeast(0), depth)
            }
            // Depth-capped to keep the recursion bounded.
            if (depth < 64) outlineWalk(owner, seen, out, child, depth + 1)
            child = PdfiumNative.bookmarkGetNextSibling.invoke(owner.doc, child) as MemorySegment
        }
    }

    /**
     * Paints the page into the viewport bitmap: margin colour everywhere,
     * white under the page area, then the page itself.
     */
    private fun renderPageTo(viewport: PdfViewport, size: Size, owner: OpenPdfDocument, page: MemorySegment, target: MemorySegment) {
        val offsetX = (-viewport.offsetX).toInt()
        val offsetY = (-viewport.offsetY).toInt()
        val pageWidth = (size.width * viewport.scale).toInt()
        val pageHeight = (size.height * viewport.scale).toInt()
        // Opaque fill of everything outside the page, then white under the
        // visible part of the page.
        owner.fill(target, 0, 0, viewport.width, viewport.height, 0xFFF5F0E6.toInt())
        // Clip the page rectangle to the viewport; when the page is scrolled fully out of view the
        // rectangle is empty and the white fill is skipped.
        val left = offsetX.coerceAtLeast(0)
        val top = offsetY.coerceAtLeast(0)
        val right = (offsetX + pageWidth).coerceAtMost(viewport.width)
        val bottom = (offsetY + pageHeight).coerceAtMost(viewport.height)
        if (right > left && bottom > top) {
            owner.fill(target, left, top, right - left, bottom - top, 0xFFFFFFFF.toInt())
        }
        PdfiumNative.renderPageBitmap.invoke(
            target, page, offsetX, offsetY, pageWidth, pageHeight,
            0, 1,
        )
    }

    private fun renderTileTo(owner: OpenPdfDocument, width: Int, height: Int, workingWidth: Int, sourceWidth: Float, workingHeight: Int, sourceHeight: Float, offsetX: Int, offsetY: Int, page: MemorySegment, target: MemorySegment) {
        owner.fill(target, 0, 0, width, height, 0xFFFFFFFF.toInt()) // white paper behind the page image
        Arena.ofConfined().use { transient ->
            // Scale to the working size and shift by the tile origin.
            val matrix = transient.allocate(PdfiumNative.FS_MATRIX)
            // Matrix layout is a, b, c, d, e, f at 4-byte offsets; a and d scale page points to
            // the working size, b and c stay zero so there is no rotation or skew.
            matrix.set(JAVA_FLOAT, 0, workingWidth / sourceWidth)
            matrix.set(JAVA_FLOAT, 4, 0f)
            matrix.set(JAVA_FLOAT, 8, 0f)
            matrix.set(JAVA_FLOAT, 12, workingHeight / sourceHeight)
            // The translation moves the tile origin to the bitmap's (0,0), so a tile at (512, 256)
            // renders the page shifted by (-512, -256).
            matrix.set(JAVA_FLOAT, 16, -offsetX.toFloat())
            matrix.set(JAVA_FLOAT, 20, -offsetY.toFloat())
            // Clip to the tile bitmap.
            val clip = transient.allocate(PdfiumNative.FS_RECTF)
            clip.set(JAVA_FLOAT, 0, 0f)
            clip.set(JAVA_FLOAT, 4, 0f)
            clip.set(JAVA_FLOAT, 8, width.toFloat())
            clip.set(JAVA_FLOAT, 12, height.toFloat())
            PdfiumNative.renderPageBitmapWithMatrix.invoke(
                target, page, matrix, clip, 1,
            )
        }
    }

    // --- Text layer -----------------------------------------------------------------------

    /** Nearest character index to a point (page space), within a tolerance. */
    private fun charIndexAtPoint(point: Long, tolerance: Double, segment: MemorySegment, tp: MemorySegment): Int {
        // The point packs two float bit patterns into one Long: x in the high 32 bits, y in the
        // low 32 bits.
        val pageX = Float.fromBits((point shr 32).toInt())
        val pageY = Float.fromBits((point and 0xFFFFFFFFL).toInt())
        return PdfiumNative.textGetCharIndexAtPos.invoke(tp, pageX.toDouble(), pageY.toDouble(), tolerance, tolerance) as Int
    }

    /** The word around a character, or null when the character is itself a break. */
    private fun wordRangeAt(charIndex: Int, segment: MemorySegment, tp: MemorySegment): IntRange? {
        val count = PdfiumNative.textCountChars.invoke(tp) as Int
        // Out-of-range indices, including the -1 used for no hit, yield no word.
        if (charIndex !in 0..<count) return null

        if (wordRangeAtIsBreak(wordRangeAtUnicode(tp, charIndex))) return null
        var start = charIndex
        // Grow left and right until a break character or the page edge; the result is a half-open
        // range from start to end.
        while (start > 0 && !wordRangeAtIsBreak(wordRangeAtUnicode(tp, start - 1))) start--
        var end = charIndex + 1
        while (end < count && !wordRangeAtIsBreak(wordRangeAtUnicode(tp, end))) end++
        return start until end
    }

    /** Per-line selection rects for a char range, joined in page space. */
    private fun selectionRects(owner: OpenPdfDocument, range: IntRange, segment: MemorySegment, tp: MemorySegment): List<RectF> =
        LineRects.joined(owner.textRects(tp, range.first, range.last - range.first + 1))

    /** Per-char boxes, from the probed char styles when available, else from pdfium; memoized per page. */
    private fun charBoxesFor(owner: OpenPdfDocument, pageIndex: Int, segment: MemorySegment, tp: MemorySegment): FloatArray {
        val record = owner.pages[pageIndex]
        // Boxes are computed once per page and reused; without a page record nothing is cached and
        // they are recomputed on each call.
        record?.charBoxes?.let { return it }
        // Try the probed styles first; pdfium's per-char boxes are the fallback.
        val styles = record?.styles ?: PdfiumProbe.charStyles(tp.address()).also { probed ->
            if (probed != null && record != null) record.styles = probed
        }
        val boxes = if (styles != null) owner.fromStyles(styles) else owner.fromPdfium(tp)
        record?.charBoxes = boxes
        return boxes
    }

    /** Whether the page text contains CJK characters; memoized per page. */
    private fun pageHasCjk(owner: OpenPdfDocument, pageIndex: Int, segment: MemorySegment, tp: MemorySegment): Boolean {
        val record = owner.pages[pageIndex]
        record?.cjk?.let { return it }
        // A negative count is treated as zero, so an empty or failed page reports no CJK text.
        val total = (PdfiumNative.textCountChars.invoke(tp) as Int).coerceAtLeast(0)
        val cjk = total > 0 && CjkText.hasCjk(owner.text(tp, 0, total))
        record?.cjk = cjk
        return cjk
    }

    private fun selectedTextFor(range: IntRange, owner: OpenPdfDocument, boxes: FloatArray, segment: MemorySegment, tp: MemorySegment): String {
        val count = range.last - range.first + 1
        return SelectionText.quoted(owner.text(tp, range.first, count), range.first, count, boxes)
    }

    /**
     * pdfium's own find over the whole page, capped at 200 hits, each with a
     * short whitespace-collapsed snippet around it.
     */
    private fun searchPage(query: String, owner: OpenPdfDocument, pageIndex: Int, segment: MemorySegment, tp: MemorySegment): List<SearchHit> {
        if (query.isBlank()) return emptyList()
        val hits = ArrayList<SearchHit>()
        Arena.ofConfined().use { arena ->
            val needle = arena.allocate((query.length + 1) * 2L)
            query.forEachIndexed { i, ch -> needle.set(UTF16_UNIT, i * 2L, ch) }
            val search = PdfiumNative.textFindStart.invoke(tp, needle, PdfiumNative.cLong(0L), 0) as MemorySegment
            if (PdfiumNative.isNull(search)) return@use
            try {
                val pageCharCount = PdfiumNative.textCountChars.invoke(tp) as Int
                while (hits.size < 200 && (PdfiumNative.textFindNext.invoke(search) as Int) != 0) {
                    val index = PdfiumNative.textGetSchResultIndex.invoke(search) as Int
                    val count = PdfiumNative.textGetSchCount.invoke(search) as Int
                    // A malformed result is skipped but the loop still advances, since each
                    // textFindNext call moves the search on.
                    if (index < 0 || count <= 0) continue
                    val rects = owner.textRects(tp, index, count)
                    val from = (index - 40).coerceAtLeast(0)
                    // Clamp so the snippet window never runs past the page end; e.g. a hit at
                    // index 10 of count 5 gives from = 0 and length 85, cut to the page's char
                    // count when shorter.
                    val length = (count + 80).coerceAtMost(pageCharCount - from)
                    val snippet = owner.text(tp, from, length)
                        .replace("\uFFFE", " ")
                        .replace(Regex("\\s+"), " ")
                        .trim()
                    hits += SearchHit(pageIndex, index, count, snippet, rects)
                }
            } finally {
                PdfiumNative.textFindClose.invoke(search)
            }
        }
        return hits
    }

    /** The page's full text. */
    private fun pageRawText(owner: OpenPdfDocument, segment: MemorySegment, tp: MemorySegment): String = owner.text(tp, 0, PdfiumNative.textCountChars.invoke(tp) as Int)

    private companion object {
        // pdfium takes search needles as UTF-16LE code units.
        private val UTF16_UNIT: ValueLayout.OfChar = ValueLayout.JAVA_CHAR_UNALIGNED.withOrder(ByteOrder.LITTLE_ENDIAN)
    }
}
