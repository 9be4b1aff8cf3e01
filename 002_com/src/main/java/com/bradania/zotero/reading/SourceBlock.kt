package com.bradania.zotero.reading

import android.graphics.RectF
import com.bradania.mendeley.annotations.AnnotationPosition
import com.bradania.zotero.annotations.StoredHighlight
import com.bradania.zotero.annotations.readingMarkupRange
import com.bradania.zotero.pdf.OpenPdfDocument
import org.json.JSONArray
import org.json.JSONObject
import com.bradania.mendeley.reading.LineJoinBasis
import com.bradania.mendeley.reading.LineJoinRecords
import com.bradania.mendeley.reading.ReadingPdfBox
import com.bradania.mendeley.reading.ReadingQuad

/**
 * The PDF text shown on one AST block: the PDF.js text layer, split per line.
 */
class SourceBlock(
  /** The AST block id. */
  val id: String,
  val text: String,
  val lines: List<SourceLine>,
  /** Every block id this AST knows — the basis for [knows]. */
  private val astBlockIds: Set<String> = emptySet(),
  /**
   * PDF line-ends per joined-text gap, for [LineJoinBasis]. `null` = the basis is unavailable.
   */
  val lineJoinLines: List<LineJoinBasis.Line>? = null,
  /**
   * The AST block kind, e.g. "prose", "heading", "bibliographic". Null when the AST gives none.
   */
  val kind: String? = null,
) {
  /** One PDF text-layer line as PDF.js produced it. Its characters sit at [pdfStartIndex] onward;
   *  [blockTextOffset] is where the line starts in the block text. */
  class SourceLine(
    val pageIndex: Int,
    val box: ReadingPdfBox,
    val pdfStartIndex: Int,
    val length: Int,
    val blockTextOffset: Int,
    val insertedSpaces: List<Int> = emptyList(),
    val omittedCharacters: List<Int> = emptyList(),
  ) {
    /** Exclusive PDF end of this line, as [LinePdfMap.spanEnd] computes it. */
    val pdfEnd: Int get() = LinePdfMap.spanEnd(pdfStartIndex, length, insertedSpaces, omittedCharacters)
  }

  /** Whether [blockId] is a block of this AST. */
  fun knows(blockId: String): Boolean = blockId in astBlockIds

  /**
   * The whitespace this block carries between joined lines, or `null` when the lines are unknown,
   * [displayText] is not this block's text, or the basis changes nothing.
   */
  fun lineJoinBasis(displayText: String?): LineJoinBasis? {
    val lines = lineJoinLines ?: return null
    // The basis describes only this block's own text; any other display text gets none.
    if (displayText == null || displayText != text) return null
    return LineJoinBasis.of(text, lines)?.takeIf { !it.isIdentity }
  }

  /** One quad per line, with 1-based pages. */
  fun quads(): List<ReadingQuad> = lines.map { ReadingQuad(it.pageIndex + 1, it.box) }

  /** Original PDF spans behind the block text from [start] to [end] (exclusive), mapped line by
   *  line and paired with their page index. */
  fun pdfRanges(start: Int, end: Int): List<Pair<Int, IntRange>> =
    lines.flatMap { line ->
      if (line.pdfStartIndex < 0 || line.length <= 0) return@flatMap emptyList()
      // Intersects the requested range with this line's slice of the block text before converting
      // it to PDF offsets relative to the line start.
      val lineStart = line.blockTextOffset
      val lineEnd = lineStart + line.length
      val from = maxOf(start, lineStart)
      val to = minOf(end, lineEnd)
      if (from >= to) emptyList()
      else LinePdfMap.ranges(
        line.pdfStartIndex,
        from - lineStart,
        to - lineStart,
        line.insertedSpaces,
        line.omittedCharacters,
      ).map { line.pageIndex to it }
    }

  /** The UTF-16 range of this block a highlight lies on: its glyph characters when it has them,
   *  else its anchor, else its ink. */
  fun markupRange(annotation: StoredHighlight): IntRange? =
    landedRange(annotation) {
      readingMarkupRange(
        blockId = id,
        textLength = text.length,
        anchorBlockId = annotation.anchorBlockId,
        anchorRange = annotation.anchorRange,
        knownBlock = astBlockIds::contains,
      ) { textRange(annotation) }
    }

  /** Landed glyph characters decide when the highlight has them; otherwise [ladder] does. */
  inline fun landedRange(annotation: StoredHighlight, ladder: () -> IntRange?): IntRange? {
    // A non-null but empty character list still bypasses the ladder and yields null, since
    // characterRange returns null for no runs.
    val characters = annotation.glyphCharacters ?: return ladder()
    return characterRange(annotation.pageIndex, characters)
  }

  /** The block text range whose PDF characters on [pageIndex] fall inside [characters], a sorted
   *  list of disjoint runs. */
  fun characterRange(pageIndex: Int, characters: List<IntRange>): IntRange? {
    if (characters.isEmpty()) return null
    var lo = Int.MAX_VALUE; var hi = Int.MIN_VALUE
    for (line in lines) {
      // Lines wholly before the first run or after the last run are skipped before the
      // per-character scan; pdfEnd is exclusive, so a line ending exactly at the first run's start
      // is also skipped.
      if (line.pageIndex != pageIndex || line.pdfStartIndex < 0 || line.length <= 0 ||
        line.pdfEnd <= characters.first().first || line.pdfStartIndex > characters.last().last
      ) continue
      val inserted = line.insertedSpaces.toHashSet()
      for (utf16 in 0 until line.length) {
        // Inserted spaces have no PDF character behind them, so they can never be covered and are
        // skipped.
        if (utf16 in inserted) continue
        val pdfIndex = LinePdfMap.startIndex(
          line.pdfStartIndex, utf16, line.insertedSpaces, line.omittedCharacters,
        )
        if (covers(characters, pdfIndex)) {
          lo = minOf(lo, line.blockTextOffset + utf16)
          hi = maxOf(hi, line.blockTextOffset + utf16 + 1)
        }
      }
    }
    // hi can run past the text when line offsets and lengths overrun it, so the end is capped; lo
    // at or past the cap yields null rather than an empty or inverted range.
    val end = minOf(hi, text.length)
    return if (lo < end) lo until end else null
  }

  /** The UTF-16 range of [text] the highlight's page rects cover. A line counts only when a rect
   *  overlaps at least 40% of its height. */
  fun textRange(annotation: StoredHighlight): IntRange? {
    var lo = Int.MAX_VALUE; var hi = Int.MIN_VALUE
    for (quad in annotation.pageRects) {
      for (line in lines) {
        if (line.pageIndex != annotation.pageIndex || line.length <= 0) continue
        val lineTop = line.box.maxY.toFloat(); val lineBottom = line.box.minY.toFloat()
        val lineLeft = line.box.minX.toFloat(); val lineRight = line.box.maxX.toFloat()
        // Signed overlap (negative = gap).
        val vOverlap = minOf(lineTop, quad.top) - maxOf(lineBottom, quad.bottom)
        val lineHeight = lineTop - lineBottom
        // A line counts only when the rect covers at least 40% of its height; this keeps a rect
        // that just grazes the line above or below from pulling that line in. Zero-height boxes
        // are skipped.
        if (lineHeight <= 0f || vOverlap < lineHeight * 0.4f) continue
        val left = maxOf(lineLeft, quad.left); val right = minOf(lineRight, quad.right)
        if (right <= left) continue
        // Clamped to at least 1 so a degenerate zero-width box cannot divide by zero.
        val width = (lineRight - lineLeft).coerceAtLeast(1f)
        // The start is truncated and the end rounded half up, so a rect reaching more than halfway
        // into a character includes it; both are clamped to the line so rects wider than the line
        // stay inside it.
        val from = line.blockTextOffset + ((left - lineLeft) / width * line.length).toInt().coerceIn(0, line.length)
        val to = line.blockTextOffset + ((right - lineLeft) / width * line.length + 0.5f).toInt().coerceIn(0, line.length)
        lo = minOf(lo, from); hi = maxOf(hi, to)
      }
    }
    return if (lo >= hi) null else lo until hi
  }

  companion object {
    /** Binary search over a sorted, disjoint run list: whether any run holds [character]. */
    fun covers(runs: List<IntRange>, character: Int): Boolean {
      var low = 0
      var high = runs.lastIndex
      while (low <= high) {
        // Unsigned shift keeps the midpoint non-negative even if low + high overflows Int.
        val middle = (low + high) ushr 1
        val run = runs[middle]
        when {
          character < run.first -> high = middle - 1
          character > run.last -> low = middle + 1
          else -> return true
        }
      }
      return false
    }

    /** Voids the glyph characters of rows that land in none of [blocks]; returns [rows] itself
     *  when nothing changes. */
    fun keepLanded(rows: List<StoredHighlight>, blocks: Collection<SourceBlock>): List<StoredHighlight> {
      // Fast path: with no glyph characters anywhere, the same list instance comes back untouched.
      if (rows.none { it.glyphCharacters != null }) return rows
      var changed = false
      val out = rows.map { row ->
        val characters = row.glyphCharacters ?: return@map row
        if (blocks.any { it.characterRange(row.pageIndex, characters) != null }) row
        else {
          changed = true
          row.copy(glyphCharacters = null)
        }
      }
      // Returning the original list when nothing was voided lets callers detect "no change" by
      // identity.
      return if (changed) out else rows
    }

    /** Every block of an AST JSON that carries quads, keyed by its id. */
    fun parseAll(
      astJson: String,
      lineJoinRecords: Map<Int, List<LineJoinBasis.Line>> = emptyMap(),
    ): Map<String, SourceBlock> {
      val root = JSONObject(astJson)
      val blocks = root.optJSONArray("blocks") ?: return emptyMap()
      val out = LinkedHashMap<String, SourceBlock>()
      val ids = HashSet<String>()
      for (i in 0 until blocks.length()) {
        // The id set covers every block, including ones without quads, so knows() also accepts
        // blocks this map leaves out.
        blocks.optJSONObject(i)?.optString("id")?.let { ids.add(it) }
      }
      for (i in 0 until blocks.length()) {
        val b = blocks.getJSONObject(i)
        // Blocks without quads get no SourceBlock at all.
        val quads = b.optJSONArray("quads") ?: continue
        val lineMap = b.optJSONArray("lineMap")
        val lines = (0 until quads.length()).map { j ->
          val q = quads.getJSONObject(j)
          val tl = q.getJSONObject("top_left")
          val br = q.getJSONObject("bottom_right")
          // lineMap entries pair with quads by index; a missing entry gives pdfStartIndex -1 and
          // length 0, which pdfRanges and characterRange skip.
          val m = lineMap?.optJSONObject(j)
          SourceLine(
            q.getInt("page") - 1,
            ReadingPdfBox.of(tl.getDouble("x"), br.getDouble("y"), br.getDouble("x"), tl.getDouble("y")),
            m?.optInt("pdfStartIndex", -1) ?: -1,
            m?.optInt("utf16Length", 0) ?: 0,
            m?.optInt("blockTextOffset", 0) ?: 0,
            m?.optJSONArray("insertedSpaces").ints(),
            m?.optJSONArray("omittedCharacters").ints(),
          )
        }
        // Records passed in for this block index take precedence over the ones derived from
        // lineMap.
        val lineJoinLines = lineJoinRecords[i] ?: LineJoinRecords.lines(lineMap)
        // A repeated id overwrites the earlier block, while the LinkedHashMap keeps the first
        // one's insertion position.
        out[b.getString("id")] = SourceBlock(
          b.getString("id"),
          b.optString("text"),
          lines,
          ids,
          lineJoinLines,
          b.optString("kind").ifEmpty { null },
        )
      }
      return out
    }
  }
}

