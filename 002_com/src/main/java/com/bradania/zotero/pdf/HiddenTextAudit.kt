package com.bradania.zotero.pdf

import android.graphics.RectF
import com.bradania.zotero.pdf.ocr.DisplayFrame
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * Finds text in a PDF that a person reading it cannot see: characters drawn where
 * nothing was painted, characters too small to read, and characters outside the
 * visible page.
 */
object HiddenTextAudit {

  /** Why a finding was flagged; [wire] is its serialized name. */
  enum class Reason(val wire: String) {
    /** Text we can select that nothing painted. */
    INVISIBLE("invisible"),
    /** Text painted, but too small for a person to read. */
    TINY("tiny"),
    /** Text placed outside the visible page. */
    OFF_PAGE("off_page"),
  }

  /**
   * A hidden passage on one page.
   *
   * [id] is derived from content: the page, the position of the first rect and
   * the length of the text.
   */
  data class Finding(
    val pageIndex: Int,
    val text: String,
    val rects: List<Box>,
    val reason: Reason,
  ) {
    /**
     * The anchor is empty when there are no rects, giving an id such as "3--12".
     */
    val id: String
      get() {
        val anchor = rects.firstOrNull()
          ?.let { "${it.left.toInt()},${it.bottom.toInt()}" }.orEmpty()
        return "$pageIndex-$anchor-${text.length}"
      }
  }

  /** How many pages of a document are examined by default. */
  const val PAGE_LIMIT = 40

  const val SCALE = 1.5f
  const val MAX_LONG_SIDE_PX = 4000

  /** Line height per unit of font size, used to decide whether a glyph is readable. */
  const val LINE_HEIGHT_PER_SIZE = 1.2f

  /** Line height in points below which text counts as tiny. */
  const val TINY_LINE_HEIGHT = 2.5f

  /** How far any colour channel may vary inside a box before it counts as ink. */
  const val INK_THRESHOLD = 18

  /** Fewest visible characters the text of a finding must have. */
  const val MINIMUM_CHARACTERS = 10

  /** Above this many findings in a document, none are reported. */
  const val STRUCTURAL_FINDINGS = 6

  /** Fewest glyphs a run must have to be considered. */
  const val MINIMUM_GLYPHS = 4

  /** Glyphs smaller than this in either direction are not checked against the pixels. */
  private const val MIN_GLYPH_SIDE = 0.5f

  private val WHITE_SPACE = Regex("\\s+")

  // ---- model --------------------------------------------------------------

  /** An axis-aligned box in page points. */
  data class Box(val left: Float, val bottom: Float, val right: Float, val top: Float) {
    val width: Float get() = right - left
    val height: Float get() = top - bottom
    val midY: Float get() = (top + bottom) / 2f

    // Strict comparisons, so boxes that only share an edge do not intersect.
    fun intersects(other: Box) =
      left < other.right && other.left < right && bottom < other.top && other.bottom < top

    // Strict comparisons: a box touching the frame's edge is not outside. Partial overlap is not
    // outside either.
    fun isOutside(other: Box) =
      right < other.left || left > other.right || top < other.bottom || bottom > other.top

    // Only meaningful when the boxes intersect; otherwise width or height comes out negative, and
    // isBlank returns false for such a box.
    fun intersection(other: Box) = Box(
      kotlin.math.max(left, other.left), kotlin.math.max(bottom, other.bottom),
      kotlin.math.min(right, other.right), kotlin.math.min(top, other.top),
    )

    fun union(other: Box) = Box(
      kotlin.math.min(left, other.left), kotlin.math.min(bottom, other.bottom),
      kotlin.math.max(right, other.right), kotlin.math.max(top, other.top),
    )

    // RectF's top is given the larger y, matching page space where y grows upward.
    fun toRectF() = RectF(left, top, right, bottom)
  }

