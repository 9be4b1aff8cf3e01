package com.bradania.zotero.pdf.ocr

/** A recognized line with its bounding [box], [confidence] and its [elements]. */
data class RawLine(
  val text: String,
  val box: PxRect,
  val confidence: Float,
  val elements: List<RawElement>,
)
