package com.bradania.zotero.pdf

import android.graphics.RectF
import android.util.Size
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Matrix
import androidx.compose.ui.unit.IntRect
import java.lang.foreign.Arena
import java.lang.foreign.MemorySegment
import java.lang.foreign.ValueLayout
import java.util.HashSet
import java.util.LinkedHashMap

/**
 * An open PDF: its document source plus the cached page handles. Native calls go
 * through [pdfium] or [PdfiumEngine.blocking].
 */
class OpenPdfDocument internal constructor(
  private val source: DocumentSource,
  private val pages: LinkedHashMap<Int, PageHandle>,
) {
  @Volatile
  var closed = false
    private set

  /**
   * View point -> page-space point via FPDF_DeviceToPage, or null if the page is
   * unavailable or PDFium rejects the conversion.
   */
  suspend fun viewToPage(viewport: PdfViewport, viewX: Float, viewY: Float): Offset? {
    // Page size is read before entering the pdfium block; the device frame is that size in points
    // times the viewport scale, truncated to whole pixels.
    val pageSize = pageSizePoints(viewport.pageIndex)
    return pdfium {
      val entry = page(viewport.pageIndex) ?: return@pdfium null
      Arena.ofConfined().use { arena ->
        val pageXOut = arena.allocate(ValueLayout.JAVA_DOUBLE)
        val pageYOut = arena.allocate(ValueLayout.JAVA_DOUBLE)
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
        // PDFium returns zero when it cannot convert; that becomes null rather than a point at the
        // origin.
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
    // A floor of 100 points keeps the sample vectors long enough that the integer device results
    // from FPDF_PageToDevice lose little precision; dividing by a zero-size page is also avoided.
    val epsilonX = maxOf(pageVector.width, 100).toFloat()
    val epsilonY = maxOf(pageVector.height, 100).toFloat()
    val origin = listOf(0f to 0f, epsilonX to 0f, 0f to epsilonY)
    val mapped = pdfium {
      val entry = page(viewport.pageIndex) ?: return@pdfium null
      origin.map { (pageX, pageY) -> pageToDevice(entry.page, viewport, pageVector, pageX, pageY) }
    } ?: return null
    val (originViewX, originViewY) = mapped[0]
    val (epsilonXViewX, epsilonXViewY) = mapped[1]
    val (epsilonYViewX, epsilonYViewY) = mapped[2]
    val values = Matrix().values
    // Each matrix column is the device delta of one sampled page axis divided by its length, so
    // rotation and flips reported by PDFium show up as skew and negative scale.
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
      val (leftViewX, topViewY) = pageToDevice(entry.page, viewport, pageVector, rect.left, rect.top)
      val (rightViewX, bottomViewY) = pageToDevice(entry.page, viewport, pageVector, rect.right, rect.bottom)
      // Left/top and right/bottom are mapped independently, so under rotation the result may have
      // left greater than right or top greater than bottom.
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
    // The unlocked check skips the engine hop on repeat calls; the second check inside the block
    // settles races between threads that both passed the first.
    if (closed) return
    PdfiumEngine.blocking {
      if (closed) return@blocking
      // The flag is set before releasing handles so later callers see the document as closed even
      // while cleanup runs.
      closed = true
      pages.values.forEach { it.close() }
      // Clearing the map keeps closed page handles from being reached again.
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

  private fun wordRangeAtUnicode(tp: MemorySegment, i: Int): Char =
    (PdfiumNative.textGetUnicode.invoke(tp, i) as Int).toChar()

  /**
   * NUL and U+FFFE count as breaks alongside whitespace, since PDFium can report them for
   * positions with no usable character.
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
      // A bookmark address already seen means the tree loops back on itself, so the walk of this
      // level stops there; the size check bounds total work on huge or hostile outlines.
      if (!seen.add(bookmark.address()) || seen.size > 10_000) return
      val title = document.bookmarkTitle(bookmark).trim()
      // Untitled bookmarks are dropped, but their children are still walked, at the same depth+1
      // they would have had.
      if (title.isNotEmpty()) out.add(OutlineEntry(title, document.bookmarkPage(bookmark).coerceAtLeast(0), depth))
      // Recursion stops adding levels past 64 so deeply nested outlines cannot overflow the stack.
      if (depth < 64) outlineWalk(document, seen, out, bookmark, depth + 1)
      bookmark = PdfiumNative.bookmarkGetNextSibling.invoke(document.doc, bookmark) as MemorySegment
    }
  }
}
