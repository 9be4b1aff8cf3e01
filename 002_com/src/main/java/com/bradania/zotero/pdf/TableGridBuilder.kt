/*
 * Turns one table's glyphs and rules into a TableGrid through a fixed pipeline. Glyphs are
 * filtered, grouped into lines by vertical centre and split into fragments at wide gaps. Layout
 * then derives line extents and keeps only long horizontal and tall vertical rules. Column edges
 * come from rules plus gaps in an occupancy profile. Each line's fragments go into cells, and
 * trailing footnote lines are dropped. Rows are built either one per ruled band or one per line,
 * with short continuation lines merged. A header count and a confidence grade come last. Notes
 * collect through every stage and are deduplicated at the end. Coordinates assume y grows upward.
 */
package com.bradania.zotero.pdf

import android.graphics.RectF
import com.bradania.mendeley.pdf.Rule
import com.bradania.mendeley.pdf.TableGrid
import com.bradania.mendeley.reading.DocumentStructureEstimator
import com.bradania.mendeley.reading.keyWithLargestValue
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * `TableGrid` recognition: glyph coordinates and rules in, one rectangular grid
 * out.
 *
 * Columns are decided once per table: rule positions, plus boundaries carved from
 * a character-occupancy profile inside each vertical span.
 */
object TableGridBuilder {

  /**
   * Equal to PdfiumHyphen.CHAR_LIST_CHAR and PAGE_TEXT_CHAR; build keeps both past its
   * control-character filter so fragmentsOfLine can join words across them.
   */
  private const val SOFT_HYPHEN_A = 0x02
  private const val SOFT_HYPHEN_B = 0xFFFE

  /** A gap wider than this many em starts a new fragment. */
  private const val FRAGMENT_GAP_EM = 0.6f
  private const val FRAGMENT_GAP_MIN_PT = 3.5f
  /** A gap wider than this many em gets a space in the cell text. */
  private const val SPACE_GAP_EM = 0.2f

  /** Column-profile resolution, in points. */
  private const val BIN = 0.5f
  /** Narrowest column-separating gap, in points; also the median fragments per line a ruled span needs before it is carved. */
  private const val SEPARATOR_MIN_PT = 3f
  /** Share of body lines that a column-separating gap may overlap. */
  private const val SEPARATOR_TOLERANCE = 0.15f

  /**
   * A horizontal rule must span 60% of the table width to count, and a footnote line must be that
   * wide too.
   */
  private const val WIDE_RULE = 0.6f
  /**
   * A vertical rule must be at least half the text block's height to count as a divider.
   */
  private const val TALL_RULE = 0.5f
  /**
   * Slack in points for comparing rules with text; doubled it merges close rules, and quadrupled
   * it marks a rule as the outer border.
   */
  private const val RULE_MARGIN = 0.5f

  /** Fraction of row gaps that must be ruled before the table is one drawn in bands. */
  private const val BAND_MODE_PAIRS = 0.6f

  private const val ROTATED_ASPECT = 1.3f

  /**
   * A whole cell of digits and numeric signs; in rowsFromLines such cells never continue the row
   * above, nor are they continued.
   */
  private val NUMERIC = Regex("^[\\d.,±/%()+\\-–—*†‡×·]+$")

