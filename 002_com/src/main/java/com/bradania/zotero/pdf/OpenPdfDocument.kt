/*
 * Wraps one open PDFium document and turns page work into suspend calls: rendering pages, tiles,
 * thumbnails and recognition bitmaps; reading text, character boxes, search hits, links, labels,
 * outline and metadata; and converting between view and page coordinates. The PDFium calls made by
 * the public methods run inside pdfium or withTextPage, which run the block on PdfiumEngine and
 * yield null once close has set closed, so callers read null as "unavailable". Loaded pages live
 * in a small access-ordered cache of PageHandle objects. Each handle lazily holds its text page
 * and data derived from it (styles, char boxes, stamp mask, CJK flag), so repeated queries on a
 * page reuse that work. Page sizes and rotations are cached in maps guarded by synchronizing on
 * the map, because they are read and written outside the engine. Rendering writes PDFium output
 * straight into Skia bitmap memory, and file annotations can be hidden during a draw by changing
 * their flags and restoring them afterwards.
 */
package com.bradania.zotero.pdf

import android.graphics.RectF
import android.util.Size
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Matrix
import androidx.compose.ui.graphics.asComposeImageBitmap
import androidx.compose.ui.unit.IntRect
import com.bradania.desktop.reader.RenderBudget
import com.bradania.zotero.core.CorePageGlyphs
import com.bradania.zotero.core.CorePdf
import com.bradania.zotero.core.CorePdfDocument
import com.bradania.zotero.pdf.ocr.DisplayFrame
import com.bradania.zotero.reading.SectionAnchor
import com.bradania.mendeley.text.CjkText
import java.lang.foreign.Arena
import java.lang.foreign.MemorySegment
import java.lang.foreign.ValueLayout
import java.nio.ByteOrder
import java.util.BitSet
import java.util.HashSet
import java.util.LinkedHashMap
import kotlin.math.max
import kotlin.math.min
import org.jetbrains.skia.Bitmap
import org.jetbrains.skia.ColorAlphaType
import org.jetbrains.skia.ColorType
import org.jetbrains.skia.ImageInfo
import com.bradania.mendeley.pdf.LineRects
import com.bradania.mendeley.pdf.PdfViewport
import com.bradania.mendeley.pdf.Rule
import com.bradania.mendeley.pdf.SelectionText

class OpenPdfDocument(internal val source: DocumentSource) {
  /**
   * Read from the source on every access, so each PDFium call uses whatever document handle the
   * source holds at that moment.
   */
  private val doc: MemorySegment get() = source.document

  /**
   * -1 means not yet read; pageCount() fills it once and returns the cached value afterwards.
   */
  private var pageCount = -1

  /**
   * Whole-point sizes per page index, filled by pageSizePoints; every access synchronizes on the
   * map because it happens outside the engine.
   */
  private val pageSizes = HashMap<Int, Size>()

  /**
   * Unrounded PDFium sizes (width, height) per page index, cached by exactPageSize.
   */
  private val exactPageSizes = HashMap<Int, Pair<Float, Float>>()

  /**
   * Rotation per page index in PDFium quarter turns; only non-negative values are stored.
   */
  private val pageRotations = HashMap<Int, Int>()

  /** Once set, PDFium work is skipped and yields null. */
  @Volatile private var closed = false

  /** Access-ordered, so the first entry is the least recently used page. */
  private val pages = LinkedHashMap<Int, PageHandle>(8, 0.75f, true)

  /**
   * The closed check runs inside the engine call, so work queued before close() has finished still
   * sees the flag and returns null instead of using the closed document.
   */
  private suspend fun <T> pdfium(background: Boolean = false, block: () -> T?): T? =
    PdfiumEngine.call(background) { if (closed) null else block() }

  /**
   * Returns the cached handle or loads the page, caching it only when PDFium returns a non-null
   * pointer; a failed load returns null and is retried on the next call. The map lookup also moves
   * a hit to the most recent end. Callers invoke it inside pdfium blocks, because it calls PDFium
   * and changes the unsynchronized cache.
   */
  private fun page(index: Int): PageHandle? =
    pages[index] ?: run {
      // The loaded page handle is kept open in the cache until it is evicted or the document
      // closes.
      val handle = PdfiumNative.loadPage.invoke(doc, index) as MemorySegment
      if (PdfiumNative.isNull(handle)) null else PageHandle(handle).also {
        pages[index] = it
        // Keep at most OPEN_PAGES pages loaded, closing the least recently used ones.
        while (pages.size > OPEN_PAGES) {
          // With access order the iterator starts at the least recently used page; e.g. with pages
          // 1, 2, 3, 4 open and page 5 loaded, page 1 is removed and closed along with its text
          // page.
          val eldest = pages.entries.iterator().next()
          pages.remove(eldest.key)
          eldest.value.close()
        }
      }
    }

  /**
   * Loads the page through the cache, then creates its text page once and keeps it on the handle
   * until the handle is closed. A failed text load returns null without caching anything, so the
   * next call tries again.
   */
  private fun textPage(index: Int): Pair<MemorySegment, MemorySegment>? {
    val handle = page(index) ?: return null
    val text = handle.text ?: run {
      val created = PdfiumNative.textLoadPage.invoke(handle.page) as MemorySegment
      if (PdfiumNative.isNull(created)) return null
      handle.text = created
      created
    }
    // Returns both handles; they stay owned by the cache and must not be closed by the caller.
    return handle.page to text
  }

  /** Run [block] with a page and its text page through PDFium; null if either can't be loaded. */
  suspend fun <T> withTextPage(pageIndex: Int, background: Boolean = false, block: (page: MemorySegment, textPage: MemorySegment) -> T?): T? =
    pdfium(background) { textPage(pageIndex)?.let { (page, text) -> block(page, text) } }

  suspend fun pageCount(): Int {
    if (pageCount >= 0) return pageCount
    // Read once; when pdfium yields null because the document is closed, 0 is stored and returned
    // from then on.
    pageCount = pdfium { PdfiumNative.getPageCount.invoke(doc) as Int } ?: 0
    return pageCount
  }

  /** The page size in whole points. US Letter when the size is unknown. */
  suspend fun pageSizePoints(index: Int): Size {
    // Served from the cache when possible. The PDFium size is truncated, not rounded, so 595.3 ×
    // 841.9 becomes 595 × 841. The US Letter fallback is returned without being cached, so a later
    // call asks PDFium again.
    synchronized(pageSizes) { pageSizes[index] }?.let { return it }
    val dims = exactPageSize(index)
      ?: return Size(612, 792)    // US Letter portrait.
    val size = Size(dims.first.toInt(), dims.second.toInt())
    synchronized(pageSizes) { pageSizes[index] = size }
    return size
  }

  /** The height of a page in PDF points, taking a quarter-turn rotation into account. */
  suspend fun exactPageHeightPoints(index: Int): Double? {
    val (width, height) = exactPageSize(index) ?: return null
    // Rotation 1 or 3 (a quarter or three-quarter turn) swaps the sides, so the unrotated width is
    // the height seen on screen; an unknown rotation counts as not turned.
    val quarterTurned = pageRotation(index).let { it == 1 || it == 3 }
    return if (quarterTurned) width.toDouble() else height.toDouble()
  }

  private suspend fun pageRotation(index: Int): Int? {
    synchronized(pageRotations) { pageRotations[index] }?.let { return it }
    // PDFium is only asked on a cache miss; a negative answer, a page that can't load or a closed
    // document gives null and nothing is cached.
    val rotation = pdfium {
      page(index)?.let { PdfiumNative.pageGetRotation.invoke(it.page) as Int }
    }?.takeIf { it >= 0 } ?: return null
    synchronized(pageRotations) { pageRotations[index] = rotation }
    return rotation
  }

  private suspend fun exactPageSize(index: Int): Pair<Float, Float>? {
    synchronized(exactPageSizes) { exactPageSizes[index] }?.let { return it }
    // Works from the document and index rather than a loaded page, so it does not touch the page
    // cache. A failure gives null, which is not cached.
    val dims = pdfium {
      Arena.ofConfined().use { arena ->
        val out = arena.allocate(PdfiumNative.FS_SIZEF)
        // PDFium fills an FS_SIZEF with the width at byte offset 0 and the height at offset 4; a
        // zero return means failure.
        if (PdfiumNative.getPageSizeByIndexF.invoke(doc, index, out) as Int == 0) null
        else out.get(ValueLayout.JAVA_FLOAT, 0L) to out.get(ValueLayout.JAVA_FLOAT, 4L)
      }
    } ?: return null
    synchronized(exactPageSizes) { exactPageSizes[index] = dims }
    return dims
  }

  /**
   * Render the page region of [viewport] to a bitmap of its pixel size. Returns null for an
   * empty viewport. [withoutFileAnnotations] leaves the file's own annotations out of the drawing.
   */
  suspend fun render(viewport: PdfViewport, wanted: () -> Boolean = { true }, withoutFileAnnotations: Boolean = false): ImageBitmap? {
    // A zero or negative viewport size would mean an empty bitmap, so the call ends before any
    // allocation.
    if (viewport.width <= 0 || viewport.height <= 0) return null
    // The draw lambda is not suspending, so the point size it needs is fetched here, before the
    // engine call.
    val size = pageSizePoints(viewport.pageIndex)
    return intoBitmap(viewport.pageIndex, viewport.width, viewport.height, wanted) { page, bitmap ->
      renderPage(viewport, size, withoutFileAnnotations, page, bitmap)
    }
  }

