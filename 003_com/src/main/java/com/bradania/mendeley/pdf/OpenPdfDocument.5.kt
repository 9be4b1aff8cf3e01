package com.bradania.mendeley.pdf

import android.graphics.RectF
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Matrix
import java.lang.foreign.Arena
import java.lang.foreign.MemorySegment
import java.lang.foreign.ValueLayout

/**
 * An open PDFium document. Native work on it runs through [pdfium]; opened page handles are
 * kept for repeated text and hit-test work on the same page.
 */
internal class OpenPdfDocument(
  private val document: MemorySegment,
  private val pages: IntArray,
) {

  /** An opened page handle. */
  private class PageHandle(val page: MemorySegment, val textPage: MemorySegment?)

  /** A whole page's reading lines, raw text and painted ink. */
  internal class PageScan(
    val lines: List<ReadingLineMerger.Line>,
    val rawForegroundText: String = "",
    /** Painted ink boxes, or null when they were not collected. */
    val paintedRects: List<RectF>? = null,
  ) {
    /**
     * EMPTY has no raw text and a null paintedRects, so callers cannot tell an unread page from a
     * blank one by its lines alone.
     */
    companion object {
      /** Returned when the page could not be probed. */
      val EMPTY = PageScan(emptyList())
    }
  }

  /** Plain data probed from one page in a single text-page session. */
  private class ProbedPage(
    val rawText: String,
    val styles: PdfiumProbe.CharStyles?,
    val lineRects: FloatArray?,
    /** Painted ink as raw floats, or null when it was not collected. */
    val painted: FloatArray?,
  )

  /**
   * The characters overlapping [rect] (point space, bottom-left page origin); empty when
   * nothing is under it or the text page could not be read.
   */
  suspend fun regionChars(pageIndex: Int, rect: RectF): List<PdfChar> =
    withTextPage(pageIndex, true) { page, textPage ->
      Arena.ofConfined().use { arena ->
        val matches = ArrayList<PdfChar>()
        // The query box is grown by 12 points on each side so glyphs whose boxes only graze the
        // selection are still returned.
        val candidateLeft = rect.left - 12f
        val candidateRight = rect.right + 12f
        val candidateBottom = rect.bottom - 12f
        val candidateTop = rect.top + 12f
        val leftBuffer = arena.allocate(ValueLayout.JAVA_DOUBLE)
        val rightBuffer = arena.allocate(ValueLayout.JAVA_DOUBLE)
        val bottomBuffer = arena.allocate(ValueLayout.JAVA_DOUBLE)
        val topBuffer = arena.allocate(ValueLayout.JAVA_DOUBLE)
        var charIndex = 0
        // The character count is re-read on every pass. Characters are kept only when their box
        // overlaps the grown rectangle, and all four edge tests are inclusive.
        while (charIndex < PdfiumNative.charCount(textPage)) {
          val codepoint = PdfiumNative.charUnicode(textPage, charIndex)
          PdfiumNative.charBox(
            textPage,
            charIndex,
            leftBuffer,
            rightBuffer,
            bottomBuffer,
            topBuffer,
          )
          val hitLeft = leftBuffer.get(ValueLayout.JAVA_DOUBLE, 0)
          val hitRight = rightBuffer.get(ValueLayout.JAVA_DOUBLE, 0)
          val hitBottom = bottomBuffer.get(ValueLayout.JAVA_DOUBLE, 0)
          val hitTop = topBuffer.get(ValueLayout.JAVA_DOUBLE, 0)
          if (
            hitRight >= candidateLeft && hitLeft <= candidateRight &&
              hitTop >= candidateBottom && hitBottom <= candidateTop
          ) {
            // The codepoint is narrowed to a single UTF-16 unit, so characters outside the BMP do
            // not survive intact.
            matches += PdfChar(codepoint.toChar(), hitLeft, hitRight, hitBottom, hitTop)
          }
          charIndex++
        }
        matches
      }
    } ?: emptyList()

  /**
   * The rules inside [rect] (point space, grown by a small slack): painted ink boxes that are
   * thin and long, horizontally or vertically, folded together by [Rule.fold].
   */
  suspend fun regionRules(pageIndex: Int, rect: RectF): List<Rule> {
    val painted = paintedRects(pageIndex) ?: return emptyList()
    val slack = 3f
    val found = ArrayList<Rule>()
    for (ink in painted) {
      // Must actually touch the selection.
      if (ink.right < rect.left - slack || ink.left > rect.right + slack ||
        ink.top < rect.bottom - slack || ink.bottom > rect.top + slack
      ) continue
      // Page space has a bottom-left origin, so height is top minus bottom. The thickness of each
      // rule is kept as its last argument.
      val w = ink.right - ink.left
      val h = ink.top - ink.bottom
      when {
        // Thin and wide: a horizontal rule through the box's middle.
        h <= 2.5f && w >= 15f ->
          found += Rule(ink.left, (ink.top + ink.bottom) / 2, ink.right, (ink.top + ink.bottom) / 2, h)
        // Narrow and tall: a vertical rule through the box's middle.
        w <= 2.5f && h >= 6f ->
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
      val rawText = PdfiumRead.readRawText(page, textPage)
      // Once styles have been observed, the style and line probes are skipped. Reading lines then
      // come back empty even though the raw text is still returned.
      val observed = PdfiumProbe.ProbeStyles.hasObserved()
      ProbedPage(
        rawText = rawText,
        styles = if (observed) null else PdfiumProbe.probePageStyles(textPage),
        lineRects = if (observed) null else PdfiumProbe.collectLineRects(textPage),
        painted = if (rawText.trim().length < 20) PdfiumProbe.collectPaintedRects(page, textPage)
        else null,
      )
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

  companion object

}