  /**
   * Builds one grid from [chars] and [rules]. [region] is not consulted; the
   * glyphs are taken as already cut to the table.
   */
  fun build(chars: List<PdfChar>, rules: List<Rule>, region: RectF): TableGrid {
    // Control codes below space are dropped except the two soft-hyphen markers, and zero-sized
    // glyphs are dropped because they have no box to place.
    val glyphs =
      chars
        .filter { it.unicode >= 0x20 || it.unicode == SOFT_HYPHEN_A || it.unicode == SOFT_HYPHEN_B }
        .filter { it.width > 0f && it.height > 0f }
    // Spaces stay in glyphs so fragmentsOfLine can see word breaks, but they are kept out of the
    // size and aspect medians.
    val text = glyphs.filter { !isSpace(it.unicode) }
    if (text.isEmpty()) return TableGrid.EMPTY
    val notes = mutableListOf<String>()

    // Floored at 4 pt so that tiny or degenerate sizes still give workable gap thresholds.
    val bodySize = median(text.map { it.size }).coerceAtLeast(4f)
    val aspect = median(text.map { it.width / it.height })
    // Glyphs much wider than tall (median aspect over 1.3) suggest text set sideways. The grid is
    // still built, but confidence drops to LOW.
    val rotated = aspect > ROTATED_ASPECT
    if (rotated) notes.add("rotated")

    // Lines holding only spaces give no fragments and are dropped here; Layout depends on this
    // because it takes min and max over every line.
    val fragments =
      lineGroups(glyphs, bodySize).map { fragmentsOfLine(it, bodySize) }.filter { it.isNotEmpty() }
    if (fragments.isEmpty()) return TableGrid.EMPTY

    val layout = Layout(fragments, rules)
    val edges = columnEdges(layout, notes)
    val columns = edges.size + 1
    // lines holds the surviving indexes into layout.lines, in top-to-bottom order.
    val lines = footnoteLines(layout, notes)

    // cells is parallel to lines, not to layout.lines: cells[k] belongs to layout line lines[k].
    val cells = lines.map { assign(layout.lines[it], edges, columns, notes) }

    val columnText: List<List<String>>
    val headerRows: Int
    // In band mode every line between two rules merges into one row; otherwise rows follow lines,
    // and short continuation lines are merged.
    if (bandMode(layout, lines)) {
      val built = rowsFromBands(layout, lines, cells, columns, notes)
      columnText = built.rows
      headerRows = built.headerRows
    } else {
      val built = rowsFromLines(layout, lines, cells, columns)
      columnText = built.rows
      headerRows = built.headerRows
    }

    // Whitespace is collapsed only after rows are built, so joinCell works on the raw text.
    val rows = columnText.map { row -> row.map(::tidy).toMutableList() }
    val confidence = confidenceOf(rows, headerRows, columns, cells, rotated, notes)
    // Clamped because the header count may come from line counts that exceed the number of merged
    // rows.
    return TableGrid(rows, headerRows.coerceIn(0, rows.size), confidence, notes.distinct())
  }

  // ===== lines =====

  private fun lineGroups(chars: List<PdfChar>, bodySize: Float): List<List<PdfChar>> {
    // Half the body size, but never under 2 pt. For example, 10 pt text groups centres within 5
    // pt.
    val sameLine = (bodySize * 0.5f).coerceAtLeast(2f)
    // Each Line keeps a running y sum, so its mean can be compared without recounting.
    val lines = mutableListOf<Line>()
    // Lines run top to bottom, because y grows upward here (top is the max, bottom the min). Each
    // glyph is compared against the running mean y of the latest line, not its first glyph.
    for (c in chars.sortedByDescending { it.centerY }) {
      val last = lines.lastOrNull()
      // Only the newest line is checked, so a glyph never joins an earlier line once a new one has
      // started.
      if (last != null && abs(c.centerY - last.meanY) <= sameLine) {
        last.chars.add(c)
        last.sumY += c.centerY
      } else {
        lines.add(Line(mutableListOf(c), c.centerY))
      }
    }
    return lines.map { it.chars }
  }

