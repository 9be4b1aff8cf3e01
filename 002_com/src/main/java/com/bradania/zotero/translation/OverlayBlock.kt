package com.bradania.zotero.translation

import com.bradania.mendeley.translation.OverlayLine

/** One block of the overlay, with its kind, text length, caption link and lines. */
class OverlayBlock(
  val id: String,
  val kind: String,
  val textLength: Int,
  val captionBlockId: String?,
  val lines: List<OverlayLine>,
) {
  companion object {
    /**
     * Compared as plain strings against kind, so these values must match the kind text exactly.
     */
    const val PARAGRAPH = "paragraph"
    const val HEADING = "heading"
    const val CAPTION = "caption"
    const val FIGURE = "figure"
    const val TABLE = "table"
    const val EQUATION = "equation"
    const val REFERENCE = "reference"
  }
}
