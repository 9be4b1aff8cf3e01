package com.bradania.zotero.pdf

import android.graphics.RectF

/**
 * Per painted-glyph bounds plus a flag telling whether the glyph is hidden, index-aligned.
 *
 * Built from the engine's packed stride-5 layout `[left, bottom, right, top, hidden]`, where a
 * non-zero hidden column marks the glyph as hidden.
 */
class PaintOps(val rects: List<RectF>, val hidden: BooleanArray) {
  companion object {
    const val STRIDE = 5
    const val COL_LEFT = 0
    const val COL_BOTTOM = 1
    const val COL_RIGHT = 2
    const val COL_TOP = 3
    const val COL_HIDDEN = 4

    /** Unpacks a stride-5 run; a trailing partial record is ignored. */
    fun of(raw: FloatArray): PaintOps {
      // Integer division drops a trailing partial record, so 12 floats give two glyphs and the
      // last two floats are ignored.
      val n = raw.size / STRIDE
      val rects = ArrayList<RectF>(n)
      val hidden = BooleanArray(n)
      for (i in 0 until n) {
        val o = i * STRIDE
        // RectF takes left, top, right, bottom, so the packed bottom and top columns are swapped
        // into place here.
        rects.add(RectF(raw[o + COL_LEFT], raw[o + COL_TOP], raw[o + COL_RIGHT], raw[o + COL_BOTTOM]))
        // Any non-zero value, not just 1, marks the glyph as hidden.
        hidden[i] = raw[o + COL_HIDDEN] != 0f
      }
      return PaintOps(rects, hidden)
    }
  }
}