  /** Fragments of one visual line — split where the gap between glyphs is wide. */
  private fun fragmentsOfLine(chars: List<PdfChar>, bodySize: Float): List<Fragment> {
    // Left-to-right order makes every gap a distance from the previous glyph's right edge.
    val ordered = chars.sortedBy { it.left }
    val out = mutableListOf<Fragment>()
    val text = StringBuilder()
    var left = 0f
    var right = 0f
    var top = 0f
    var bottom = 0f
    var sizes = mutableListOf<Float>()
    var bold = 0
    var glyphs = 0
    var previous: PdfChar? = null
    var pendingSpace = false
    var soft = false
    // For example, body size 10 gives a 6 pt gap. Small text never splits on gaps under 3.5 pt.
    val fragmentGap = max(bodySize * FRAGMENT_GAP_EM, FRAGMENT_GAP_MIN_PT)

    fun flush() {
      if (glyphs > 0) {
        val t = text.toString().trim()
        if (t.isNotEmpty()) {
          // The fragment is bold when more than half its glyphs are: 3 of 5 passes (6 > 5), while
          // 2 of 4 does not (4 = 4).
          out.add(Fragment(t, left, right, top, bottom, median(sizes), bold * 2 > glyphs, soft))
        }
      }
      text.setLength(0)
      sizes = mutableListOf()
      bold = 0
      glyphs = 0
      // Clearing previous makes the first glyph after a split measure a zero gap, so no space is
      // prepended.
      previous = null
      pendingSpace = false
      soft = false
    }

    for (c in ordered) {
      val prevGlyph = previous
      // previous may be a space inside the fragment, so the gap is measured from the last glyph of
      // any kind.
      val gap = if (prevGlyph == null) 0f else c.left - prevGlyph.right
      // The wide gap closes the current fragment before this glyph is handled, so the glyph opens
      // the next one.
      if (prevGlyph != null && gap > fragmentGap) flush()

      if (isSpace(c.unicode)) {
        // A space is a candidate, not a certainty: if nothing ordinary follows on
        // the line it must not leave a hole at the end of the fragment.
        if (glyphs > 0) pendingSpace = true
        // A space only moves previous once the fragment has text. Leading spaces therefore neither
        // start the fragment nor shift the gap measurement.
        previous = if (glyphs > 0) c else previous
        continue
      }
      val prev = previous
      // The first printed glyph sets the box and later ones widen it; spaces never do, so a
      // fragment's box has no trailing blank.
      if (glyphs == 0) {
        left = c.left
        right = c.right
        top = c.top
        bottom = c.bottom
      } else {
        val joinWithoutSpace =
          prev != null &&
            DocumentStructureEstimator.isCJK(prev.unicode) &&
            DocumentStructureEstimator.isCJK(c.unicode)
        // No space goes between two CJK glyphs, or after a soft hyphen.
        if ((pendingSpace || gap > SPACE_GAP_EM * bodySize) && !joinWithoutSpace && !soft) {
          // With 10 pt body text, any gap over 2 pt (0.2 × 10) adds a space even when no space
          // glyph lies between.
          text.append(' ')
        }
        right = max(right, c.right)
        top = max(top, c.top)
        bottom = min(bottom, c.bottom)
        left = min(left, c.left)
      }
      pendingSpace = false
      when (c.unicode) {
        // A soft hyphen sets soft but adds no text and no glyph count; if it is the last glyph
        // before flush, the fragment is marked endsWithSoftHyphen.
        0x02, 0x00AD, 0xFFFE -> {
          // Soft hyphen: not written, and the next glyph joins without a space.
          soft = true
          previous = c
        }
        else -> {
          soft = false
          text.append(glyphText(c.unicode))
          sizes.add(c.size)
          if (c.isBold) bold++
          glyphs++
          previous = c
        }
      }
    }
    // The line's last fragment is emitted here, since inside the loop only a wide gap flushes.
    flush()
    return out
  }

  // ===== columns =====

