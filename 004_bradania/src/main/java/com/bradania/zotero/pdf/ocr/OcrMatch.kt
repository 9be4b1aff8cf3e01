/*
 * Value record holding a page index, line index, start and end, a rectangle, and two strings;
 * equality compares all seven fields.
 */
package com.bradania.zotero.pdf.ocr

data class OcrMatch(
    val pageIndex: Int,
    val lineIndex: Int,
    val start: Int,
    val end: Int,
    val rect: OcrRect,
    val preview: String,
    val matchedText: String,
)
