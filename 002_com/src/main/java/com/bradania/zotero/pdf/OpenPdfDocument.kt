package com.bradania.zotero.pdf

import android.util.Size
import androidx.compose.ui.graphics.ImageBitmap
import java.lang.foreign.Arena
import java.lang.foreign.MemorySegment
import java.lang.foreign.ValueLayout
import java.nio.ByteOrder

class OpenPdfDocument(internal val source: DocumentSource) {
  private val doc: MemorySegment get() = source.document

  private var pageCount = -1
  private val pageSizes = HashMap<Int, Size>()
  private val exactPageSizes = HashMap<Int, Pair<Float, Float>>()
  private val pageRotations = HashMap<Int, Int>()
  /** Once set, PDFium work is skipped and yields null. */
  @Volatile private var closed = false
  /** Access-ordered, so the first entry is the least recently used page. */
  private val pages = LinkedHashMap<Int, PageHandle>(8, 0.75f, true)

  private suspend fun <T> pdfium(background: Boolean = false, block: () -> T?): T? =
    PdfiumEngine.call(background) { if (closed) null else block() }

  private fun page(index: Int): PageHandle? =
    pages[index] ?: run {
      // Pages are loaded only inside pdfium calls, so the cache is only touched from PdfiumEngine
      // work.
      val handle = PdfiumNative.loadPage.invoke(doc, index) as MemorySegment
      if (PdfiumNative.isNull(handle)) null else PageHandle(handle).also {
        pages[index] = it
        // Keep at most OPEN_PAGES pages loaded, closing the least recently used ones.
        while (pages.size > OPEN_PAGES) {
          // With access order, iteration starts at the page used longest ago, so that one is
          // evicted first.
          val eldest = pages.entries.iterator().next()
          // Removed from the map before closing, so the cache never holds a closed handle.
          pages.remove(eldest.key)
          eldest.value.close()
        }
      }
    }

  private fun textPage(index: Int): Pair<MemorySegment, MemorySegment>? {
    val handle = page(index) ?: return null
    val text = handle.text ?: run {
      val created = PdfiumNative.textLoadPage.invoke(handle.page) as MemorySegment
      // Returns null without caching, so the next call tries loading the text page again.
      if (PdfiumNative.isNull(created)) return null
      handle.text = created
      created
    }
    return handle.page to text
  }

  /** Run [block] with a page and its text page through PDFium; null if either can't be loaded. */
  suspend fun <T> withTextPage(pageIndex: Int, background: Boolean = false, block: (page: MemorySegment, textPage: MemorySegment) -> T?): T? =
    pdfium(background) { textPage(pageIndex)?.let { (page, text) -> block(page, text) } }

  suspend fun pageCount(): Int {
    if (pageCount >= 0) return pageCount
    // A failed or closed call counts as zero pages, and that zero is cached like a real count.
    pageCount = pdfium { PdfiumNative.getPageCount.invoke(doc) as Int } ?: 0
    return pageCount
  }

  /** The page size in whole points. US Letter when the size is unknown. */
  suspend fun pageSizePoints(index: Int): Size {
    // Only the map access is synchronized; two callers may both load the size, which just stores
    // the same value twice.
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
    // Rotation 1 or 3 is a quarter turn, so the page's width is what shows as its height; an
    // unknown rotation counts as unturned.
    val quarterTurned = pageRotation(index).let { it == 1 || it == 3 }
    return if (quarterTurned) width.toDouble() else height.toDouble()
  }
  private suspend fun pageRotation(index: Int): Int? {
    synchronized(pageRotations) { pageRotations[index] }?.let { return it }
    val rotation = pdfium {
      page(index)?.let { PdfiumNative.pageGetRotation.invoke(it.page) as Int }
    }?.takeIf { it >= 0 } ?: return null
    synchronized(pageRotations) { pageRotations[index] = rotation }
    return rotation
  }

