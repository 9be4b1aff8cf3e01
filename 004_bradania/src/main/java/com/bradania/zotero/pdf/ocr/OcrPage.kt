/*
 * Holds one recognized page: its index and its text lines, in list order.
 */
package com.bradania.zotero.pdf.ocr

data class OcrPage(
    val pageIndex: Int,
    val lines: List<OcrLine>,
)
