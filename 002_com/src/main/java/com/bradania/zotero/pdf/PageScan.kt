package com.bradania.zotero.pdf

import android.graphics.RectF

/**
 * Everything extracted from one page.
 *
 * [lines] are the page's reading lines.
 *
 * [rawText] is the whole-page extracted text.
 *
 * [paintedRects] are the bounds of every painted glyph, with their hidden flags; null when they
 * are not available.
 */
class PageScan(
  val lines: List<ReadingLine>,
  val rawText: String,
  val paintedRects: PaintOps?,
  val pageBox: RectF? = null,
  val throughCoreGlyphs: Boolean = false,
  val characterGlyphs: IntArray? = null,
) {
  companion object {
    /**
     * Shared empty result with no lines, empty text and no glyph bounds; the remaining fields keep
     * their defaults.
     */
    val EMPTY = PageScan(emptyList(), "", null)
  }
}