  data class Glyph(
    val index: Int,
    val box: Box,
    val size: Float,
    val unicode: Int,
  ) {
    /** Whether this character puts anything visible on the page. */
    val isInk get() = !isBlankCharacter(unicode)

    /** Too small for a person to read. */
    val isTiny get() = size > 0f && size * LINE_HEIGHT_PER_SIZE < TINY_LINE_HEIGHT

    companion object {
      /**
       * A reported box taller or wider than these multiples of the font size is
       * not trusted.
       */
      const val PLAUSIBLE_HEIGHT = 1.6f
      const val PLAUSIBLE_WIDTH = 2.5f

      fun of(char: PdfChar): Glyph {
        // Normalize the box so that left <= right and bottom <= top.
        val reported = Box(
          left = min(char.left, char.right), bottom = min(char.bottom, char.top),
          right = max(char.left, char.right), top = max(char.bottom, char.top),
        )
        val size = char.size
        // A font size of zero or less disables the check, since no multiple of it is meaningful.
        // With size 10, a reported box 20 tall (over 16) or 30 wide (over 25) is replaced.
        val implausible =
          size > 0f &&
            (reported.height > size * PLAUSIBLE_HEIGHT || reported.width > size * PLAUSIBLE_WIDTH)

        return Glyph(
          index = char.index,
          box = (if (implausible) inkBand(char.originX, char.originY, size, reported) else null) ?: reported,
          size = size,
          unicode = char.unicode,
        )
      }

      /**
       * A box rebuilt from the glyph's origin and font size, never reaching
       * further right than the reported box. Null when the origin is not finite.
       */
      fun inkBand(x: Float, y: Float, size: Float, box: Box): Box? {
        if (!x.isFinite() || !y.isFinite()) return null
        return Box(
          left = x,
          bottom = y - size * 0.2f,
          right = min(box.right, x + size),
          top = y + size,
        )
      }
    }
  }

  /** The rendered page, and the frame that maps page points onto its pixels. */
  class Raster(val width: Int, val height: Int, val pixels: IntArray, val frame: DisplayFrame) {

    private val ux = frame.topRightX - frame.topLeftX
    private val uy = frame.topRightY - frame.topLeftY
    private val vx = frame.bottomLeftX - frame.topLeftX
    private val vy = frame.bottomLeftY - frame.topLeftY
    private val det = ux * vy - uy * vx

    /** The pixel position of a page point, or null when the frame is degenerate. */
    fun pixelOf(x: Float, y: Float): Pair<Double, Double>? {
      // A degenerate frame cannot be inverted.
      if (abs(det) < 1e-9) return null
      val dx = x - frame.topLeftX
      val dy = y - frame.topLeftY
      // Solves point = topLeft + a*u + b*v for (a, b) by Cramer's rule; a and b are fractions of
      // the frame's width and height, so (0, 0) is the top-left corner and (1, 1) the
      // bottom-right.
      val a = (dx * vy - dy * vx) / det
      val b = (ux * dy - uy * dx) / det
      return a * width to b * height
    }

    /**
     * Whether nothing was painted in this box: every colour channel of the
     * pixels under it stays within [INK_THRESHOLD] of the others. False for an
     * empty box or one that falls outside the raster.
     */
    fun isBlank(box: Box): Boolean {
      if (box.width <= 0f || box.height <= 0f) return false
      val a = pixelOf(box.left, box.bottom) ?: return false
      val b = pixelOf(box.right, box.top) ?: return false

      // The two corners may land in any order once mapped, so take min and max, round outward to
      // whole pixels, then clamp to the raster; an inverted range means the box missed the raster
      // entirely.
      val x0 = max(0, min(a.first, b.first).let { kotlin.math.floor(it).toInt() })
      val x1 = min(width - 1, max(a.first, b.first).let { kotlin.math.ceil(it).toInt() })
      val y0 = max(0, min(a.second, b.second).let { kotlin.math.floor(it).toInt() })
      val y1 = min(height - 1, max(a.second, b.second).let { kotlin.math.ceil(it).toInt() })
      if (x0 > x1 || y0 > y1) return false

      // Start from an inverted range so the first pixel sets every minimum and maximum; the spread
      // then only grows, so the scan stops at the first pixel that pushes any channel past the
      // threshold.
      var r0 = 255; var g0 = 255; var b0 = 255
      var r1 = 0;   var g1 = 0;   var b1 = 0
      for (y in y0..y1) {
        var i = y * width + x0
        for (x in x0..x1) {
          val p = pixels[i++]
          val r = (p shr 16) and 0xFF
          val g = (p shr 8) and 0xFF
          val bl = p and 0xFF

          if (r < r0) r0 = r; if (g < g0) g0 = g; if (bl < b0) b0 = bl
          if (r > r1) r1 = r; if (g > g1) g1 = g; if (bl > b1) b1 = bl

          if (r1 - r0 > INK_THRESHOLD || g1 - g0 > INK_THRESHOLD || b1 - b0 > INK_THRESHOLD) {
            return false
          }
        }
      }
      return true
    }

