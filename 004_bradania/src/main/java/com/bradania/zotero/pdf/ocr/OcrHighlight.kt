package com.bradania.zotero.pdf.ocr

/** What pen strokes cover in an OCR text layer: one page-space rect per line, and the joined text. */
data class OcrHighlight(val rects: List<OcrRect>, val text: String)
