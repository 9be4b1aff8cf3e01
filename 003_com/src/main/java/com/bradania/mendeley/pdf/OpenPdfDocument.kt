package com.bradania.mendeley.pdf

import android.graphics.RectF
import android.util.Size
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Matrix
import androidx.compose.ui.graphics.asComposeImageBitmap
import androidx.compose.ui.unit.IntRect
import com.bradania.desktop.reader.RenderBudget
import com.bradania.mendeley.text.CjkText
import java.lang.foreign.Arena
import java.lang.foreign.MemorySegment
import java.lang.foreign.ValueLayout
import java.lang.foreign.ValueLayout.JAVA_FLOAT
import java.lang.foreign.ValueLayout.JAVA_INT
import java.nio.ByteOrder
import java.util.Locale
import kotlin.math.max
import kotlin.math.min
import kotlin.ranges.IntRange
import kotlin.text.Charsets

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
            fill(target, 0, 0, viewport.width, viewport.height, 0xFFFFFFFF.toInt())
            val scale = viewport.scale
            val widthPx = (pageSize.width * scale).toInt()
            val heightPx = (pageSize.height * scale).toInt()
            // cropLeft and cropTop position that full-page rendering relative to the target
            // bitmap, so only the viewport's window is drawn.
            PdfiumNative.renderPageBitmap(
                target,
                page,
                -viewport.offsetX.toInt(),
                -viewport.offsetY.toInt(),
                widthPx,
                heightPx,
                0,
                PdfiumNative.RENDER_ANNOT,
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

        // PDFium returns text as UTF-16LE code units, so the byte order is fixed here rather than
        // taken from the platform, which may be big-endian.
        private val UTF16_UNIT: ValueLayout.OfChar = ValueLayout.JAVA_CHAR.withOrder(ByteOrder.LITTLE_ENDIAN)

        /** Bounds for walking the document outline. */
        private const val MAX_OUTLINE_ENTRIES = 10000

        private const val MAX_OUTLINE_DEPTH = 64
    }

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
            PdfiumNative.textGetCharIndexAtPos.invoke(tp, point.x.toDouble(), point.y.toDouble(), tolerance, tolerance) as Int
        } ?: -1

    /**
     * The word containing [charIndex], as [start, end]: the run of non-space
     * characters around it. Null if [charIndex] is outside the page's text.
     */
    suspend fun wordRangeAt(pageIndex: Int, charIndex: Int): IntRange? =
        withTextPage(pageIndex) { _, tp ->
            val total = PdfiumNative.textCountChars.invoke(tp) as Int
            if (charIndex !in 0 until total) return@withTextPage null
            fun word(c: Int): Boolean {
                val u = PdfiumNative.textGetUnicode.invoke(tp, c) as Int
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
            val total = PdfiumNative.textCountChars.invoke(tp) as Int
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

    private val charIndexCache = HashMap<Int, FloatArray>()

    /**
     * Per-character `(minX, minY, maxX, maxY)` boxes for a page. Taken from `probeCharStyles`
     * when it can read the page, otherwise from PDFium's own char boxes. Cached per page.
     */
    suspend fun charBoxes(pageIndex: Int): FloatArray = withTextPage(pageIndex) { _, tp ->
        charIndexCache[pageIndex] ?: run {
            // probeCharStyles is tried first; if it returns null, PDFium's own boxes are used.
            // Either result is cached, including an empty one.
            val computed = PdfiumProbe.charStyles(tp.address())?.let(::fromStyles)
                ?: fromPdfium(tp)
            charIndexCache[pageIndex] = computed
            computed
        }
    } ?: FloatArray(0)

    private fun fromStyles(styles: PdfiumProbe.CharStyles): FloatArray {
        val out = FloatArray(styles.count * 4)
        for (i in 0 until styles.count) {
            // Sides are sorted with min and max so each entry is (minX, minY, maxX, maxY)
            // whichever way the source orders them.
            out[i * 4] = minOf(styles.left(i), styles.right(i))
            out[i * 4 + 1] = minOf(styles.bottom(i), styles.top(i))
            out[i * 4 + 2] = maxOf(styles.left(i), styles.right(i))
            out[i * 4 + 3] = maxOf(styles.bottom(i), styles.top(i))
        }
        return out
    }

    private fun fromPdfium(tp: MemorySegment): FloatArray {
        val count = (PdfiumNative.textCountChars.invoke(tp) as Int).coerceAtLeast(0)
        if (count == 0) return FloatArray(0)
        return Arena.ofConfined().use { arena ->
            // Four consecutive doubles: left, right, bottom, top.
            val box = arena.allocate(ValueLayout.JAVA_DOUBLE, 4L)
            val out = FloatArray(count * 4)
            for (i in 0 until count) {
                // Zeroed before each call so a failed lookup cannot leave the previous char's
                // values; chars whose box fails keep an all-zero box in the output.
                box.fill(0)
                val ok = PdfiumNative.textGetCharBox.invoke(
                    tp, i, box, box.asSlice(8L), box.asSlice(16L), box.asSlice(24L),
                ) as Int
                if (ok == 0) continue
                val left = box.getAtIndex(ValueLayout.JAVA_DOUBLE, 0).toFloat()
                val right = box.getAtIndex(ValueLayout.JAVA_DOUBLE, 1).toFloat()
                val bottom = box.getAtIndex(ValueLayout.JAVA_DOUBLE, 2).toFloat()
                val top = box.getAtIndex(ValueLayout.JAVA_DOUBLE, 3).toFloat()
                out[i * 4] = minOf(left, right)
                out[i * 4 + 1] = minOf(bottom, top)
                out[i * 4 + 2] = maxOf(left, right)
                out[i * 4 + 3] = maxOf(bottom, top)
            }
            out
        }
    }

    private val hasCjkCache = HashMap<Int, Boolean>()

    /**
     * Whether [pageIndex]'s text contains any CJK ideograph, judged by each char's unicode
     * value (`FPDFText_GetUnicode`). Cached per page.
     */
    private suspend fun pageHasCjk(pageIndex: Int): Boolean = withTextPage(pageIndex) { _, tp ->
        hasCjkCache.getOrPut(pageIndex) {
            val count = (PdfiumNative.textCountChars.invoke(tp) as Int).coerceAtLeast(0)
            (0 until count).any { i ->
                val code = PdfiumNative.ulong(PdfiumNative.textGetUnicode.invoke(tp, i))
                (code in 0x4E00..0x9FFF) || (code in 0x3400..0x4DBF) ||
                    (code in 0x20000..0x3134FL.toInt())
            }
        }
    } ?: false

    /**
     * Text of the chars in [range] on [pageIndex]. On pages with CJK text it is rebuilt char by
     * char from `FPDFText_GetUnicode`; otherwise it is read as one piece of page text.
     */
    suspend fun selectedText(pageIndex: Int, range: IntRange): String {
        // Char boxes are only computed on CJK pages; an empty result there falls back to reading
        // the page text in one piece.
        val boxes = if (pageHasCjk(pageIndex)) {
            charBoxes(pageIndex)
        } else {
            null
        }
        return withTextPage(pageIndex) { _, tp ->
            if (boxes == null || boxes.isEmpty()) {
                text(tp, range.first, range.count())
            } else {
                val sb = StringBuilder(range.count())
                for (i in range) {
                    // A char that cannot be read becomes 0 and is still appended, since 0 falls
                    // within the appended range.
                    val code = runCatching {
                        PdfiumNative.ulong(PdfiumNative.textGetUnicode.invoke(tp, i))
                    }.getOrDefault(0L)
                    // Only code points up to 0xFFFF fit in one Char; higher ones, including the
                    // CJK extension range counted by pageHasCjk, are dropped from the result.
                    if (code in 0..0xFFFF) sb.append(code.toInt().toChar())
                }
                sb.toString()
            }
        } ?: ""
    }

    private fun textRects(tp: MemorySegment, start: Int, count: Int): List<RectF> {
        if (count <= 0) return emptyList()
        val numRects = PdfiumNative.textCountRects.invoke(tp, start, count) as Int
        if (numRects <= 0) return emptyList()
        return Arena.ofConfined().use { arena ->
            // Four consecutive doubles: left, top, right, bottom.
            val rect = arena.allocate(ValueLayout.JAVA_DOUBLE, 4L)
            (0 until numRects).mapNotNull { idx ->
                val ok = PdfiumNative.textGetRect.invoke(
                    tp, idx, rect, rect.asSlice(8L), rect.asSlice(16L), rect.asSlice(24L),
                ) as Int
                // Rects PDFium fails to return are left out, so the list can be shorter than
                // numRects.
                if (ok == 0) {
                    null
                } else {
                    RectF(
                        rect.getAtIndex(ValueLayout.JAVA_DOUBLE, 0).toFloat(),
                        rect.getAtIndex(ValueLayout.JAVA_DOUBLE, 1).toFloat(),
                        rect.getAtIndex(ValueLayout.JAVA_DOUBLE, 2).toFloat(),
                        rect.getAtIndex(ValueLayout.JAVA_DOUBLE, 3).toFloat(),
                    )
                }
            }
        }
    }

    private fun text(tp: MemorySegment, start: Int, count: Int): String {
        if (count <= 0 || start < 0) return ""
        return Arena.ofConfined().use { arena ->
            val buf = arena.allocate((count + 1) * 2L)
            val written = PdfiumNative.textGetText.invoke(tp, start, count, buf) as Int
            // The count PDFium reports includes the terminating NUL, so 1 or less means no text;
            // for 5 chars it reports 6 and n is 5.
            if (written <= 1) return ""
            val n = written - 1
            CharArray(n) { i -> buf.get(UTF16_UNIT, i * 2L) }.let(::String)
        }
    }

    // --- Outline / bookmarks ---------------------------------------------------

    /** Full table of contents; if the walk fails, the entries read so far are returned. */
    suspend fun outline(): List<OutlineEntry> = pdfium {
        val out = ArrayList<OutlineEntry>()
        val seen = HashSet<Long>()
        // The walk runs with a NULL parent to start at the top level and depth 0; any exception
        // stops it, leaving the entries appended so far.
        runCatching { outlineWalk(this, seen, out, MemorySegment.NULL, 0) }
        out
    } ?: emptyList()

    private fun bookmarkTitle(bookmark: MemorySegment): String {
        val needed = PdfiumNative.ulong(
            PdfiumNative.bookmarkGetTitle.invoke(bookmark, MemorySegment.NULL, PdfiumNative.cLong(0)),
        )
        // The title length is in bytes including a two-byte NUL, so anything under 2 cannot hold a
        // character.
        if (needed < 2) return ""
        return Arena.ofConfined().use { arena ->
            val buf = arena.allocate(needed)
            PdfiumNative.bookmarkGetTitle.invoke(bookmark, buf, PdfiumNative.cLong(needed))
            PdfiumNative.utf16(buf, (needed / 2).toInt())
        }
    }

    private fun bookmarkPage(bookmark: MemorySegment): Int {
        var dest = PdfiumNative.bookmarkGetDest.invoke(doc, bookmark) as MemorySegment
        // A bookmark with no direct destination may still point to a page through a GoTo action;
        // other action types give -1.
        if (PdfiumNative.isNull(dest)) {
            val action = PdfiumNative.bookmarkGetAction.invoke(bookmark) as MemorySegment
            if (!PdfiumNative.isNull(action) &&
                PdfiumNative.ulong(PdfiumNative.actionGetType.invoke(action)) == 1L // PDFACTION_GOTO
            ) {
                dest = PdfiumNative.actionGetDest.invoke(doc, action) as MemorySegment
            }
        }
        return if (PdfiumNative.isNull(dest)) -1
        else PdfiumNative.destGetDestPageIndex.invoke(doc, dest) as Int
    }

    // --- In-document search ------------------------------------------------------

    /** All occurrences of [query] on [pageIndex], found with PDFium's text search. */
    suspend fun search(pageIndex: Int, query: String): List<SearchHit> = withTextPage(pageIndex) { _, tp ->
        if (query.isBlank()) return@withTextPage emptyList()
        Arena.ofConfined().use { arena ->
            // PDFium's find takes a null-terminated wide (UTF-16LE) string.
            val needle = arena.allocate((query.length + 1) * 2L)
            query.forEachIndexed { i, c -> needle.set(UTF16_UNIT, i * 2L, c) }
            val search = PdfiumNative.textFindStart.invoke(tp, needle, PdfiumNative.cLong(0L), 0) as MemorySegment
            if (PdfiumNative.isNull(search)) return@withTextPage emptyList()
            try {
                val total = PdfiumNative.textCountChars.invoke(tp) as Int
                val hits = ArrayList<SearchHit>()
                // Each findNext moves to the next match; hits with a negative index or zero length are
                // skipped.
                while (hits.size < MAX_HITS_PER_PAGE && PdfiumNative.textFindNext.invoke(search) as Int != 0) {
                    val idx = PdfiumNative.textGetSchResultIndex.invoke(search) as Int
                    val count = PdfiumNative.textGetSchCount.invoke(search) as Int
                    if (idx < 0 || count <= 0) continue
                    // The snippet reaches up to 40 characters either side of the match, on one line.
                    val snippetStart = (idx - 40).coerceAtLeast(0)
                    val snippet = text(tp, snippetStart, (count + 80).coerceAtMost(total - snippetStart))
                        .replace("\uFFFE", " ")
                        .replace(Regex("\\s+"), " ")
                        .trim()
                    hits.add(SearchHit(pageIndex, idx, count, snippet, textRects(tp, idx, count)))
                }
                hits
            } finally {
                PdfiumNative.textFindClose.invoke(search)
            }
        }
    } ?: emptyList()

    /** Concatenated raw text of a page (falling back to the OCR text layer), or "". */
    suspend fun pageRawText(pageIndex: Int): String = withTextPage(pageIndex, background = true) { page, tp ->
        runCatching {
            val chars = PdfiumNative.textCountChars.invoke(tp) as Int
            if (chars <= 0) return@runCatching null
            text(tp, 0, chars)
        }.getOrNull()
            ?: runCatching {
                Arena.ofConfined().use { arena ->
                    val ocrHandle = OcrTextLayer.open(page, PdfiumNative, arena) ?: return@runCatching null
                    val chars = PdfiumNative.textCountChars.invoke(ocrHandle) as Int
                    if (chars <= 0) return@runCatching null
                    val buf = arena.allocate(ValueLayout.JAVA_SHORT, chars.toLong() + 1)
                    PdfiumNative.textGetText.invoke(ocrHandle, 0, chars, buf)
                    PdfiumNative.utf16(buf, chars)
                }
            }.getOrNull()
    } ?: ""

    /** Document-information dictionary (FPDF_GetMetaText), or null when it can't be read. */
    suspend fun documentMeta(): Meta? = runCatching {
        pdfium {
            Meta(
                metaText("Title"),
                metaText("Author"),
                metaText("Subject"),
                metaText("Keywords"),
                metaText("Creator"),
                metaText("Producer"),
                metaText("CreationDate"),
                metaText("ModDate"),
            )
        }
    }.getOrNull()

    private fun metaText(tag: String): String = Arena.ofConfined().use { arena ->
        val key = arena.allocateFrom(tag)
        val need = PdfiumNative.ulong(
            PdfiumNative.getMetaText.invoke(doc, key, MemorySegment.NULL, PdfiumNative.cLong(0L)),
        )
        // The size is in bytes and includes a two-byte UTF-16 terminator, so 2 or less means an
        // empty value and no second call is made.
        if (need <= 2L) return@use ""
        val buf = arena.allocate(need)
        PdfiumNative.getMetaText.invoke(doc, key, buf, PdfiumNative.cLong(need))
        // A size of 10 bytes, for example, reads 5 UTF-16 units, the last one being the
        // terminator.
        PdfiumNative.utf16(buf, (need / 2).toInt())
    }

    /** Printed page labels (e.g. "i", "42", "A-1") per page index, or nulls where unavailable. */
    suspend fun pageLabels(): List<String?> = pdfium {
        val count = PdfiumNative.getPageCount.invoke(doc) as Int
        // Without label support, the list still holds one entry per page, so indexes keep matching
        // page numbers.
        if (!PdfiumNative.pageLabelAvailable) return@pdfium List(count) { null }
        (0 until count).map { i ->
            Arena.ofConfined().use { a ->
                val need = PdfiumNative.ulong(
                    PdfiumNative.getPageLabel.invoke(doc, i, MemorySegment.NULL, PdfiumNative.cLong(0L)),
                )
                // As with the metadata text, a size of 2 bytes or less is only the terminator, so
                // the page gets null instead of an empty label.
                if (need <= 2L) return@use null
                val buf = a.allocate(need)
                PdfiumNative.getPageLabel.invoke(doc, i, buf, PdfiumNative.cLong(need))
                PdfiumNative.utf16(buf, (need / 2).toInt()).ifBlank { null }
            }
        }
    } ?: emptyList()

    /** External URI link targets on a page (FPDFLink actions of type URI). */
    suspend fun pageLinkUris(pageIndex: Int): List<String> = pdfium {
        val entry = page(pageIndex) ?: return@pdfium emptyList()
        val out = ArrayList<String>()
        Arena.ofConfined().use { a ->
            val startPos = a.allocate(ValueLayout.JAVA_INT)
            val link = a.allocate(ValueLayout.ADDRESS)
            // startPos and link are written by each enumerate call, so the same two cells carry
            // the position from one link to the next.
            while (PdfiumNative.linkEnumerate.invoke(entry.page, startPos, link) as Int != 0) {
                val action = PdfiumNative.linkGetAction.invoke(link.get(ValueLayout.ADDRESS, 0)) as MemorySegment
                if (PdfiumNative.isNull(action)) continue
                // Action type 3 is the only one kept; every other link action is skipped without
                // reading its target.
                if (PdfiumNative.ulong(PdfiumNative.actionGetType.invoke(action)) != 3L) continue // URI only
                val need = PdfiumNative.ulong(
                    PdfiumNative.actionGetURIPath.invoke(doc, action, MemorySegment.NULL, PdfiumNative.cLong(0L)),
                )
                // A size of 1 holds only the trailing NUL, so an empty URI is skipped.
                if (need <= 1L) continue
                val buf = a.allocate(need)
                PdfiumNative.actionGetURIPath.invoke(doc, action, buf, PdfiumNative.cLong(need))
                // need includes the trailing NUL; the URI is ASCII bytes, not UTF-16.
                val bytes = buf.asSlice(0, need - 1).toArray(ValueLayout.JAVA_BYTE)
                val uri = String(bytes, Charsets.UTF_8)
                if (uri.isNotBlank()) out.add(uri)
            }
        }
        out
    } ?: emptyList()

    suspend fun pageHeightPoints(pageIndex: Int): Float =
        pageSizePoints(pageIndex).height.toFloat()

    /** The page's filed rotation (/Rotate) in quarter turns clockwise, or null when unreadable. */
    suspend fun filedQuarterTurns(pageIndex: Int): Int? = pdfium {
        val handle = page(pageIndex) ?: return@pdfium null
        (PdfiumNative.pageGetRotation.invoke(handle.page) as Int).takeIf { it >= 0 }
    }

    /** The page's media box in page points (top is the larger y), or null when unreadable. */
    suspend fun mediaBox(pageIndex: Int): RectF? = pdfium {
        val handle = page(pageIndex) ?: return@pdfium null
        Arena.ofConfined().use { arena ->
            // Four floats, filled as left, bottom, right, top.
            val sides = arena.allocate(JAVA_FLOAT, 4L)
            val read = PdfiumNative.pageGetMediaBox.invoke(
                handle.page, sides, sides.asSlice(4L), sides.asSlice(8L), sides.asSlice(12L),
            ) as Int
            if (read == 0) null
            else RectF(
                sides.get(JAVA_FLOAT, 0L),
                sides.get(JAVA_FLOAT, 12L),
                sides.get(JAVA_FLOAT, 8L),
                sides.get(JAVA_FLOAT, 4L),
            )
        }
    }

    /** Bounds of the painted rectangles on a page, or null when they could not be read. */
    suspend fun paintedRects(pageIndex: Int): List<RectF>? =
        withTextPage(pageIndex, true) { page, tp ->
            paintedRectsLambda(page, tp)
        }?.let { paintedRectsOf(it) }

    // raw holds one (left, bottom, right, top) quadruple per rectangle.
    private fun paintedRectsOf(raw: FloatArray): List<RectF> =
        (0 until raw.size / 4).map { i ->
            RectF(raw[i * 4], raw[i * 4 + 3], raw[i * 4 + 2], raw[i * 4 + 1])
        }

      /**
       * The characters overlapping [rect] (point space, bottom-left page origin); empty when
       * nothing is under it or the text page could not be read.
       */
      suspend fun regionChars(pageIndex: Int, rect: RectF): List<PdfChar> =
    withTextPage(pageIndex, true) { page, textPage -> regionCharsLambda(pageIndex, rect, page, textPage) } ?: emptyList()

      /**
       * The rules inside [rect] (point space, grown by a small slack): painted ink boxes that are
       * thin and long, horizontally or vertically, folded together by [Rule.fold].
       */
      suspend fun regionRules(pageIndex: Int, rect: RectF): List<Rule> {
    val painted = paintedRects(pageIndex) ?: return emptyList()
    val found = ArrayList<Rule>()
    for (ink in painted) {
      // Must actually touch the selection.
      if (ink.right < rect.left - RULE_REACH || ink.left > rect.right + RULE_REACH ||
        ink.top < rect.bottom - RULE_REACH || ink.bottom > rect.top + RULE_REACH
      ) continue
      // Page space has a bottom-left origin, so height is top minus bottom. The thickness of each
      // rule is kept as its last argument.
      val w = ink.right - ink.left
      val h = ink.top - ink.bottom
      when {
        // Thin and wide: a horizontal rule through the box's middle.
        h <= RULE_MAX_THICKNESS && w >= RULE_MIN_LENGTH ->
          found += Rule(ink.left, (ink.top + ink.bottom) / 2, ink.right, (ink.top + ink.bottom) / 2, h)
        // Narrow and tall: a vertical rule through the box's middle.
        w <= RULE_MAX_THICKNESS && h >= RULE_MIN_HEIGHT ->
          found += Rule((ink.left + ink.right) / 2, ink.bottom, (ink.left + ink.right) / 2, ink.top, w)
      }
    }
    return Rule.fold(found)
      }

      /**
       * A whole page read in one go: its reading lines, raw text and painted ink. [debug]
       * receives the merger's trace.
       */
      suspend fun pageScan(pageIndex: Int, debug: ((String) -> Unit)? = null): PageScan {
    val probed = withTextPage(pageIndex, true) { page, textPage ->
      pageScanLambda(page, textPage)
    } ?: return PageScan.EMPTY
    // The merger needs both styles and line rects. If either one is missing, no lines are
    // produced.
    val lines = if (probed.styles == null || probed.lineRects == null) emptyList()
      else ReadingLineMerger(
        source = ProbeLineSource(probed.styles, probed.lineRects),
        debug = debug,
      ).lines(pageIndex)
    val painted = probed.painted?.let { paintedRectsOf(it) }
    return PageScan(lines, probed.rawText, painted)
      }

      /**
       * The page-space point under (viewX, viewY) of the view described by [viewport] (view
       * pixels, top-left origin), or null when the page can't be opened or PDFium's conversion
       * fails.
       */
      suspend fun viewToPage(viewport: PdfViewport, viewX: Float, viewY: Float): Offset? {
    val pageSize = pageSizePoints(viewport.pageIndex)
    return pdfium {
      val handle = page(viewport.pageIndex) ?: return@pdfium null
      Arena.ofConfined().use { scratch ->
        val outX = scratch.allocate(ValueLayout.JAVA_DOUBLE)
        val outY = scratch.allocate(ValueLayout.JAVA_DOUBLE)
        // The viewport offset is negated so the page's on-screen origin sits where the view is
        // scrolled to. The size passed is the page scaled into view pixels, and the rotation is 0.
        val ok = PdfiumNative.deviceToPage.invoke(
          handle.page,
          (-viewport.offsetX).toInt(), (-viewport.offsetY).toInt(),
          (pageSize.width * viewport.scale).toInt(),
          (pageSize.height * viewport.scale).toInt(),
          0,
          viewX.toInt(), viewY.toInt(),
          outX, outY,
        ) as Int != 0
        // A zero return from PDFium means the conversion failed. The out buffers are then not
        // read.
        if (!ok) null else Offset(
          outX.get(ValueLayout.JAVA_DOUBLE, 0).toFloat(),
          outY.get(ValueLayout.JAVA_DOUBLE, 0).toFloat(),
        )
      }
    }
      }

      /**
       * The affine from **page points (bottom-left origin) to view pixels (top-left origin)**
       * for the current [viewport], or null when the page can't be opened.
       *
       * It is sampled from PDFium's own page-to-device mapping: three sampled points pin the
       * affine, so the vertical flip is measured rather than assumed.
       */
      suspend fun pageToViewMatrix(viewport: PdfViewport): Matrix? {
    val pageSize = pageSizePoints(viewport.pageIndex)
    // Sample spans of at least 100 points keep the integer device coordinates from swamping the
    // slopes on tiny pages.
    val dx = maxOf(pageSize.width, 100).toFloat()
    val dy = maxOf(pageSize.height, 100).toFloat()
    val origin = pdfium {
      val handle = page(viewport.pageIndex) ?: return@pdfium null
      listOf(0f to 0f, dx to 0f, 0f to dy).map {
        pageToDevice(handle.page, viewport, pageSize, it.first, it.second)
      }
    }
    // Each sample is one page-space step mapped by PDFium, so subtracting p0 gives a matrix
    // column. For example, if (dx, 0) lands 300 px right of p0 with dx = 600, the x-scale is 0.5.
    // A flipped y axis shows up as a negative values[5].
    val (p0, px, py) = origin ?: return null
    // Starts from the identity; only the 2D scale/shear and translation cells are filled.
    return Matrix().apply {
      // Compose's Matrix is column-major 4x4. Cells 0 and 1 hold the image of the page x axis, 4
      // and 5 the image of the y axis, and 12 and 13 the translation.
      values[0] = (px.first - p0.first) / dx
      values[1] = (px.second - p0.second) / dx
      values[4] = (py.first - p0.first) / dy
      values[5] = (py.second - p0.second) / dy
      values[12] = p0.first.toFloat()
      values[13] = p0.second.toFloat()
    }
      }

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
            if (!seen.add(child.address()) || seen.size > MAX_OUTLINE_ENTRIES) return
            owner.bookmarkTitle(child).trim().takeIf { it.isNotEmpty() }?.let {
                out += OutlineEntry(it, owner.bookmarkPage(child).coerceAtLeast(0), depth)
            }
            // Depth-capped to keep the recursion bounded.
            if (depth < MAX_OUTLINE_DEPTH) outlineWalk(owner, seen, out, child, depth + 1)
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
                while (hits.size < MAX_HITS_PER_PAGE && (PdfiumNative.textFindNext.invoke(search) as Int) != 0) {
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
        val left = rect.left - REGION_SLACK
        val right = rect.right + REGION_SLACK
        val bottom = rect.bottom - REGION_SLACK
        val top = rect.top + REGION_SLACK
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

    /**
     * One text line on a page. startCharIndex defaults to -1 and fontName to empty, so a line
     * built without a known offset or font keeps those values; joinsNext defaults to false.
     */
    data class ReadingLine(
        val rect: RectF,
        val text: String,
        val fontSize: Double,
        val joinsNext: Boolean = false,
        val startCharIndex: Int = -1,
        val fontName: String = "",
        val isBold: Boolean = false,
        val mathFontRatio: Float = 0f,
        val significantSizes: Set<Float> = emptySet(),
        val mathRuns: List<MathRun> = emptyList()
    )

    /**
     * A match of length chars starting at charIndex on page pageIndex; rects is a list, so one hit
     * may cover several boxes.
     */
    data class SearchHit(
        val pageIndex: Int,
        val charIndex: Int,
        val length: Int,
        val snippet: String,
        val rects: List<RectF>
    )
}