  companion object {
    /**
     * Margin in points by which regionCharsOnPage widens the query rectangle before testing
     * character centres.
     */
    private const val REGION_SLACK = 1f

    /**
     * Margin in points by which regionRules widens the region when looking for nearby rules.
     */
    private const val RULE_REACH = 3f

    /**
     * A painted rect at most this thick, in points, can be a rule.
     */
    private const val RULE_MAX_THICKNESS = 2.5f

    /**
     * Minimum width in points for a thin rect to count as a horizontal rule.
     */
    private const val RULE_MIN_LENGTH = 15f

    /**
     * Minimum height in points for a thin rect to count as a vertical rule.
     */
    private const val RULE_MIN_HEIGHT = 6f

    /**
     * searchPage stops collecting after this many hits on one page.
     */
    private const val MAX_HITS_PER_PAGE = 200

    /** Pages kept open at once. */
    private const val OPEN_PAGES = 4

    /** Upper bound on annotation count. */
    private const val MAX_ANNOTATIONS = 65_536

        /**
         * One UTF-16 code unit in the machine's byte order, used to read PDFium text buffers and
         * to write the search needle.
         */
        private val UTF16_UNIT: ValueLayout.OfChar =
            ValueLayout.JAVA_CHAR.withOrder(ByteOrder.nativeOrder())

    /** Upper bound on outline entries. */
    private const val MAX_OUTLINE_ENTRIES = 10_000

    /** Upper bound on outline nesting depth. */
    private const val MAX_OUTLINE_DEPTH = 64

    /** A failure caught around PDFium work, handed on unchanged. */
    private fun rethrow(undeclared: Throwable): Throwable = undeclared
  }

    /**
     * Renders one tile of the page as it appears at scale: the whole page is drawn at drawW ×
     * drawH and shifted by (-left, -top), so the tile's top-left pixel is page pixel (left, top).
     * For example, a 612 × 792 pt page at scale 2 is drawn at 1224 × 1584, and a 256 × 256 tile at
     * left 512, top 256 covers pixels 512–767 across and 256–511 down.
     */
    suspend fun renderTile(
        pageIndex: Int,
        scale: Float,
        left: Int,
        top: Int,
        width: Int,
        height: Int,
        wanted: () -> Boolean = { true },
        withoutFileAnnotations: Boolean = false,
    ): ImageBitmap? {
        if (width <= 0 || height <= 0) return null
        val size = pageSizePoints(pageIndex)
        val pair = exactPageSize(pageIndex) ?: return null
        val exactWidth = pair.first
        val exactHeight = pair.second
        // The exact size is only checked here, while the draw size uses the whole-point size; any
        // non-positive dimension ends the call with null.
        if (size.width <= 0 || size.height <= 0 || exactWidth <= 0.0f || exactHeight <= 0.0f) return null
        val drawW = (size.width * scale).toInt()
        val drawH = (size.height * scale).toInt()
        val function2: (MemorySegment, MemorySegment) -> Unit = { page, bitmap ->
            drawing(page, withoutFileAnnotations) {
                // PDFium draws onto whatever the buffer holds, so the tile is first filled opaque
                // white (argb -1 is 0xFFFFFFFF); flag 0x01 asks PDFium to draw annotations.
                fill(bitmap, 0, 0, width, height, -1)
                PdfiumNative.renderPageBitmap
                    .invoke(bitmap, page, -left, -top, drawW, drawH, 0, 0x01)
            }
        }
        // The tile's own width and height size the bitmap; the larger draw size only positions the
        // page inside it.
        return intoBitmap(pageIndex, width, height, wanted, function2)
    }

    /**
     * Allocates a Skia bitmap, has PDFium draw into that same memory through a wrapping PDFium
     * bitmap, and returns it as a Compose image. It returns null when allocation fails twice, the
     * render is no longer wanted, the page or pixels can't be reached, PDFium can't wrap the
     * buffer or the document is closed. The Skia bitmap is closed on each of these null returns
     * and when the engine call throws.
     */
    private suspend fun intoBitmap(
        pageIndex: Int,
        width: Int,
        height: Int,
        wanted: () -> Boolean,
        draw: (MemorySegment, MemorySegment) -> Unit,
    ): ImageBitmap? {
        try {
            val bitmap = Bitmap()
            // BGRA_8888 has the same byte order as PDFium's format 4 bitmap, so Skia reads the
            // pixels PDFium writes as they are.
            val info = ImageInfo(
                width,
                height,
                ColorType.BGRA_8888,
                ColorAlphaType.PREMUL,
            )
            // A failed allocation asks the render budget to free memory and tries exactly once
            // more before giving up with null.
            if (!bitmap.allocPixels(info)) {
                RenderBudget.store.relieve()
                if (!bitmap.allocPixels(info)) {
                    bitmap.close()
                    return null
                }
            }
            // Runs on the engine. wanted() is checked there, just before drawing, so a render that
            // became unnecessary while it was queued is dropped before any PDFium work.
            val function: () -> Boolean = function@ {
                try {
                    if (!wanted()) return@function false
                    val handle = page(pageIndex) ?: return@function false
                    val pixmap = bitmap.peekPixels() ?: return@function false
                    // The PDFium bitmap wraps the Skia pixel address with Skia's row stride, so
                    // drawing writes straight into the Skia bitmap without a copy.
                    val pixels = MemorySegment.ofAddress(pixmap.addr)
                    val target = PdfiumNative.bitmapCreateEx
                        .invoke(width, height, 4, pixels, bitmap.rowBytes) as MemorySegment
                    pixmap.close()
                    if (PdfiumNative.isNull(target)) return@function false
                    try {
                        draw(handle.page, target)
                    } finally {
                        // The PDFium wrapper is destroyed even when draw throws; the pixel memory
                        // stays with the Skia bitmap.
                        PdfiumNative.bitmapDestroy.invoke(target)
                    }
                    true
                } catch (undeclared: Throwable) {
                    throw rethrow(undeclared)
                }
            }
            var success = false
            try {
                // Both a null from pdfium (closed document) and a false from the block count as
                // failure.
                success = pdfium { function() } == true
            } catch (e: Throwable) {
                if (!success) bitmap.close()
                throw e
            }
            if (!success) {
                bitmap.close()
                return null
            }
            // Skia is told the pixels changed because PDFium wrote them directly, and the bitmap
            // is then frozen before being wrapped.
            bitmap.notifyPixelsChanged()
            bitmap.setImmutable()
            return bitmap.asComposeImageBitmap()
        } catch (undeclared: Throwable) {
            throw rethrow(undeclared)
        }
    }

    /**
     * The colour is widened to an unsigned 32-bit value, so -1 (opaque white) is passed to PDFium
     * as 0xFFFFFFFF rather than as a negative C long.
     */
    private fun fill(target: MemorySegment, left: Int, top: Int, width: Int, height: Int, argb: Int) {
        try {
            val invoke = PdfiumNative.bitmapFillRect.invoke(
                target,
                left,
                top,
                width,
                height,
                PdfiumNative.cLong(argb.toLong() and 0xffffffffL),
            ) as Int
        } catch (undeclared: Throwable) {
            throw rethrow(undeclared)
        }
    }

    /**
     * When asked, runs draw with the page's file annotations hidden. FileAnnotations.plan turns
     * the subtype/flags table into hide and restore pairs; the hide flags are set before drawing
     * and the restore flags in finally, because the page handle stays cached and later renders and
     * queries must see the file's own flags. With no annotation API, no plan or an empty plan,
     * draw runs unchanged.
     */
    private fun <T> drawing(page: MemorySegment, withoutFileAnnotations: Boolean, draw: () -> T): T {
        if (!withoutFileAnnotations) return draw()
        val table = annotationTable(page)
        val plan = if (table != null) FileAnnotations.plan(table) else null
        if (plan != null && !plan.isEmpty) {
            setAnnotationFlags(page, plan.hide)
            try {
                return draw()
            } finally {
                setAnnotationFlags(page, plan.restore)
            }
        }
        return draw()
    }

    // Two entries per annotation: subtype and flags, left at -1 when the annotation can't be opened.
    private fun annotationTable(page: MemorySegment): IntArray? {
        try {
            // Null when the PDFium annotation functions are missing, which makes callers draw
            // without hiding anything.
            val api = PdfiumNative.annot ?: return null
            // Clamped to 0..MAX_ANNOTATIONS, so a negative error count gives an empty table and
            // the array size stays bounded.
            val count = (api.count.invoke(page) as Int).coerceIn(0, MAX_ANNOTATIONS)
            // Prefilled with -1, so an annotation that can't be opened keeps -1 for both values;
            // e.g. 3 annotations give 6 entries, with annotation 1 at indexes 2 and 3.
            val table = IntArray(count * 2) { -1 }
            for (index in 0 until count) {
                val annot = api.get.invoke(page, index) as MemorySegment
                if (PdfiumNative.isNull(annot)) {
                    continue
                }
                try {
                    table[2 * index] = api.subtype.invoke(annot) as Int
                    table[2 * index + 1] = api.getFlags.invoke(annot) as Int
                } finally {
                    // Each annotation handle is closed right after reading, even if a read throws.
                    api.close.invoke(annot)
                }
            }
            return table
        } catch (undeclared: Throwable) {
            throw rethrow(undeclared)
        }
    }