  /**
   * x positions that separate columns anywhere in the table.  Ruled columns give
   * every divider; everything else is carved from a character-occupancy profile.
   */
  private fun columnEdges(layout: Layout, notes: MutableList<String>): List<Float> {
    // Rule positions stay as edges whether or not any span gets carved.
    val edges = layout.verticals.toMutableList()

    // Carving runs over every vertical span between the outer extent and the rules.
    val bounds = listOf(layout.extentLeft) + layout.verticals + listOf(layout.extentRight)
    for (s in 0 until bounds.size - 1) {
      val from = bounds[s]
      val to = bounds[s + 1]
      // A fragment belongs to a span by its centre. A centre lying exactly on a rule matches both
      // neighbouring spans.
      val spline = layout.lines.map { ll -> ll.filter { (it.left + it.right) / 2f in from..to } }.filter { it.isNotEmpty() }
      if (spline.isEmpty()) continue
      // A ruled span with few fragments per line is one column and is not carved.
      val carve = layout.verticals.isEmpty() || median(spline.map { it.size.toFloat() }) >= SEPARATOR_MIN_PT
      if (!carve) continue
      // The profile covers the span's own fragments, not the rule positions, so space beside a
      // rule counts as edge margin and is not carved.
      val left = spline.minOf { g -> g.minOf { it.left } }
      val right = spline.maxOf { g -> g.maxOf { it.right } }
      edges.addAll(profileBoundaries(spline, left, right))
    }
    edges.sort()

    if (layout.verticals.isNotEmpty()) notes.add("columns from rules")
    return edges
  }

  /** Interior gaps of a character-occupancy profile that run across nearly every line. */
  private fun profileBoundaries(
    lines: List<List<Fragment>>,
    extentLeft: Float,
    extentRight: Float,
  ): List<Float> {
    // One bin per half point, inclusive of both ends: a 40 pt wide span gives 81 bins.
    val bins = ((extentRight - extentLeft) / BIN).toInt() + 1
    // A span narrower than 0.5 pt has a single bin and no room for an interior gap.
    if (bins <= 1) return emptyList()
    // filled[b] ends up as the number of lines covering bin b.
    val filled = IntArray(bins)
    for (line in lines) {
      // seen counts each line at most once per bin, even when its fragments overlap.
      val seen = BooleanArray(bins)
      for (g in line) {
        val b0 = ((g.left - extentLeft) / BIN).toInt().coerceIn(0, bins - 1)
        val b1 = ((g.right - extentLeft) / BIN).toInt().coerceIn(0, bins - 1)
        for (b in b0..b1) seen[b] = true
      }
      for (b in seen.indices) if (seen[b]) filled[b]++
    }
    // A bin still counts as free when up to this many lines cover it. For example, 20 lines gives
    // 3, so a stray wide cell in a few rows does not erase a column gap.
    val wobble = (lines.size * SEPARATOR_TOLERANCE).toInt().coerceAtLeast(0)
    val minWidth = (SEPARATOR_MIN_PT / BIN).toInt()
    val boundaries = mutableListOf<Float>()
    var gapStart = -1
    // Running up to bins inclusive lets the extra step close a gap still open at the right edge;
    // such a gap touches the last bin and is rejected.
    for (b in 0..bins) {
      val free = b < bins && filled[b] <= wobble
      if (free && gapStart < 0) gapStart = b
      if (!free && gapStart >= 0) {
        // Only interior gaps count: a gap touching the first or last bin is margin, not a
        // separator. The gap must be at least minWidth bins (3 pt / 0.5 = 6), and the boundary is
        // its midpoint. For example, bins 20 to 29 free gives extentLeft + 12.5 pt.
        if (b - gapStart >= minWidth && gapStart > 0 && b < bins) {
          boundaries.add(extentLeft + (gapStart + b) / 2f * BIN)
        }
        gapStart = -1
      }
    }
    return boundaries
  }

