package com.bradania.zotero.pdf.ocr

/** A recognized word with its bounding [box] and its [symbols]. */
data class RawElement(
  val text: String,
  val box: PxRect,
  val symbols: List<RawSymbol>,
)