    // pairs holds annotation index and new flags alternately.
    private fun setAnnotationFlags(page: MemorySegment, pairs: IntArray) {
        try {
            val api = PdfiumNative.annot ?: return
            // Visits even indexes only while a flags value follows: size 4 visits 0 and 2, an odd
            // trailing entry is ignored, and sizes 0 or 1 visit nothing.
            val progression = (0 until pairs.size - 1).step(2)
            for (i in progression) {
                val annot = api.get.invoke(page, pairs[i]) as MemorySegment
                // Annotations that fail to open are skipped and keep their flags.
                if (!PdfiumNative.isNull(annot)) {
                    try {
                        val invoke = api.setFlags.invoke(annot, pairs[i + 1]) as Int
                    } finally {
                        api.close.invoke(annot)
                    }
                }
            }
        } catch (undeclared: Throwable) {
            throw rethrow(undeclared)
        }
    }

    suspend fun renderThumbnail(
        pageIndex: Int,
        widthPx: Int,
        withoutFileAnnotations: Boolean = false,
    ): ImageBitmap? {
        val size = pageSizePoints(pageIndex)
        // A zero width would divide by zero below, so it gives null.
        if (size.width <= 0) return null
        // Computed in Long so the product cannot overflow Int; e.g. a 612 × 792 pt page at 200 px
        // wide gives 200 × 792 / 612 = 258 px, and a result of 0 is raised to 1.
        val heightPx = (widthPx.toLong() * size.height / size.width)
            .toInt()
            .coerceAtLeast(1)
        val viewport = PdfViewport.fit(pageIndex, size, widthPx, heightPx)
        return render(viewport, withoutFileAnnotations = withoutFileAnnotations)
    }

    /** Renders a page at up to [maxScale] px/pt and at most [maxLongSidePx] px on its longest side, whichever
     *  is smaller. Null for a degenerate page or when the page or bitmap can't be created. */
    suspend fun renderForRecognition(pageIndex: Int, maxScale: Float, maxLongSidePx: Int): Pair<ByteArray, DisplayFrame>? {
        // A page of 1 pt or less on either side gives null.
        val size = pageSizePoints(pageIndex)
        if (size.width <= 1 || size.height <= 1) return null
        // The smaller limit wins; e.g. a 612 × 792 pt page with maxScale 3 and maxLongSidePx 1584
        // gets scale 1584 / 792 = 2 and a 1224 × 1584 bitmap.
        val scale = min(maxScale, maxLongSidePx.toFloat() / max(size.width, size.height))
        val w = (size.width * scale).toInt().coerceAtLeast(1)
        val h = (size.height * scale).toInt().coerceAtLeast(1)
        return pdfium(background = true) {
            // Unlike intoBitmap, the pixels go into native memory of the arena instead of a Skia
            // bitmap.
            val entry = page(pageIndex) ?: return@pdfium null
            Arena.ofConfined().use { arena ->
                val stride = w * 4
                // w × h × 4 bytes, 16-byte aligned and owned by the arena; the memory is freed
                // when the arena closes, so the pixels must be copied out inside use.
                val pixels = arena.allocate(w.toLong() * h * 4, 16)
                // 4 = pdfium's BGRA bitmap format
                val bitmap = PdfiumNative.bitmapCreateEx.invoke(w, h, 4, pixels, stride) as MemorySegment
                if (PdfiumNative.isNull(bitmap)) return@pdfium null
                try {
                    // Filled opaque white first; render flags 0 leave the page's annotations out
                    // of this bitmap.
                    fill(bitmap, 0, 0, w, h, -1)
                    PdfiumNative.renderPageBitmap.invoke(bitmap, entry.page, 0, 0, w, h, 0, 0)
                } finally {
                    PdfiumNative.bitmapDestroy.invoke(bitmap)
                }
                // The frame that describes exactly this bitmap.
                val x = arena.allocate(ValueLayout.JAVA_DOUBLE); val y = arena.allocate(ValueLayout.JAVA_DOUBLE)
                // Three corners are enough for an affine frame: the top-left, top-right and
                // bottom-left device pixels of the same w × h frame are mapped back to page
                // points, so DisplayFrame can relate bitmap pixels to page coordinates. x and y
                // are scratch outputs reused for every corner.
                val tl = renderForRecognitionCorner(entry, w, h, x, y, 0, 0)
                val tr = renderForRecognitionCorner(entry, w, h, x, y, w, 0)
                val bl = renderForRecognitionCorner(entry, w, h, x, y, 0, h)
                // toArray copies the pixels to the Java heap before the arena frees the native
                // buffer.
                pixels.toArray(ValueLayout.JAVA_BYTE) to DisplayFrame(w, h, tl.first, tl.second, tr.first, tr.second, bl.first, bl.second)
            }
        }
    }

    /** The page → display-pixel mapping of this page at one pixel per point, the same kind of frame
     *  [renderForRecognition] pairs with its bitmap. Null for a degenerate page or when the page can't be opened. */
    suspend fun displayFrame(pageIndex: Int): DisplayFrame? {
        // Same corner mapping as renderForRecognition, but for a frame of the whole-point page
        // size, i.e. one device pixel per point, and nothing is rendered.
        val size = pageSizePoints(pageIndex)
        if (size.width <= 1 || size.height <= 1) return null
        val w = size.width; val h = size.height
        return pdfium(background = true) {
            val entry = page(pageIndex) ?: return@pdfium null
            Arena.ofConfined().use { arena ->
                val x = arena.allocate(ValueLayout.JAVA_DOUBLE); val y = arena.allocate(ValueLayout.JAVA_DOUBLE)
                val tl = displayFrameCorner(entry, w, h, x, y, 0, 0)
                val tr = displayFrameCorner(entry, w, h, x, y, w, 0)
                val bl = displayFrameCorner(entry, w, h, x, y, 0, h)
                DisplayFrame(w, h, tl.first, tl.second, tr.first, tr.second, bl.first, bl.second)
            }
        }
    }

    // ---- Text-layer queries backing the selectable-text layer ------------------------------------------------

    /** The number of visible text characters on the page, or 0 when the page has no text layer. */
    suspend fun visibleTextCharacterCount(pageIndex: Int): Int =
        withTextPage(pageIndex, background = true) { _, tp -> countVisibleCharacters(pageIndex, tp) } ?: 0

    /** Global visible-character index under a page point, or -1. */
    suspend fun charIndexAt(pageIndex: Int, point: Offset, tolerance: Double = 6.0): Int =
        withTextPage(pageIndex) { _, tp -> charIndexAtPoint(point, tolerance, tp) } ?: -1

    /** The word range around a char index, or null. */
    suspend fun wordRangeAt(pageIndex: Int, charIndex: Int): IntRange? =
        withTextPage(pageIndex) { _, tp -> wordRangeAtIndex(charIndex, tp) }

    /** Highlight rects (page points) for a selected visible-char index range. Empty when the page has no text layer. */
    suspend fun selectionRects(pageIndex: Int, range: IntRange): List<RectF> =
        withTextPage(pageIndex) { _, tp -> selectionRectsOnPage(range, tp) } ?: emptyList()

    /** Character boxes of the page's visible characters; empty when the page has no text layer. */
    suspend fun charBoxes(pageIndex: Int): FloatArray =
        withTextPage(pageIndex) { _, tp -> charBoxesOf(page(pageIndex), tp) } ?: FloatArray(0)

    /** Gets a page's char boxes, reusing the ones already cached on the page handle (and the styles that derive them). */
    private fun charBoxesOf(entry: PageHandle?, tp: MemorySegment): FloatArray {
        // Looks first for cached boxes, then for character styles (cached on the handle too), and
        // only when PdfiumProbe can't read styles falls back to PDFium's char boxes; with a null
        // entry nothing is cached. The result holds four floats per character: left, bottom,
        // right, top.
        entry?.charBoxes?.let { return it }
        // Styles are read once and kept on the handle; without them the boxes come from pdfium's char geometry.
        val styles = entry?.styles
            ?: PdfiumProbe.charStyles(tp.address())?.also { if (entry != null) entry.styles = it }
        return (if (styles != null) fromStyles(styles) else fromPdfium(tp)).also { entry?.charBoxes = it }
    }

    /** Per-character stamp mask of the page; empty when the page has no text layer. */
    suspend fun stampMask(pageIndex: Int): BitSet =
        withTextPage(pageIndex) { _, tp -> stampMaskOnPage(pageIndex, tp) } ?: BitSet()

    /** The page text of [range]; empty when the page has no text layer. */
    suspend fun stampText(pageIndex: Int, range: IntRange): String =
        withTextPage(pageIndex) { _, tp -> stampTextOf(tp, range) } ?: ""

    /** The page text of [range] as PDFium reads it; empty when the page has no text layer. */
    suspend fun readText(pageIndex: Int, range: IntRange): String =
        withTextPage(pageIndex, background = true) { _, tp -> textOfRange(tp, range).toString() } ?: ""

    /** Marks the characters of the page that belong to margin stamps; cached on the page handle. */
    private fun stampsOf(entry: PageHandle?, tp: MemorySegment): BitSet {
        // Cached per handle, including an empty mask. Stamp detection only runs when the line
        // rects contain a vertical run; otherwise no character is marked. MarginStamps.mask gets
        // the line rects, the char boxes and a reader that turns a character range into its text.
        entry?.stamps?.let { return it }
        // Missing line rects are treated as an empty array.
        val lines = PdfiumProbe.lineRects(tp.address()) ?: FloatArray(0)
        val stamps = if (MarginStamps.hasVerticalRun(lines)) {
            MarginStamps.mask(lines, charBoxesOf(entry, tp)) { text(tp, it.first, it.last - it.first + 1) }
        } else BitSet()
        entry?.stamps = stamps
        return stamps
    }