    companion object {

      /** The bounding box of the frame's four corners in page space. */
      fun visibleBox(frame: DisplayFrame): Box {
        // The fourth corner completes the parallelogram: topRight + bottomLeft - topLeft. With
        // topLeft (0, 0), topRight (600, 0) and bottomLeft (0, 800) it is (600, 800).
        val brX = frame.topRightX + frame.bottomLeftX - frame.topLeftX
        val brY = frame.topRightY + frame.bottomLeftY - frame.topLeftY
        val xs = doubleArrayOf(frame.topLeftX, frame.topRightX, frame.bottomLeftX, brX)
        val ys = doubleArrayOf(frame.topLeftY, frame.topRightY, frame.bottomLeftY, brY)
        return Box(
          left = xs.min().toFloat(), bottom = ys.min().toFloat(),
          right = xs.max().toFloat(), top = ys.max().toFloat(),
        )
      }
    }
  }

  class Page(
    val pageIndex: Int,
    glyphs: List<Glyph>,
    /** Where a person sees this page: the frame, in page space. */
    val visible: Box,
    /** The rendered page, or null if it could not be drawn. */
    val raster: Raster?,
    /** The raw text of the whole page. */
    val pageText: String,
    /** Reads the text of a range of character indices. */
    val text: suspend (IntRange) -> String,
  ) {
    // In character order, so a run of glyphs maps to one text range.
    val glyphs: List<Glyph> = glyphs.sortedBy { it.index }
  }

  // ---- analysis -----------------------------------------------------------

  /**
   * The findings on one page: runs where nothing was painted (only when the page
   * was rendered), then tiny and off-page runs among the glyphs not yet claimed.
   */
  suspend fun findings(page: Page): List<Finding> {
    val glyphs = page.glyphs
    if (glyphs.isEmpty()) return emptyList()

    val visible = page.visible
    val out = mutableListOf<Finding>()
    val taken = BooleanArray(glyphs.size)

    page.raster?.let { raster ->
      // true: nothing painted under the glyph; false: visible or tiny; null: not checked.
      val hidden = Array(glyphs.size) { i ->
        val glyph = glyphs[i]
        val box = glyph.box
        when {
          !glyph.isInk -> null
          // Slivers and glyphs outside the visible area get null so they neither join nor break a
          // run; the pixel test only looks at the part of the box inside the frame.
          box.width < MIN_GLYPH_SIDE || box.height < MIN_GLYPH_SIDE || !box.intersects(visible) -> null
          // Tiny glyphs are false here so they end an invisible run and are left for the TINY pass
          // instead.
          glyph.isTiny -> false
          else -> raster.isBlank(box.intersection(visible))
        }
      }
      val pageText = normalized(page.pageText)
      for (run in runs(hidden)) {
        val text = textOf(page, run) ?: continue
        // Text that occurs more than once in the page's text is not reported.
        if (occurrences(pageText, normalized(text)) <= 1) {
          out.add(Finding(page.pageIndex, text, lineRects(run.map { glyphs[it].box }), Reason.INVISIBLE))
          run.forEach { taken[it] = true }
        }
      }
    }

    for (reason in listOf(Reason.TINY, Reason.OFF_PAGE)) {
      val flagged = Array(glyphs.size) { i ->
        val glyph = glyphs[i]
        when {
          !glyph.isInk -> null
          // A glyph already claimed by an earlier pass breaks the run, so no character lands in
          // two findings.
          taken[i] -> false
          reason == Reason.OFF_PAGE -> glyph.box.isOutside(visible)
          else -> glyph.isTiny && !glyph.box.isOutside(visible)
        }
      }
      for (run in runs(flagged)) {
        val text = textOf(page, run) ?: continue
        out.add(Finding(page.pageIndex, text, lineRects(run.map { glyphs[it].box }), reason))
        run.forEach { taken[it] = true }
      }
    }

    // Highest first by the top of each finding's first line rect; lineRects keeps at least one
    // rect because every run has at least MINIMUM_GLYPHS boxes.
    return out.sortedByDescending { it.rects.first().top }
  }

  /** The collapsed text of a run, or null when it has too few visible characters. */
  private suspend fun textOf(page: Page, run: List<Int>): String? {
    // Glyphs are sorted by index, so first and last bound the run, and the range also takes in any
    // skipped null glyphs between them.
    val range = page.glyphs[run.first()].index..page.glyphs[run.last()].index
    return collapsed(page.text(range)).takeIf { visibleCount(it) >= MINIMUM_CHARACTERS }
  }

  /** All findings across a document, or none when there are more than [STRUCTURAL_FINDINGS]. */
  fun ofDocument(pages: List<List<Finding>>): List<Finding> {
    val all = pages.flatten()
    // All or nothing: exactly STRUCTURAL_FINDINGS findings are still reported, one more reports
    // none.
    return if (all.size <= STRUCTURAL_FINDINGS) all else emptyList()
  }

