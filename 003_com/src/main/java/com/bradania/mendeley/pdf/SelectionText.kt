package com.bradania.mendeley.pdf

import com.bradania.mendeley.text.CjkText

/**
 * Text for a reader selection. Drops the U+FFFE markers from the selected text and, when the
 * per-character boxes line up with it, hands each kept char's box to [CjkText] while collapsing
 * spaces, preserving the underlying char order.
 */
internal object SelectionText {

  /**
   * The selected text with markers removed and spaces collapsed. When [pageBoxes] is given,
   * [start] is non-negative and [raw] is [count] chars long, each kept char's box is looked up
   * at its index in [raw] offset by [start]; otherwise spaces are collapsed without boxes.
   */
  fun quoted(raw: String, start: Int, count: Int, pageBoxes: FloatArray?): String {
    // Skipping replace when no marker is present keeps the original string, so the later length
    // check can tell whether any marker was dropped.
    val clean = if (raw.indexOf(MARKER) < 0) raw else raw.replace(MARKER.toString(), "")
    // Boxes are only trusted when raw is exactly count chars from a valid start; any mismatch
    // falls back to plain collapsing.
    if (pageBoxes == null || start < 0 || raw.length != count) return CjkText.collapseSpaces(clean)

    if (clean.length == raw.length) {
      // No markers in this stretch: 1:1 join.
      return CjkText.collapseSpaces(clean) { i -> box(pageBoxes, start + i) }
    }
    // Markers present: map each kept char back to its index in [raw].
    val kept = IntArray(clean.length)
    // After the loop n equals clean.length, since clean is raw minus exactly the marker chars.
    var n = 0
    for (i in raw.indices) if (raw[i] != MARKER) kept[n++] = i
    return CjkText.collapseSpaces(clean) { i -> box(pageBoxes, start + kept[i]) }
  }

  /** `boxes[index*4 .. +3]` as `[x0,y0,x1,y1]`, or null if degenerate/empty/out-of-range. */
  private fun box(boxes: FloatArray, index: Int): FloatArray? {
    // Each char takes four floats, so index 3 reads boxes[12..15].
    val o = index * 4
    // Out-of-range or negative indices give null instead of throwing.
    if (o < 0 || o + 4 > boxes.size) return null
    val x0 = boxes[o]; val y0 = boxes[o + 1]; val x1 = boxes[o + 2]; val y1 = boxes[o + 3]
    // Zero-width or zero-height boxes, or inverted ones, count as missing.
    return if (x1 <= x0 || y1 <= y0) null else floatArrayOf(x0, y0, x1, y1)
  }

  private const val MARKER = '\uFFFE'
}