    /** The page text with the margin stamps left out. */
    suspend fun pageTextWithoutStamps(pageIndex: Int): String =
        withTextPage(pageIndex, true) { _, tp ->
            textWithoutStamps(null, tp)
        } ?: ""

    /**
     * Returns the whole text when no character is a stamp; otherwise only the runs outside the
     * mask, joined with CRLF. With a null entry the stamps and boxes are recomputed on every call
     * instead of being cached.
     */
    private fun textWithoutStamps(entry: PageHandle?, tp: MemorySegment): String {
        // Clamped at zero because PDFium reports a negative count on error; a page with no
        // characters gives an empty string.
        val count = (PdfiumNative.textCountChars.invoke(tp) as Int).coerceAtLeast(0)
        if (count == 0) return ""
        val stamps = stampsOf(entry, tp)
        if (stamps.isEmpty()) return text(tp, 0, count)
        return MarginStamps.keptRuns(0 until count, stamps).joinToString("\r\n") { text(tp, it.first, it.last - it.first + 1) }
    }

    /** Per-character boxes taken from the parsed character styles. */
    private fun fromStyles(styles: CharStyles): FloatArray {
        // min/max normalise each style box, so the array always holds left ≤ right and bottom ≤
        // top whatever order the style reports.
        val out = FloatArray(styles.count * 4)
        for (i in 0 until styles.count) {
            val o = i * 4
            out[o] = min(styles.left(i), styles.right(i))
            out[o + 1] = min(styles.bottom(i), styles.top(i))
            out[o + 2] = max(styles.left(i), styles.right(i))
            out[o + 3] = max(styles.bottom(i), styles.top(i))
        }
        return out
    }

    /** Per-character boxes straight from PDFium. */
    private fun fromPdfium(tp: MemorySegment): FloatArray {
        // Clamped at zero because PDFium reports a negative count on error.
        val count = (PdfiumNative.textCountChars.invoke(tp) as Int).coerceAtLeast(0)
        if (count == 0) return FloatArray(0)
        val out = FloatArray(count * 4)
        Arena.ofConfined().use { arena ->
            val box = arena.allocate(ValueLayout.JAVA_DOUBLE, 4)
            for (i in 0 until count) {
                // The scratch box is cleared before each call; on failure the character's four
                // slots keep the zeros the array started with.
                box.fill(0)
                // PDFium writes left, right, bottom and top into the four doubles at byte offsets
                // 0, 8, 16 and 24.
                val ok = PdfiumNative.textGetCharBox.invoke(tp, i, box, box.asSlice(8), box.asSlice(16), box.asSlice(24)) as Int
                if (ok == 0) continue
                val l = box.getAtIndex(ValueLayout.JAVA_DOUBLE, 0).toFloat()
                val r = box.getAtIndex(ValueLayout.JAVA_DOUBLE, 1).toFloat()
                val b = box.getAtIndex(ValueLayout.JAVA_DOUBLE, 2).toFloat()
                val t = box.getAtIndex(ValueLayout.JAVA_DOUBLE, 3).toFloat()
                val o = i * 4
                out[o] = min(l, r); out[o + 1] = min(b, t); out[o + 2] = max(l, r); out[o + 3] = max(b, t)
            }
        }
        return out
    }

    /** Whether the page text contains CJK characters. */
    private suspend fun pageHasCjk(pageIndex: Int): Boolean =
        withTextPage(pageIndex) { _, tp ->
            val count = PdfiumNative.textCountChars.invoke(tp) as Int
            // Scans the whole page text for code points in the ranges from CJK symbols through
            // unified ideographs, Hangul syllables, compatibility ideographs and half/full-width
            // forms; an empty page or an unreadable text page gives false.
            if (count <= 0) return@withTextPage false
            text(tp, 0, count).any { ch ->
                ch.code in 0x3000..0x9FFF || ch.code in 0xAC00..0xD7AF ||
                    ch.code in 0xF900..0xFAFF || ch.code in 0xFF00..0xFFEF
            }
        } ?: false

    /** Text of a character range on a page. */
    suspend fun selectedText(pageIndex: Int, range: IntRange): String {
        // On CJK pages the character boxes are loaded before the text is read.
        val boxes = if (pageHasCjk(pageIndex)) charBoxes(pageIndex) else null
        // The range is inclusive, so its length is last - first + 1; an empty range gives a count
        // of zero or less and therefore an empty string.
        return withTextPage(pageIndex) { _, tp ->
            text(tp, range.first, range.last - range.first + 1)
        } ?: ""
    }

    /** The rectangles PDFium reports for a character range. */
    private fun textRects(tp: MemorySegment, start: Int, count: Int): List<RectF> {
        // PDFium first counts the rectangles that cover the range, then each one is read by index;
        // a rect that fails to read is dropped. RectF is built as left, top, right, bottom in page
        // points, so top is the larger y.
        if (count <= 0) return emptyList()
        val n = PdfiumNative.textCountRects.invoke(tp, start, count) as Int
        if (n <= 0) return emptyList()
        return Arena.ofConfined().use { arena ->
            val r = arena.allocate(ValueLayout.JAVA_DOUBLE, 4)
            (0 until n).mapNotNull { i ->
                if (PdfiumNative.textGetRect.invoke(tp, i, r, r.asSlice(8), r.asSlice(16), r.asSlice(24)) as Int == 0) null
                else RectF(
                    r.getAtIndex(ValueLayout.JAVA_DOUBLE, 0).toFloat(),
                    r.getAtIndex(ValueLayout.JAVA_DOUBLE, 1).toFloat(),
                    r.getAtIndex(ValueLayout.JAVA_DOUBLE, 2).toFloat(),
                    r.getAtIndex(ValueLayout.JAVA_DOUBLE, 3).toFloat(),
                )
            }
        }
    }

    /** Reads `count` characters from `start` as UTF-16; PDFium's count includes the terminator. */
    private fun text(tp: MemorySegment, start: Int, count: Int): String {
        // The buffer holds count units plus a terminator; e.g. count 5 uses 12 bytes, PDFium
        // returns 6 and 5 chars are decoded. A return of 0 or 1 (at most the terminator) gives an
        // empty string, as do a non-positive count or a negative start.
        if (count <= 0 || start < 0) return ""
        Arena.ofConfined().use { arena ->
            val buf = arena.allocate((count + 1) * 2L)
            val written = PdfiumNative.textGetText.invoke(tp, start, count, buf) as Int
            if (written <= 1) return ""
            return CharArray(written - 1) { i -> buf.get(UTF16_UNIT, i * 2L) }.concatToString()
        }
    }

    /**
     * Depth-first pre-order: each bookmark is added before its children, then the walk moves to
     * its next sibling. seen holds bookmark addresses, so a chain that leads back to a visited
     * bookmark stops instead of repeating. runCatching catches a failure during the walk, and the
     * entries gathered up to then are still returned.
     */
    suspend fun outline(): List<OutlineEntry> = pdfium {
        val out = ArrayList<OutlineEntry>()
        val seen = HashSet<Long>()
        fun walk(parent: MemorySegment, depth: Int) {
            var child = PdfiumNative.bookmarkGetFirstChild.invoke(doc, parent) as MemorySegment
            while (!PdfiumNative.isNull(child) && seen.add(child.address())) {
                out.add(OutlineEntry(bookmarkTitle(child), bookmarkPage(child), depth))
                walk(child, depth + 1)
                child = PdfiumNative.bookmarkGetNextSibling.invoke(doc, child) as MemorySegment
            }
        }
        runCatching { walk(MemorySegment.NULL, 0) }
        out
    } ?: emptyList()

    /** The bookmark title; PDFium reports its length in bytes of UTF-16. */
    private fun bookmarkTitle(bookmark: MemorySegment): String {
        // A null buffer with length 0 asks only for the size in bytes; the title is then read into
        // a buffer of exactly that size. Under 2 bytes there is not even one UTF-16 unit.
        val bytes = PdfiumNative.ulong(PdfiumNative.bookmarkGetTitle.invoke(bookmark, MemorySegment.NULL, PdfiumNative.cLong(0)))
        if (bytes < 2) return ""
        return Arena.ofConfined().use { arena ->
            val buf = arena.allocate(bytes)
            PdfiumNative.bookmarkGetTitle.invoke(bookmark, buf, PdfiumNative.cLong(bytes))
            PdfiumNative.utf16(buf, (bytes / 2).toInt())
        }
    }

    /** The bookmark's page index, following a GoTo action when there is no direct destination; -1 if none. */
    private fun bookmarkPage(bookmark: MemorySegment): Int {
        // A direct destination wins; otherwise an action of type 1 supplies the destination, and
        // anything else gives -1.
        var dest = PdfiumNative.bookmarkGetDest.invoke(doc, bookmark) as MemorySegment
        if (PdfiumNative.isNull(dest)) {
            val action = PdfiumNative.bookmarkGetAction.invoke(bookmark) as MemorySegment
            if (!PdfiumNative.isNull(action) && PdfiumNative.ulong(PdfiumNative.actionGetType.invoke(action)) == 1L) {
                dest = PdfiumNative.actionGetDest.invoke(doc, action) as MemorySegment
            }
        }
        return if (PdfiumNative.isNull(dest)) -1 else PdfiumNative.destGetDestPageIndex.invoke(doc, dest) as Int
    }

