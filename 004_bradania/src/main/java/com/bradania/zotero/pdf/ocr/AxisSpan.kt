package com.bradania.zotero.pdf.ocr

/** A character's extent [lo]..[hi] along a line's major page axis, covering [length] characters. */
data class AxisSpan(val lo: Double, val hi: Double, val length: Int)