  /**
   * Buckets one line's fragments into columns.  A fragment that straddles a
   * boundary is a spanning cell and goes to the column its left edge is in.
   */
  private fun assign(line: List<Fragment>, edges: List<Float>, columns: Int, notes: MutableList<String>): List<Cell> {
    val text = Array(columns) { StringBuilder() }
    val pieces = IntArray(columns)
    val joinSoft = BooleanArray(columns)
    for (f in line.sortedBy { it.left }) {
      val centre = (f.left + f.right) / 2f
      // The column is the number of edges left of the centre: with edges at 100 and 200, a
      // fragment from 120 to 180 (centre 150) goes to column 1.
      var column = edges.count { it < centre }
      // Edges within 1 pt of either fragment end do not count as straddled, so a fragment just
      // touching a divider keeps its centre column.
      if (edges.any { it > f.left + 1f && it < f.right - 1f }) {
        notes.add("spanning cell")
        // A fragment from 80 to 160 crosses the edge at 100, so it goes to column 0, where its
        // left edge lies.
        column = edges.count { it < f.left + 1f }
      }
      // Fragments landing in one column are joined left to right, and pieces counts them for the
      // overflow check in confidenceOf.
      val cell = text[column]
      // A soft hyphen at the end of the previous fragment joins this one with no space.
      if (cell.isNotEmpty()) cell.append(if (joinSoft[column]) "" else " ")
      cell.append(f.text)
      // Only the latest fragment's flag is kept, so each join looks at the piece directly before
      // it.
      joinSoft[column] = f.endsWithSoftHyphen
      pieces[column]++
    }
    return List(columns) { c -> Cell(text[c].toString(), pieces[c]) }
  }

  // ===== footnotes =====

  /** Returns the surviving body-line indexes. */
  private fun footnoteLines(layout: Layout, notes: MutableList<String>): List<Int> {
    // Starts with every line; the two branches differ in whether the table is boxed by at least
    // two wide horizontal rules.
    var lines = layout.lines.indices.toList()

    if (layout.horizontals.size >= 2) {
      // Enclosed table: anything under the last rule is not part of the grid.
      val boxBottom = layout.horizontals.last()
      val below = lines.filter { layout.tops[it] < boxBottom - RULE_MARGIN }
      // Lines are dropped only if some survive. If every line sits below the box, nothing is
      // removed.
      if (below.isNotEmpty() && below.size < lines.size) {
        lines = lines.filter { it !in below }
        notes.add("footnote dropped")
      }
      return lines
    }

    // Open layout: a trailing line of at most two fragments that spans the table in
    // a smaller size than its body is a footnote.
    val bodySize = median(layout.lines.flatten().map { it.size })
    var dropped = 0
    // At least two lines always remain, and only trailing lines are tested, one at a time from the
    // bottom.
    while (lines.size > 2) {
      val last = layout.lines[lines.last()]
      val left = last.minOf { it.left }
      val right = last.maxOf { it.right }
      // The line must start within 1 pt of the table's left edge and run more than 60% of its
      // width.
      val spans = left <= layout.extentLeft + 1f && (right - left) > layout.extentWidth * WIDE_RULE
      // Smaller means the line's median size sits more than half a point below the body median.
      val small = median(last.map { it.size }) < bodySize - 0.5f
      if (spans && small && last.size <= 2) {
        lines = lines.dropLast(1)
        dropped++
      } else break
    }
    if (dropped > 0) notes.add("footnote dropped")
    return lines
  }

  // ===== rows =====

  /** True when most gaps between kept lines are ruled: rows then come one per band. */
  private fun bandMode(layout: Layout, lines: List<Int>): Boolean {
    // Counts the adjacent kept-line pairs that have a qualifying rule between them.
    val pairs = (1 until lines.size).count { layout.ruleBetween(lines[it - 1], lines[it]) }
    // For example, 10 kept lines have 9 gaps, and at least 6 of them must be ruled (0.6 × 9 =
    // 5.4).
    return lines.size >= 2 && layout.horizontals.size >= 2 && pairs >= BAND_MODE_PAIRS * (lines.size - 1)
  }

