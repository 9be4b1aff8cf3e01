package com.bradania.zotero.pdf.ocr

/** A pixel box paired with a length. */
data class PxSpan(val box: PxRect, val length: Int)