    suspend fun search(pageIndex: Int, query: String): List<SearchHit> =
        withTextPage(pageIndex) { _, textPage -> searchPage(query, pageIndex, textPage) }
            ?: emptyList()

    suspend fun pageRawText(pageIndex: Int): String =
        withTextPage(pageIndex, true) { _, textPage -> pageRawText(textPage) }
            ?: ""

    /** Reads the document's info dictionary; returns null if reading fails. */
    suspend fun documentMeta(): Meta? =
        runCatching {
            // The eight info-dictionary keys are read in one engine call; a closed document gives
            // null from pdfium, and a thrown exception gives null through runCatching.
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

    private fun metaText(tag: String): String =
        Arena.ofConfined().use { arena ->
            val key = arena.allocateFrom(tag)
            // First call only asks for the needed buffer size in bytes (UTF-16 with terminator).
            val bytes = PdfiumNative.ulong(
                PdfiumNative.getMetaText.invoke(doc, key, MemorySegment.NULL, PdfiumNative.cLong(0L))
            )
            // A size of 2 bytes or less holds at most the terminator, so the value is empty.
            if (bytes <= 2L) {
                ""
            } else {
                // The second call fills a buffer of exactly the reported size.
                val buffer = arena.allocate(bytes)
                PdfiumNative.getMetaText.invoke(doc, key, buffer, PdfiumNative.cLong(bytes))
                PdfiumNative.utf16(buffer, (bytes / 2).toInt())
            }
        }

    /** One label per page; null where a page has no (or a blank) label. */
    suspend fun pageLabels(): List<String?> =
        pdfium {
            // pageCount() suspends and can't be called in this block, so the count is read from
            // PDFium here.
            val count = PdfiumNative.getPageCount.invoke(doc) as Int
            // When the label function is missing, every page gets null, keeping one entry per
            // page.
            if (!PdfiumNative.pageLabelAvailable) {
                return@pdfium List<String?>(count) { null }
            }
            (0 until count).map { index ->
                Arena.ofConfined().use { arena ->
                    val bytes = PdfiumNative.ulong(
                        PdfiumNative.getPageLabel.invoke(doc, index, MemorySegment.NULL, PdfiumNative.cLong(0L))
                    )
                    // 2 bytes or less is only the terminator, so the page has no label; labels of
                    // only whitespace also become null.
                    if (bytes <= 2L) {
                        null
                    } else {
                        val buffer = arena.allocate(bytes)
                        PdfiumNative.getPageLabel.invoke(doc, index, buffer, PdfiumNative.cLong(bytes))
                        PdfiumNative.utf16(buffer, (bytes / 2).toInt()).takeIf { it.isNotBlank() }
                    }
                }
            }
        } ?: emptyList()

    suspend fun pageLinkUris(pageIndex: Int): List<String> =
        pdfium {
            // Links are enumerated with a position cursor that PDFium advances; arena memory
            // starts zeroed, so enumeration begins at position 0.
            val handle = page(pageIndex) ?: return@pdfium emptyList<String>()
            val uris = ArrayList<String>()
            Arena.ofConfined().use { arena ->
                val position = arena.allocate(ValueLayout.JAVA_INT)
                val link = arena.allocate(ValueLayout.ADDRESS)
                while (PdfiumNative.linkEnumerate.invoke(handle.page, position, link) as Int != 0) {
                    // link receives the link handle as an address, which is read back before
                    // asking for its action.
                    val action = PdfiumNative.linkGetAction.invoke(link.get(ValueLayout.ADDRESS, 0L)) as MemorySegment
                    // Action type 3 is PDFACTION_URI.
                    if (!PdfiumNative.isNull(action) &&
                        PdfiumNative.ulong(PdfiumNative.actionGetType.invoke(action)) == 3L
                    ) {
                        // The URI path length is in bytes including the NUL, so more than 1 byte
                        // means a non-empty path.
                        val bytes = PdfiumNative.ulong(
                            PdfiumNative.actionGetURIPath.invoke(doc, action, MemorySegment.NULL, PdfiumNative.cLong(0L))
                        )
                        if (bytes > 1L) {
                            val buffer = arena.allocate(bytes)
                            PdfiumNative.actionGetURIPath.invoke(doc, action, buffer, PdfiumNative.cLong(bytes))
                            // Drop the trailing NUL byte.
                            val uri = String(buffer.asSlice(0L, bytes - 1L).toArray(ValueLayout.JAVA_BYTE), Charsets.UTF_8)
                            // Blank URIs are not reported.
                            if (uri.isNotBlank()) {
                                uris.add(uri)
                            }
                        }
                    }
                }
            }
            uris
        } ?: emptyList()

    /**
     * Whole-point height from the cached size, so it is 792 when the size can't be read.
     */
    suspend fun pageHeightPoints(pageIndex: Int): Float =
        pageSizePoints(pageIndex).height.toFloat()

    /**
     * Runs the paint probe on the loaded page in the background and wraps the raw floats with
     * PaintOps.of; null when the page or text page can't load or the probe returns nothing.
     */
    suspend fun paintedRects(pageIndex: Int): PaintOps? =
        withTextPage(pageIndex, true) { page, _ -> paintedRectsOnPage(page) }
            ?.let { PaintOps.of(it) }

    /**
     * Characters under [rect] (page-point space). Empty when the page's text
     * cannot be read.
     */
    suspend fun regionChars(pageIndex: Int, rect: RectF): List<PdfChar> =
        withTextPage(pageIndex, true) { _, tp -> regionCharsOnPage(pageIndex, rect, tp) } ?: emptyList()

    /**
     * Horizontal/vertical rules near [rect], in page-point space, folded by
     * [Rule.fold]. Empty when the page's painted rects are unavailable.
     */
    suspend fun regionRules(pageIndex: Int, rect: RectF): List<Rule> {
        // The page's painted rectangles are the rule candidates; with none available the result is
        // empty.
        val ops = paintedRects(pageIndex) ?: return emptyList()
        val rects = ops.rects ?: return emptyList()
        val out = mutableListOf<Rule>()
        for (r in rects) {
            // The test widens the region by a 3-point margin (regionChars widens by 1), so rules
            // touching the region still count.
            if (r.right < rect.left - RULE_REACH || r.left > rect.right + RULE_REACH ||
                r.top < rect.bottom - RULE_REACH || r.bottom > rect.top + RULE_REACH
            ) continue
            // Rects are in y-up page points, so height is top - bottom. A thin, wide rect becomes
            // a horizontal rule through its vertical middle, a thin, tall one a vertical rule;
            // e.g. left 100, right 300, bottom 500, top 501 gives w 200, h 1 and Rule(100, 500.5,
            // 300, 500.5, 1). A rect thin both ways but short, such as 2 × 2, gives no rule.
            val w = r.right - r.left
            val h = r.top - r.bottom
            if (h <= RULE_MAX_THICKNESS && w >= RULE_MIN_LENGTH) {
                val y = (r.top + r.bottom) / 2f
                out.add(Rule(r.left, y, r.right, y, h))
            } else if (w <= RULE_MAX_THICKNESS && h >= RULE_MIN_HEIGHT) {
                val x = (r.left + r.right) / 2f
                out.add(Rule(x, r.bottom, x, r.top, w))
            }
        }
        return Rule.fold(out)
    }

    /**
     * Reads a page's structure in one TextPage session: char styling, line
     * rects, painted rects, the page box and the raw text; the lines are then
     * assembled by [CoreLineAssembly], using [glyphs] when they are usable.
     *
     * Threading contract: this function keeps exactly one outstanding
     * [withTextPage] section and assembles everything else from returned
     * snapshots.
     */
    suspend fun pageScan(
        pageIndex: Int,
        debug: ((String) -> Unit)? = null,
        glyphs: CorePageGlyphs? = null,
        sectionAnchors: List<SectionAnchor> = emptyList(),
    ): PageScan {
        // Glyphs that CoreLineAssembly accepts make the glyph clip unnecessary, so the probe only
        // computes the clip when usableGlyphs is null.
        val usableGlyphs = CoreLineAssembly.usable(glyphs)
        val withClip = usableGlyphs == null
        val probed = withTextPage(pageIndex, true) { page, tp -> pageScanProbe(withClip, page, tp) }
        // A null probe means the page had no characters, could not be loaded, or the document is
        // closed; the scan is then PageScan.EMPTY.
        val scanProbed = probed ?: return PageScan.EMPTY
        val read = CoreLineAssembly.pageLines(
            pageIndex = pageIndex,
            glyphs = glyphs,
            styles = scanProbed.styles,
            rects = scanProbed.lineRects,
            rotation = { openPdfDocumentPageScanRead1(scanProbed) },
            sectionAnchors = sectionAnchors,
            debug = debug,
            glyphClip = { openPdfDocumentPageScanRead2(withClip, scanProbed, this, pageIndex) },
            fallback = { openPdfDocumentPageScanRead3() },
        )
        // Painted rects are wrapped by PaintOps.of only when the probe found some.
        return PageScan(
            lines = read.lines,
            rawText = scanProbed.rawText,
            paintedRects = scanProbed.painted?.let { PaintOps.of(it) },
            pageBox = scanProbed.pageBox,
            throughCoreGlyphs = read.throughCoreGlyphs,
            characterGlyphs = read.characterGlyphs,
        )
    }

    /** Opens the source file with the core glyph reader; null when the source has no file. */
    fun openCoreGlyphs(): CorePdfDocument? =
        source.file?.let { CorePdf.open(it) }

    /**
     * Pairs each character of the page with its core glyph and its unicode
     * value. Null when [glyphs] is truncated or the join fails.
     */
    suspend fun glyphCharacters(pageIndex: Int, glyphs: CorePageGlyphs): PageGlyphCharacters? {
        // Truncated glyph data is refused up front. The character styles are then read on the
        // engine and joined with the glyphs, and unicodes holds one value per style character.
        if (glyphs.truncated) return null
        val styles = withTextPage(pageIndex, true) { page, tp -> glyphCharactersProbe(page, tp) } ?: return null
        val join = CoreGlyphJoin.of(styles, glyphs) ?: return null
        val glyphOfCharacter = join.glyphOfCharacter
        val unicodes = IntArray(styles.count) { styles.unicode(it) }
        return PageGlyphCharacters(glyphOfCharacter, unicodes)
    }

    /** The page's media box, falling back to its bounding box; null when the page cannot be loaded. */
    suspend fun mediaBox(pageIndex: Int): RectF? = pdfium(true) {
        // A cached page is used as it is; otherwise the page is loaded for this call only and
        // closed in finally, without adding it to the page cache.
        val handle = pages[pageIndex]
        if (handle != null) {
            return@pdfium ownMediaBox(handle.page) ?: pageBox(handle.page)
        }
        val page = PdfiumNative.loadPage.invoke(doc, pageIndex) as MemorySegment
        if (PdfiumNative.isNull(page)) return@pdfium null
        try {
            ownMediaBox(page) ?: pageBox(page)
        } finally {
            PdfiumNative.closePage.invoke(page)
        }
    }

    /**
     * PDFium fills left, bottom, right, top at byte offsets 0, 4, 8, 12; PageBox.of is handed
     * left, top, right, bottom, the same order pageBox reads from FS_RECTF. Null when the media
     * box function is missing or PDFium reports no box.
     */
    private fun ownMediaBox(page: MemorySegment): RectF? {
        val media = PdfiumNative.pageGetMediaBox ?: return null
        return Arena.ofConfined().use { arena ->
            // Four floats, filled as left, bottom, right, top.
            val sides = arena.allocate(ValueLayout.JAVA_FLOAT, 4L)
            val read = media.invoke(page, sides, sides.asSlice(4L), sides.asSlice(8L), sides.asSlice(12L)) as Int
            if (read == 0) {
                null
            } else {
                PageBox.of(
                    sides.get(ValueLayout.JAVA_FLOAT, 0L),
                    sides.get(ValueLayout.JAVA_FLOAT, 12L),
                    sides.get(ValueLayout.JAVA_FLOAT, 8L),
                    sides.get(ValueLayout.JAVA_FLOAT, 4L),
                )
            }
        }
    }

    /**
     * The bounding box arrives as an FS_RECTF with left, top, right, bottom floats at offsets 0,
     * 4, 8, 12; null when the function is missing or fails.
     */
    private fun pageBox(page: MemorySegment): RectF? {
        val bound = PdfiumNative.getPageBoundingBox ?: return null
        return Arena.ofConfined().use { arena ->
            val r = arena.allocate(PdfiumNative.FS_RECTF)
            if (bound.invoke(page, r) as Int == 0) {
                null
            } else {
                PageBox.of(
                    r.get(ValueLayout.JAVA_FLOAT, 0L),
                    r.get(ValueLayout.JAVA_FLOAT, 4L),
                    r.get(ValueLayout.JAVA_FLOAT, 8L),
                    r.get(ValueLayout.JAVA_FLOAT, 12L),
                )
            }
        }
    }

  /**
   * View point -> page-space point via FPDF_DeviceToPage, or null if the page is
   * unavailable or PDFium rejects the conversion.
   */
  suspend fun viewToPage(viewport: PdfViewport, viewX: Float, viewY: Float): Offset? {
    val pageSize = pageSizePoints(viewport.pageIndex)
    return pdfium {
      val entry = page(viewport.pageIndex) ?: return@pdfium null
      Arena.ofConfined().use { arena ->
        val pageXOut = arena.allocate(ValueLayout.JAVA_DOUBLE)
        val pageYOut = arena.allocate(ValueLayout.JAVA_DOUBLE)
        // The viewport offset becomes PDFium's start position and the page size times scale its
        // display size, with rotation 0; view coordinates are truncated to ints. E.g. offset 0,
        // scale 2 on a 612 × 792 page maps view point (612, 792) to page (306, 396), since PDFium
        // flips y for an unrotated page.
        val ok = PdfiumNative.deviceToPage.invoke(
          entry.page,
          (-viewport.offsetX).toInt(),
          (-viewport.offsetY).toInt(),
          (pageSize.width * viewport.scale).toInt(),
          (pageSize.height * viewport.scale).toInt(),
          0,
          viewX.toInt(),
          viewY.toInt(),
          pageXOut,
          pageYOut,
        ) as Int
        if (ok == 0) null
        else Offset(pageXOut.get(ValueLayout.JAVA_DOUBLE, 0).toFloat(), pageYOut.get(ValueLayout.JAVA_DOUBLE, 0).toFloat())
      }
    }
  }

  /**
   * Page -> view transform as one affine matrix at this viewport state, built by
   * mapping the page origin and one point along each axis through FPDF_PageToDevice.
   * Null if the page is unavailable.
   */
  suspend fun pageToViewMatrix(viewport: PdfViewport): Matrix? {
    val pageVector = pageSizePoints(viewport.pageIndex)
    // Steps of at least 100 points keep the integer device results precise: each matrix term is a
    // pixel difference divided by its step, so rounding adds at most about 1/step per point.
    val epsilonX = maxOf(pageVector.width, 100).toFloat()
    val epsilonY = maxOf(pageVector.height, 100).toFloat()
    val origin = listOf(0f to 0f, epsilonX to 0f, 0f to epsilonY)
    val mapped = pdfium {
      val entry = page(viewport.pageIndex) ?: return@pdfium null
      origin.map { (pageX, pageY) -> pageToDevice(entry.page, viewport, pageVector, pageX, pageY) }
    } ?: return null
    // E.g. a 612 × 792 page at scale 2 and offset 0 maps (0,0) to (0,1584), (612,0) to (1224,1584)
    // and (0,792) to (0,0), giving ScaleX 2, ScaleY -2, no skew and translation (0, 1584).
    val (originViewX, originViewY) = mapped[0]
    val (epsilonXViewX, epsilonXViewY) = mapped[1]
    val (epsilonYViewX, epsilonYViewY) = mapped[2]
    // Starts from Compose's identity values, so the entries not set below stay at identity.
    val values = Matrix().values
    values[Matrix.ScaleX] = (epsilonXViewX - originViewX) / epsilonX
    values[Matrix.SkewY] = (epsilonXViewY - originViewY) / epsilonX
    values[Matrix.SkewX] = (epsilonYViewX - originViewX) / epsilonY
    values[Matrix.ScaleY] = (epsilonYViewY - originViewY) / epsilonY
    values[Matrix.TranslateX] = originViewX.toFloat()
    values[Matrix.TranslateY] = originViewY.toFloat()
    return Matrix(values)
  }

  /**
   * Page-space rect -> view-space integer rect, via FPDF_PageToDevice, PDFium's own
   * rect/rotation-aware forward transform. Null if the page is unavailable.
   */
  suspend fun pageRectToView(viewport: PdfViewport, rect: RectF): IntRect? {
    val pageVector = pageSizePoints(viewport.pageIndex)
    return pdfium {
      val entry = page(viewport.pageIndex) ?: return@pdfium null
      // Maps the rect's left/top corner and its right/bottom corner; with y-up page points top is
      // the larger y, which PDFium's flip turns into the smaller device y on an unrotated page.
      val (leftViewX, topViewY) = pageToDevice(entry.page, viewport, pageVector, rect.left, rect.top)
      val (rightViewX, bottomViewY) = pageToDevice(entry.page, viewport, pageVector, rect.right, rect.bottom)
      IntRect(leftViewX, topViewY, rightViewX, bottomViewY)
    }
  }

  /** Shared by [pageToViewMatrix] and [pageRectToView]. */
  private fun pageToDevice(
    page: MemorySegment,
    viewport: PdfViewport,
    pageVector: Size,
    pageX: Float,
    pageY: Float,
  ): Pair<Int, Int> = Arena.ofConfined().use { arena ->
    val deviceXOut = arena.allocate(ValueLayout.JAVA_INT)
    val deviceYOut = arena.allocate(ValueLayout.JAVA_INT)
    // Uses the same start, size and rotation-0 frame as viewToPage, so the two directions agree.
    PdfiumNative.pageToDevice.invoke(
      page,
      (-viewport.offsetX).toInt(),
      (-viewport.offsetY).toInt(),
      (pageVector.width * viewport.scale).toInt(),
      (pageVector.height * viewport.scale).toInt(),
      0,
      pageX.toDouble(),
      pageY.toDouble(),
      deviceXOut,
      deviceYOut,
    ) as Int
    deviceXOut.get(ValueLayout.JAVA_INT, 0) to deviceYOut.get(ValueLayout.JAVA_INT, 0)
  }

  /**
   * Closes every cached page and the document source. Safe to call more than once.
   */
  fun close() {
    // The first check avoids queuing work after close; the second, inside the engine, stops two
    // concurrent closes from closing the pages and source twice.
    if (closed) return
    PdfiumEngine.blocking {
      if (closed) return@blocking
      // closed is set before any handle is freed, so blocks queued behind this one return null
      // instead of using the closed document; each page close also closes its text page.
      closed = true
      pages.values.forEach { it.close() }
      pages.clear()
      source.close()
    }
  }

  /**
   * Maps device point ([dx], [dy]) of an unshifted, unrotated [w]x[h] frame to page
   * space via FPDF_DeviceToPage; [x] and [y] receive the page coordinates.
   */
  private fun renderForRecognitionCorner(
    entry: PageHandle,
    w: Int,
    h: Int,
    x: MemorySegment,
    y: MemorySegment,
    dx: Int,
    dy: Int,
  ): Pair<Double, Double> {
    PdfiumNative.deviceToPage.invoke(entry.page, 0, 0, w, h, 0, dx, dy, x, y)
    return x.get(ValueLayout.JAVA_DOUBLE, 0) to y.get(ValueLayout.JAVA_DOUBLE, 0)
  }

  /**
   * Maps device point ([dx], [dy]) of an unshifted, unrotated [w]x[h] frame to page
   * space via FPDF_DeviceToPage; [x] and [y] receive the page coordinates.
   */
  private fun displayFrameCorner(
    entry: PageHandle,
    w: Int,
    h: Int,
    x: MemorySegment,
    y: MemorySegment,
    dx: Int,
    dy: Int,
  ): Pair<Double, Double> {
    PdfiumNative.deviceToPage.invoke(entry.page, 0, 0, w, h, 0, dx, dy, x, y)
    return x.get(ValueLayout.JAVA_DOUBLE, 0) to y.get(ValueLayout.JAVA_DOUBLE, 0)
  }

  /**
   * Reads one character's code from PDFium and narrows it to a single UTF-16 unit.
   */
  private fun wordRangeAtUnicode(tp: MemorySegment, i: Int): Char =
    (PdfiumNative.textGetUnicode.invoke(tp, i) as Int).toChar()

  /**
   * Whitespace, NUL and U+FFFE end a word.
   */
  private fun wordRangeAtIsBreak(c: Char): Boolean = c.isWhitespace() || c == '\u0000' || c == '\uFFFE'

  /**
   * Depth-first walk of the bookmark tree into [out]. [seen] stops cycles and caps the
   * walk at 10,000 bookmarks; children below depth 64 are not visited.
   */
  private fun outlineWalk(
    document: OpenPdfDocument,
    seen: HashSet<Long>,
    out: MutableList<OutlineEntry>,
    parent: MemorySegment,
    depth: Int,
  ) {
    var bookmark = PdfiumNative.bookmarkGetFirstChild.invoke(document.doc, parent) as MemorySegment
    while (!PdfiumNative.isNull(bookmark)) {
      // The cap is checked after adding, so the walk stops once more than MAX_OUTLINE_ENTRIES
      // distinct bookmarks have been seen, and a repeated address ends the whole current sibling
      // chain.
      if (!seen.add(bookmark.address()) || seen.size > MAX_OUTLINE_ENTRIES) return
      val title = document.bookmarkTitle(bookmark).trim()
      // Blank titles are dropped but their children are still walked; a missing page becomes 0.
      if (title.isNotEmpty()) out.add(OutlineEntry(title, document.bookmarkPage(bookmark).coerceAtLeast(0), depth))
      if (depth < MAX_OUTLINE_DEPTH) outlineWalk(document, seen, out, bookmark, depth + 1)
      bookmark = PdfiumNative.bookmarkGetNextSibling.invoke(document.doc, bookmark) as MemorySegment
    }
  }

    private fun renderPage(
        viewport: PdfViewport,
        size: Size,
        withoutFileAnnotations: Boolean,
        page: MemorySegment,
        target: MemorySegment,
    ) {
        // Fills the whole bitmap with one background colour, then the part covered by the page
        // with opaque white, then draws the page; e.g. an 800 × 600 viewport with offsetX -100 and
        // a 612 pt page at scale 1 gets white from x 100 to 712.
        val left = (-viewport.offsetX).toInt()
        val top = (-viewport.offsetY).toInt()
        val width = (size.width * viewport.scale).toInt()
        val height = (size.height * viewport.scale).toInt()
        fill(target, 0, 0, viewport.width, viewport.height, 0xFFF5F0E6.toInt())
        val fillLeft = left.coerceAtLeast(0)
        val fillTop = top.coerceAtLeast(0)
        val fillRight = (left + width).coerceAtMost(viewport.width)
        val fillBottom = (top + height).coerceAtMost(viewport.height)
        // A page entirely off-screen leaves an empty or negative intersection, and no white is
        // drawn.
        if (fillRight > fillLeft && fillBottom > fillTop) {
            fill(target, fillLeft, fillTop, fillRight - fillLeft, fillBottom - fillTop, 0xFFFFFFFF.toInt())
        }
        if (withoutFileAnnotations) {
            val table = annotationTable(page)
            val plan = table
                ?.let { FileAnnotations.plan(it) }
            if (plan != null && !plan.isEmpty) {
                // File annotations are hidden only while drawing; their flags are restored afterwards.
                setAnnotationFlags(page, plan.hide)
                try {
                    PdfiumNative.renderPageBitmap.invoke(target, page, left, top, width, height, 0, 0x01)
                } finally {
                    setAnnotationFlags(page, plan.restore)
                }
                // Returning here skips the ordinary render below, so the page is drawn once.
                return
            }
        }
        PdfiumNative.renderPageBitmap.invoke(target, page, left, top, width, height, 0, 0x01)
    }

    private fun renderTileContent(
        width: Int,
        height: Int,
        drawWidth: Int,
        pageWidth: Float,
        drawHeight: Int,
        pageHeight: Float,
        offsetX: Int,
        offsetY: Int,
        withoutFileAnnotations: Boolean,
        page: MemorySegment,
        target: MemorySegment,
    ) {
        fill(target, 0, 0, width, height, 0xFFFFFFFF.toInt())
        Arena.ofConfined().use { arena ->
            // Scale the page to the drawn size and shift it so the tile's corner lands at the origin.
            val matrix = arena.allocate(PdfiumNative.FS_MATRIX)
            // FS_MATRIX holds a, b, c, d, e, f as floats at offsets 0 to 20; e.g. drawWidth 1224
            // over pageWidth 612 gives a = 2, and offsetX 512 gives e = -512.
            matrix.set(ValueLayout.JAVA_FLOAT, 0L, drawWidth / pageWidth)
            matrix.set(ValueLayout.JAVA_FLOAT, 4L, 0f)
            matrix.set(ValueLayout.JAVA_FLOAT, 8L, 0f)
            matrix.set(ValueLayout.JAVA_FLOAT, 12L, drawHeight / pageHeight)
            matrix.set(ValueLayout.JAVA_FLOAT, 16L, -offsetX.toFloat())
            matrix.set(ValueLayout.JAVA_FLOAT, 20L, -offsetY.toFloat())
            // The clip covers exactly the tile's width × height pixels, so nothing is drawn
            // outside the bitmap.
            val clip = arena.allocate(PdfiumNative.FS_RECTF)
            clip.set(ValueLayout.JAVA_FLOAT, 0L, 0f)
            clip.set(ValueLayout.JAVA_FLOAT, 4L, 0f)
            clip.set(ValueLayout.JAVA_FLOAT, 8L, width.toFloat())
            clip.set(ValueLayout.JAVA_FLOAT, 12L, height.toFloat())
            if (withoutFileAnnotations) {
                val table = annotationTable(page)
                val plan = table
                    ?.let { FileAnnotations.plan(it) }
                if (plan != null && !plan.isEmpty) {
                    setAnnotationFlags(page, plan.hide)
                    try {
                        PdfiumNative.renderPageBitmapWithMatrix.invoke(target, page, matrix, clip, 0x01)
                    } finally {
                        setAnnotationFlags(page, plan.restore)
                    }
                    return
                }
            }
            PdfiumNative.renderPageBitmapWithMatrix.invoke(target, page, matrix, clip, 0x01)
        }
    }

    private fun countVisibleCharacters(pageIndex: Int, tp: MemorySegment): Int {
        val total = PdfiumNative.textCountChars.invoke(tp) as Int
        if (total <= 0) return 0
        // Counts after stamps are removed and skips whitespace, U+FFFE and NUL; the CRLF joins
        // between kept runs are whitespace, so they don't count.
        return textWithoutStamps(pages[pageIndex], tp)
            .count { !it.isWhitespace() && it != '\uFFFE' && it != '\u0000' }
    }

    /**
     * The tolerance is used for both x and y; PDFium returns a negative index when no character is
     * close enough.
     */
    private fun charIndexAtPoint(point: Offset, toleranceDisplay: Double, tp: MemorySegment): Int =
        PdfiumNative.textGetCharIndexAtPos.invoke(
            tp,
            point.x.toDouble(),
            point.y.toDouble(),
            toleranceDisplay,
            toleranceDisplay,
        ) as Int

    private fun wordRangeAtIndex(charIndex: Int, tp: MemorySegment): IntRange? {
        val total = PdfiumNative.textCountChars.invoke(tp) as Int
        // An index outside the page, or one that is itself a break character, gives null.
        if (charIndex !in 0 until total) return null
        if (wordRangeAtIsBreak(wordRangeAtUnicode(tp, charIndex))) return null
        // Grow outwards from the index until a break character is met on either side.
        var start = charIndex
        // E.g. in "ab cd", index 4 grows left to 3 (the space at 2 stops it) and right to 5, the
        // end of the text, giving 3 until 5, i.e. "cd".
        while (start > 0 && !wordRangeAtIsBreak(wordRangeAtUnicode(tp, start - 1))) start--
        var end = charIndex + 1
        while (end < total && !wordRangeAtIsBreak(wordRangeAtUnicode(tp, end))) end++
        return start until end
    }

    /**
     * The inclusive range becomes a start and count, and PDFium's rects for it are passed to
     * LineRects.joined.
     */
    private fun selectionRectsOnPage(range: IntRange, tp: MemorySegment): List<RectF> =
        LineRects.joined(textRects(tp, range.first, range.last - range.first + 1))

    /**
     * Uses the handle of an already loaded page, if any, so the result is cached on it.
     */
    private fun charBoxesOnPage(pageIndex: Int, tp: MemorySegment): FloatArray = charBoxesOf(pages[pageIndex], tp)

    /**
     * Uses the handle of an already loaded page, if any, so the mask is cached on it.
     */
    private fun stampMaskOnPage(pageIndex: Int, tp: MemorySegment): BitSet = stampsOf(pages[pageIndex], tp)

    private fun stampTextOf(tp: MemorySegment, range: IntRange): String =
        text(tp, range.first, range.last - range.first + 1)

    /**
     * Passing the cached handle lets stamps and boxes be reused instead of recomputed.
     */
    private fun pageTextWithoutStamps(pageIndex: Int, tp: MemorySegment): String =
        textWithoutStamps(pages[pageIndex], tp)

    private fun textOfRange(tp: MemorySegment, range: IntRange): CharSequence =
        text(tp, range.first, range.last - range.first + 1)

    /**
     * Cached on the handle; the check runs on text with stamps removed, so CJK that appears only
     * in a margin stamp doesn't count.
     */
    private fun pageHasCjk(pageIndex: Int, tp: MemorySegment): Boolean {
        val handle = pages[pageIndex]
        val found = handle?.cjk
        if (found != null) return found
        val stripped = textWithoutStamps(handle, tp)
        val has = CjkText.hasCjk(stripped)
        handle?.cjk = has
        return has
    }

    /**
     * Passes the raw text with its starting index, length and the page's char boxes to
     * SelectionText.quoted.
     */
    private fun selectedTextOnPage(range: IntRange, boxes: FloatArray, tp: MemorySegment): String {
        val count = range.last - range.first + 1
        return SelectionText.quoted(
            text(tp, range.first, count),
            range.first,
            count,
            boxes,
        )
    }

    private fun searchPage(query: String, pageIndex: Int, tp: MemorySegment): List<SearchHit> {
        // A blank query gives no hits without starting a PDFium search.
        if (query.isBlank()) return emptyList()
        val hits = mutableListOf<SearchHit>()
        Arena.ofConfined().use { arena ->
            // PDFium's find takes a null-terminated wide (UTF-16LE) string.
            val needle = arena.allocate((query.length + 1) * 2L)
            query.forEachIndexed { i, c -> needle.set(UTF16_UNIT, i * 2L, c) }
            val search = PdfiumNative.textFindStart.invoke(tp, needle, PdfiumNative.cLong(0L), 0) as MemorySegment
            if (!PdfiumNative.isNull(search)) {
                try {
                    val total = PdfiumNative.textCountChars.invoke(tp) as Int
                    // Stops at MAX_HITS_PER_PAGE or when PDFium finds no further match.
                    while (hits.size < MAX_HITS_PER_PAGE && PdfiumNative.textFindNext.invoke(search) as Int != 0) {
                        val start = PdfiumNative.textGetSchResultIndex.invoke(search) as Int
                        val length = PdfiumNative.textGetSchCount.invoke(search) as Int
                        // A negative start or an empty length skips the match.
                        if (start < 0 || length <= 0) continue
                        val rects = textRects(tp, start, length)
                        // Context is up to 40 characters before the match and 40 after, cut at the
                        // page start and end; e.g. start 100, length 5 reads 85 characters from
                        // 60, while start 10 reads from 0 and so shows more after the match.
                        val snippetStart = (start - 40).coerceAtLeast(0)
                        val snippetLength = (length + 80).coerceAtMost(total - snippetStart)
                        // U+FFFE becomes a space and whitespace runs collapse to a single space.
                        val snippet = text(tp, snippetStart, snippetLength)
                            .replace("\uFFFE", " ")
                            .replace(Regex("\\s+"), " ")
                            .trim()
                        hits.add(SearchHit(pageIndex, start, length, snippet, rects))
                    }
                } finally {
                    // The find handle is closed even when reading a hit throws.
                    PdfiumNative.textFindClose.invoke(search)
                }
            }
        }
        return hits
    }

    /**
     * A non-positive count from PDFium reaches text() and gives an empty string.
     */
    private fun pageRawText(tp: MemorySegment): String =
        text(tp, 0, PdfiumNative.textCountChars.invoke(tp) as Int)

    private fun paintedRectsOnPage(page: MemorySegment): FloatArray? = PdfiumProbe.paintedRects(page.address())

    private fun regionCharsOnPage(pageIndex: Int, rect: RectF, tp: MemorySegment): List<PdfChar> {
        val handle = pages[pageIndex]
        // Styles come from the cached handle or are probed and cached; with no styles the result
        // is empty.
        val styles = handle?.styles ?: run {
            val loaded = PdfiumProbe.charStyles(tp.address()) ?: return emptyList()
            handle?.styles = loaded
            loaded
        }
        val lo = rect.left - REGION_SLACK
        val hi = rect.right + REGION_SLACK
        val bot = rect.bottom - REGION_SLACK
        val top = rect.top + REGION_SLACK
        val out = ArrayList<PdfChar>()
        for (i in 0 until styles.count) {
            val cl = styles.left(i)
            val cr = styles.right(i)
            val cb = styles.bottom(i)
            val ct = styles.top(i)
            // Characters with zero or negative width or height are skipped; the rest are tested by
            // centre point against rect widened by REGION_SLACK on each side, in y-up page points.
            if (cr > cl && ct > cb) {
                val cx = (cl + cr) / 2f
                val cy = (cb + ct) / 2f
                // Characters are taken by their centre point.
                if (!(cx < lo) && !(cx > hi) && !(cy < bot) && !(cy > top)) {
                    val font = styles.fontName(i).lowercase()
                    // Bold when the style flags have bit 0x00040000 set or the lower-cased font
                    // name contains any of BOLD_FONT_MARKERS.
                    val bold = styles.flags(i) and 0x00040000 != 0 || BOLD_FONT_MARKERS.any { font.contains(it) }
                    out.add(
                        PdfChar(
                            i, cl, cb, cr, ct, styles.size(i), bold,
                            styles.unicode(i), styles.originX(i), styles.originY(i),
                        ),
                    )
                }
            }
        }
        return out
    }

    // Reads everything the page scan needs from an open page and its text page;
    // null when the page has no characters.
    private fun pageScanProbe(withClip: Boolean, page: MemorySegment, tp: MemorySegment): ProbedPage? {
        val chars = PdfiumNative.textCountChars.invoke(tp) as Int
        // Everything is read in this one session: text, styles, line rects, painted rects, page
        // box, optional glyph clip and rotation; each probe may return null on its own.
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
        // A page with no characters gives null, and glyphCharacters then returns null too.
        if ((PdfiumNative.textCountChars.invoke(tp) as Int) <= 0) {
            return null
        }
        return PdfiumProbe.charStyles(tp.address())
    }

    /**
     * Info-dictionary values in the order documentMeta reads them; an absent key is an empty
     * string.
     */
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

    /**
     * depth 0 is a top-level bookmark; in outline()'s walk pageIndex is -1 when the bookmark has
     * no destination.
     */
    data class OutlineEntry(
        val title: String,
        val pageIndex: Int,
        val depth: Int,
    )

    /**
     * One loaded page plus data derived from it, filled lazily and kept until the handle is
     * evicted or the document closes; text is the PDFium text page, and a null cjk means not yet
     * checked.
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
            text = null
            PdfiumNative.closePage.invoke(page)
        }
    }

    /**
     * Snapshot built on the engine by pageScanProbe so pageScan can finish without further PDFium
     * calls; a null field is a part the probe could not read.
     */
    internal class ProbedPage(
        val rawText: String,
        val styles: CharStyles?,
        val lineRects: FloatArray?,
        val painted: FloatArray?,
        val pageBox: RectF?,
        val glyphClip: IntArray?,
        val rotation: Int,
    )

    /**
     * charIndex and length locate the match in PDFium's character indexes, and rects are its
     * highlight boxes in page points; recognized stays false for hits from searchPage.
     */
    data class SearchHit(
        val pageIndex: Int,
        val charIndex: Int,
        val length: Int,
        val snippet: String,
        val rects: List<RectF>,
        val recognized: Boolean = false,
    )
}
