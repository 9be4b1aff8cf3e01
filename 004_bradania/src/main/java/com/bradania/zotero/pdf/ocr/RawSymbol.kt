package com.bradania.zotero.pdf.ocr

/** A recognized glyph with its bounding [box]. */
data class RawSymbol(
  val text: String,
  val box: PxRect,
)