  private fun rowsFromBands(
    layout: Layout,
    lines: List<Int>,
    cells: List<List<Cell>>,
    columns: Int,
    notes: MutableList<String>,
  ): Rows {
    val rows = mutableListOf<MutableList<String>>()
    // The infinities close the bands above the top rule and below the bottom one. A line whose
    // centre lies exactly on a rule falls in no band.
    val bands = listOf(Float.POSITIVE_INFINITY) + layout.horizontals + listOf(Float.NEGATIVE_INFINITY)
    for (b in 0 until bands.size - 1) {
      val upper = bands[b]
      val lower = bands[b + 1]
      // members are positions in lines, which is how cells is indexed.
      val members = lines.indices.filter { layout.centerY(lines[it]) < upper && layout.centerY(lines[it]) > lower }
      if (members.isEmpty()) continue
      val row = MutableList(columns) { "" }
      // Every line in the band feeds the same row, column by column, through joinCell.
      for (k in members) for (c in 0 until columns) row[c] = joinCell(row[c], cells[k][c])
      rows.add(row)
    }
    notes.add("rows from rules")
    // The first band is the header only when there are at least two bands.
    return Rows(rows, if (rows.size >= 2) 1 else 0)
  }

  private fun rowsFromLines(layout: Layout, lines: List<Int>, cells: List<List<Cell>>, columns: Int): Rows {
    val rows = mutableListOf<MutableList<String>>()
    val culled = mutableListOf<Boolean>() // whether each row is a header row
    // Counts the kept lines whose bottom is above the highest interior rule; the result is used
    // only if it is at least one and fewer than all lines. With no interior rule every line
    // counts, so it falls back to 0.
    val aboveFirstRule =
      (
        lines.count { layout.bottoms[it] > (layout.interiorRules.maxOrNull() ?: Float.NEGATIVE_INFINITY) - RULE_MARGIN }
        ).takeIf { it >= 1 && it < lines.size } ?: 0

    for ((k, line) in lines.withIndex()) {
      val row = cells[k]
      val texts = row.map { it.text }.toMutableList()
      // These leading lines are never merged and are recorded as header rows in culled.
      val belowRule = k < aboveFirstRule

      val previous = rows.lastOrNull()
      val ruleBetween = k > 0 && layout.ruleBetween(lines[k - 1], line)
      // A line that fills only a few columns, none of them numeric, continues the
      // row above when neither is a header and no rule separates them.
      val filled = texts.indices.filter { texts[it].isNotEmpty() }
      // For 6 columns at most 2 cells may be filled (6 / 3); for 2 columns the floor of 1 allows
      // one.
      val continues =
        previous != null &&
          !belowRule &&
          !culled.last() &&
          !ruleBetween &&
          filled.size.let { it in 1..(columns / 3).coerceAtLeast(1) } &&
          filled.none { NUMERIC.matches(texts[it]) } &&
          filled.all { !NUMERIC.matches(previous[it]) }

      if (continues) {
        // Merged lines add no row, so culled keeps one entry per row in rows.
        for (c in filled) previous!![c] = joinCell(previous[c], row[c])
        continue
      }
      rows.add(texts)
      culled.add(belowRule)
    }

    // This equals aboveFirstRule, since those leading lines always become rows of their own.
    val ruledRows = culled.count { it }
    // Rule-derived header rows take precedence over the bold heuristic.
    val headerRows = if (ruledRows > 0) ruledRows else boldHeaderRows(lines, layout.lines, rows.size)
    return Rows(rows, headerRows)
  }

  /** Fragments of one cell: a space between pieces, or a trailing hyphen dropped and the pieces joined. */
  private fun joinCell(existing: String, cell: Cell): String = when {
    cell.text.isEmpty() -> existing
    // An empty side leaves the other unchanged, so blank lines in a band add nothing.
    existing.isEmpty() -> cell.text
    // A lone "-" is kept, since it is likely a dash cell rather than a broken word.
    existing.endsWith("-") && existing.length > 1 -> existing.dropLast(1) + cell.text
    else -> "$existing ${cell.text}"
  }