  private suspend fun exactPageSize(index: Int): Pair<Float, Float>? {
    synchronized(exactPageSizes) { exactPageSizes[index] }?.let { return it }
    val dims = pdfium {
      Arena.ofConfined().use { arena ->
        val out = arena.allocate(PdfiumNative.FS_SIZEF)
        // A zero result means PDFium has no size for this index, and nothing is cached.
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
  suspend fun render(viewport: PdfViewport, wanted: () -> Boolean, withoutFileAnnotations: Boolean): ImageBitmap? {
    // A zero-sized bitmap can't be made, so an empty viewport renders nothing.
    if (viewport.width <= 0 || viewport.height <= 0) return null
    val size = pageSizePoints(viewport.pageIndex)
    return intoBitmap(viewport.pageIndex, viewport.width, viewport.height, wanted) { page, bitmap ->
      Arena.ofConfined().use { arena ->
        // Page-to-bitmap transform.
        val matrix = arena.allocate(PdfiumNative.FS_MATRIX)
        // Offsets 0 to 20 hold the six floats a to f of the FS_MATRIX transform in order.
        matrix.set(ValueLayout.JAVA_FLOAT, 0, viewport.matrixA.toFloat())
        matrix.set(ValueLayout.JAVA_FLOAT, 4, viewport.matrixB.toFloat())
        matrix.set(ValueLayout.JAVA_FLOAT, 8, viewport.matrixC.toFloat())
        matrix.set(ValueLayout.JAVA_FLOAT, 12, viewport.matrixD.toFloat())
        matrix.set(ValueLayout.JAVA_FLOAT, 16, viewport.matrixE.toFloat())
        matrix.set(ValueLayout.JAVA_FLOAT, 20, viewport.matrixF.toFloat())

        // Clip to the visible region, in page points with the origin at the bottom.
        val clip = arena.allocate(PdfiumNative.FS_RECTF)
        // PDF y grows upward, so the top-down crop is flipped: on a 792-point page with crop 100
        // and region 200, the clip spans y 492 to 692.
        val bottom = size.height - viewport.cropYPoints - viewport.regionHeightPoints
        clip.set(ValueLayout.JAVA_FLOAT, 0, viewport.cropXPoints.toFloat())
        clip.set(ValueLayout.JAVA_FLOAT, 4, bottom.toFloat())
        clip.set(ValueLayout.JAVA_FLOAT, 8, (viewport.cropXPoints + viewport.regionWidthPoints).toFloat())
        clip.set(ValueLayout.JAVA_FLOAT, 12, (bottom + viewport.regionHeightPoints).toFloat())

        PdfiumNative.renderPageBitmapWithMatrix.invoke(
          bitmap, page, matrix, clip,
          if (withoutFileAnnotations) PdfiumNative.FPDF_REVERSE_BYTE_ORDER or PdfiumNative.FPDF_NO_ANNOT
          else PdfiumNative.FPDF_REVERSE_BYTE_ORDER,
        )
        if (withoutFileAnnotations) {
          // Undo alpha premultiplication of partly transparent pixels, capped at 255.
          val pixels = arena.allocate((viewport.width.toLong() * viewport.height * 4).toLong(), 16)
          // 4L is passed as the row stride, which matches the tight width-times-four layout only
          // for a one-pixel-wide bitmap; other widths need the stride to be width times four.
          PdfiumNative.bitmapCopyTo.invoke(bitmap, pixels, 4L)
          repeat(viewport.width * viewport.height) {
            // Byte 3 of each pixel is alpha; 0 and 255 need no change, and skipping 0 avoids
            // dividing by zero.
            val alpha = pixels.get(ValueLayout.JAVA_BYTE, it * 4L + 3).toInt() and 0xFF
            if (alpha in 1..254) {
              repeat(3) { channel ->
                val value = pixels.get(ValueLayout.JAVA_BYTE, it * 4L + channel).toInt() and 0xFF
                // Rounds to nearest instead of truncating: for value 100 and alpha 128, (25500 +
                // 64) / 128 = 199; the cap keeps colour bytes above alpha from wrapping past 255.
                pixels.set(ValueLayout.JAVA_BYTE, it * 4L + channel, ((value * 255 + alpha / 2) / alpha).coerceAtMost(255).toByte())
              }
            }
          }
        }
      }
    }
  }

  companion object {
    private const val REGION_SLACK = 1f
    private const val RULE_REACH = 3f
    private const val RULE_MAX_THICKNESS = 2.5f
    private const val RULE_MIN_LENGTH = 15f
    private const val RULE_MIN_HEIGHT = 6f
    private const val MAX_HITS_PER_PAGE = 200
    /** Pages kept open at once. */
    private const val OPEN_PAGES = 4
    /** Upper bound on annotation count. */
    private const val MAX_ANNOTATIONS = 65_536
    /** A UTF-16 code unit of PDFium text, read unaligned and little-endian. */
    private val UTF16_UNIT: ValueLayout.OfChar = ValueLayout.JAVA_CHAR_UNALIGNED.withOrder(ByteOrder.LITTLE_ENDIAN)

    /** Upper bound on outline entries. */
    private const val MAX_OUTLINE_ENTRIES = 10_000
    /** Upper bound on outline nesting depth. */
    private const val MAX_OUTLINE_DEPTH = 64
  }
}