  /**
   * Findings for the first [pageLimit] pages of [document], or none once more
   * than [structural] have been found. [raster] renders a page, or returns null
   * when it cannot.
   */
  suspend fun findings(
    document: OpenPdfDocument,
    raster: suspend (pageIndex: Int) -> Raster?,
    pageLimit: Int = PAGE_LIMIT,
    structural: Int = STRUCTURAL_FINDINGS,
  ): List<Finding> {
    val out = mutableListOf<Finding>()
    for (pageIndex in 0 until minOf(document.pageCount(), pageLimit)) {
      val page = read(document, pageIndex, raster) ?: continue
      out.addAll(findings(page))

      // Stops as soon as the count passes the limit, so later pages are never read once the
      // document counts as structural.
      if (out.size > structural) return emptyList()
    }
    return out
  }

  /**
   * Reads one page's characters, frame and text; null when the page has no
   * characters or no frame could be found.
   */
  private suspend fun read(
    document: OpenPdfDocument,
    pageIndex: Int,
    raster: suspend (pageIndex: Int) -> Raster?,
  ): Page? {
    val chars = document.regionChars(pageIndex, EVERYWHERE)
    if (chars.isEmpty()) return null

    // The rendered frame is preferred; otherwise ask the document for one.
    val drawn = raster(pageIndex)
    // The frame of a rendered page is used so that pixel lookups and the visible box agree; a page
    // with no frame from either source is skipped.
    val frame = drawn?.frame ?: document.displayFrame(pageIndex)
    if (frame == null) return null

    return Page(
      pageIndex = pageIndex,
      glyphs = chars.map { Glyph.of(it) },
      visible = Raster.visibleBox(frame),
      raster = drawn,
      pageText = document.pageRawText(pageIndex),
      text = { range -> document.readText(pageIndex, range) },
    )
  }

  /** A region large enough to cover every character on the page. */
  private val EVERYWHERE: RectF
    get() = RectF().also { it.left = -1_000_000f; it.top = 1_000_000f; it.right = 1_000_000f; it.bottom = -1_000_000f }

  /**
   * Runs of consecutive `true` entries with at least [MINIMUM_GLYPHS] members.
   * A `false` entry ends a run; a `null` entry neither extends nor ends one.
   */
  fun runs(hidden: Array<Boolean?>): List<List<Int>> {
    val out = mutableListOf<List<Int>>()
    var current = mutableListOf<Int>()
    for ((i, flag) in hidden.withIndex()) {
      when (flag) {
        true -> current.add(i)
        false -> {
          if (current.size >= MINIMUM_GLYPHS) out.add(current)
          current = mutableListOf()
        }
        null -> {}
      }
    }
    if (current.size >= MINIMUM_GLYPHS) out.add(current)
    return out
  }

  /** Merges consecutive boxes that sit on the same line into one box per line. */
  fun lineRects(boxes: List<Box>): List<Box> {
    val lines = mutableListOf<Box>()
    for (box in boxes) {
      val last = lines.lastOrNull()
      // Two boxes share a line when their centres are within half the taller one's height. Only
      // the last line is compared, so a line left and later resumed starts a new box.
      if (last != null && abs(last.midY - box.midY) <= max(last.height, box.height) / 2f) {
        lines[lines.size - 1] = last.union(box)
        continue
      }
      lines.add(box)
    }
    return lines
  }

  /** The text without blank characters, lowercased. */
  fun normalized(text: String): String {
    val out = StringBuilder(text.length)
    for (c in text) {
      if (!isBlankCharacter(c.code)) out.append(c)
    }
    return out.toString().lowercase()
  }

  fun visibleCount(text: String): Int = text.count { !isBlankCharacter(it.code) }

  /** Drops U+FFFE and NUL characters and collapses whitespace. */
  fun collapsed(text: String): String =
    WHITE_SPACE.replace(text.replace("\uFFFE", "").replace("\u0000", ""), " ").trim()

  /** Non-overlapping occurrences of [key] in [text]; 0 for an empty key. */
  fun occurrences(text: String, key: String): Int {
    if (key.isEmpty()) return 0
    var count = 0
    var from = 0
    while (true) {
      val at = text.indexOf(key, from)
      if (at < 0) return count
      count++
      from = at + key.length
    }
  }

  // Control characters, DEL, no-break space, soft hyphen, zero-width space,
  // byte order mark, U+FFFE and any other whitespace or space character.
  private fun isBlankCharacter(code: Int): Boolean =
    code <= 32 || code == 0x7F || code == 0xA0 || code == 0xAD || code == 0x200B || code == 0xFEFF ||
      code == 0xFFFE || Character.isWhitespace(code) || Character.isSpaceChar(code)
}