  /**
   * A header row is a whole leading block set in bold, with body rows following it;
   * without one, the first row is the header.  Never the whole table.
   */
  private fun boldHeaderRows(lines: List<Int>, fragments: List<List<Fragment>>, rowCount: Int): Int {
    // A table of fewer than two rows gets no header.
    if (rowCount < 2) return 0
    var found = 0
    // lines are walked from the top; the first empty or mostly non-bold line ends the block.
    for (k in lines) {
      val line = fragments[k]
      if (line.isEmpty()) break
      // Integer form of "bold share below 60%". For example, 3 bold of 5 fragments passes (15 vs
      // 15), while 2 of 4 fails (10 < 12).
      if (line.count { it.bold } * 5 < line.size * 3) break // less than 60% bold ends the block
      found++
    }
    // This counts lines, not merged rows. A block covering every row falls back to a single header
    // row.
    return if (found in 1 until rowCount) found else if (rowCount >= 2) 1 else 0
  }

  // ===== confidence =====

  private fun confidenceOf(
    rows: List<List<String>>,
    headerRows: Int,
    columns: Int,
    cells: List<List<Cell>>,
    rotated: Boolean,
    notes: MutableList<String>,
  ): TableGrid.Confidence {
    // total is taken over merged rows, while overflow and modalWidth count lines in cells.
    val total = rows.size * columns
    val filled = rows.sumOf { r -> r.count { it.isNotEmpty() } }
    // For example, 4 rows × 3 columns with 7 filled cells gives 0.58, which downgrades to MEDIUM.
    val fillRatio = if (total == 0) 0f else filled.toFloat() / total
    val body = rows.drop(headerRows)
    // A body row with at most one filled cell is sparse; more than 30% of them downgrades to
    // MEDIUM.
    val sparseRows = body.count { r -> r.count { it.isNotEmpty() } <= 1 }
    // overflow counts cells that took more than one fragment from a single line, header lines
    // included.
    val overflow = cells.sumOf { r -> r.count { it.pieces > 1 } }
    val modalWidth =
      cells
        .drop(headerRows)
        .map { r -> r.count { it.text.isNotEmpty() } }
        .groupingBy { it }
        .eachCount()
        .let { it.keyWithLargestValue() }

    var confidence = TableGrid.Confidence.HIGH
    fun downgrade(to: TableGrid.Confidence, note: String) {
      // Only moves towards a higher ordinal, so a later MEDIUM cannot undo an earlier LOW. The
      // note is added either way.
      if (to.ordinal > confidence.ordinal) confidence = to
      notes.add(note)
    }

    if (columns < 2) downgrade(TableGrid.Confidence.LOW, "one column")
    if (body.isEmpty()) downgrade(TableGrid.Confidence.LOW, "no body rows")
    if (fillRatio < 0.5f) downgrade(TableGrid.Confidence.LOW, "cells mostly empty")
    else if (fillRatio < 0.75f) downgrade(TableGrid.Confidence.MEDIUM, "many empty cells")
    if (body.isNotEmpty() && sparseRows > body.size * 0.3f) {
      downgrade(TableGrid.Confidence.MEDIUM, "sparse rows")
    }
    if (total > 0 && overflow > total * 0.2f) {
      downgrade(TableGrid.Confidence.MEDIUM, "words collide in cells")
    }
    // The most common count of filled cells per body line differs from the grid width. Ties are
    // settled by keyWithLargestValue.
    if (modalWidth != null && modalWidth != columns && body.size >= 3) {
      downgrade(TableGrid.Confidence.MEDIUM, "column count uncertain")
    }
    // build has already added a "rotated" note; the copy made here is removed by notes.distinct in
    // build.
    if (rotated) downgrade(TableGrid.Confidence.LOW, "rotated")
    return confidence
  }

  // ===== helpers =====

  private fun isSpace(code: Int): Boolean =
    code == 0x20 || code == 0xA0 || code == 0x3000 || code == 0x2009 || code == 0x200A || code == 0x2002 ||
      code == 0x2003

  /**
   * Ligature code points expand into their letters; any other code below 0x10000 becomes one char,
   * and higher ones become a surrogate pair.
   */
  private fun glyphText(code: Int): String = when (code) {
    0xFB00 -> "ff"
    0xFB01 -> "fi"
    0xFB02 -> "fl"
    0xFB03 -> "ffi"
    0xFB04 -> "ffl"
    0xFB05 -> "\u017ft"
    0xFB06 -> "st"
    else -> if (code in 0..0xFFFF) code.toChar().toString() else String(Character.toChars(code))
  }