/** Converts a [ReadingPdfBox] to a [RectF] whose top is the box's max Y and whose bottom is its min Y. */
fun ReadingPdfBox.toPageRect(): RectF = RectF(minX.toFloat(), maxY.toFloat(), maxX.toFloat(), minY.toFloat())

/**
 * Builds the annotation positions and per-page overlay rectangles for the text range [start]..[end]
 * within one source block. Returns null when the range selects nothing.
 */
internal suspend fun resolveSelection(
    document: OpenPdfDocument,
    block: SourceBlock,
    start: Int,
    end: Int,
): Pair<List<AnnotationPosition>, Map<Int, List<RectF>>>? {
    val positions = mutableListOf<AnnotationPosition>()
    val rectsByPage = mutableMapOf<Int, MutableList<RectF>>()
    // Each block range is mapped to page-local character ranges, so one selection spanning a page
    // break yields boxes on both pages.
    for ((pageIndex, charRange) in block.pdfRanges(start, end)) {
        for (box in document.selectionRects(pageIndex, charRange)) {
            positions.add(AnnotationPosition.fromPageRect(box, pageIndex))
            // Rectangles are grouped by page so overlays can be drawn per page; a page absent from
            // the map had no boxes.
            rectsByPage.getOrPut(pageIndex) { mutableListOf() }.add(box)
        }
    }
    // An empty range or one whose characters have no boxes gives null rather than an empty
    // annotation.
    if (positions.isEmpty()) return null
    return positions to rectsByPage
}

/**
 * A null array reads as empty, and non-numeric entries become zero through optInt.
 */
private fun JSONArray?.ints(): List<Int> =
    if (this == null) emptyList() else List(length()) { optInt(it) }