  /**
   * Runs of any whitespace, newlines included, become a single space.
   */
  private fun tidy(s: String): String = s.replace(Regex("\\s+"), " ").trim()

  /**
   * An empty list gives 0 instead of throwing.
   */
  private fun median(values: List<Float>): Float {
    if (values.isEmpty()) return 0f
    val sorted = values.sorted()
    // For even counts this takes the upper of the two middle values, not their average.
    return sorted[sorted.size / 2]
  }

  /**
   * Only lineGroups builds Lines, and it never leaves chars empty, so meanY never divides by zero.
   */
  private class Line(val chars: MutableList<PdfChar>, var sumY: Float) {
    val meanY: Float get() = sumY / chars.size
  }

  /** One run of glyphs on a line, spaced closely enough to read as one piece of text. */
  class Fragment(
    val text: String,
    val left: Float,
    val right: Float,
    val top: Float,
    val bottom: Float,
    val size: Float,
    val bold: Boolean,
    val endsWithSoftHyphen: Boolean,
  )

  /** One grid cell and how many fragments the line had to give it. */
  class Cell(val text: String, val pieces: Int)

  private data class Rows(val rows: MutableList<MutableList<String>>, val headerRows: Int)

  private class Layout(val lines: List<List<Fragment>>, rules: List<Rule>) {
    /**
     * With y growing upward, a line's top is its highest fragment top and its bottom is its lowest
     * fragment bottom.
     */
    val tops: List<Float> = lines.map { it.maxOf { f -> f.top } }
    val bottoms: List<Float> = lines.map { it.minOf { f -> f.bottom } }

    val extentLeft: Float = lines.minOf { line -> line.minOf { it.left } }
    val extentRight: Float = lines.maxOf { line -> line.maxOf { it.right } }
    /**
     * Width and height are floored at 1 pt, so the rule thresholds below never scale a zero
     * extent.
     */
    val extentWidth: Float = (extentRight - extentLeft).coerceAtLeast(1f)
    val extentHeight: Float = (tops.max() - bottoms.min()).coerceAtLeast(1f)

    /** Column divider x positions: vertical rules at least half as tall as the text, close ones merged. */
    val verticals: List<Float> =
      rules
        .filter { !it.isHorizontal && it.length >= extentHeight * TALL_RULE }
        .map { it.at }
        .sorted()
        .let { raw ->
          val merged = mutableListOf<Float>()
          // Rules within 1 pt of the previously kept one are treated as the same divider.
          for (x in raw) if (merged.isEmpty() || x - merged.last() > RULE_MARGIN * 2) merged.add(x)
          // A rule on the outer edge is the border of the box, not a column.
          merged.filter { it > extentLeft + RULE_MARGIN * 4 && it < extentRight - RULE_MARGIN * 4 }
        }

    /** Row separators, top to bottom. */
    val horizontals: List<Float> =
      rules
        .filter { it.isHorizontal && it.length >= extentWidth * WIDE_RULE }
        .map { it.at }
        .sortedDescending()

    /**
     * A rule is interior when some line sits above it and some line sits below it, each by more
     * than the margin; rowsFromLines uses the highest one.
     */
    val interiorRules: List<Float> =
      horizontals.filter { y -> tops.any { it > y + RULE_MARGIN } && bottoms.any { it < y - RULE_MARGIN } }

    /**
     * upper must be the higher line: the rule has to lie under its bottom and over lower's top,
     * each by half a point.
     */
    fun ruleBetween(upper: Int, lower: Int): Boolean =
      horizontals.any { y -> y < bottoms[upper] - RULE_MARGIN && y > tops[lower] + RULE_MARGIN }

    /**
     * The midpoint of the line's top and bottom decides which band the line falls in.
     */
    fun centerY(line: Int): Float = (tops[line] + bottoms[line]) / 2f
  }
}
