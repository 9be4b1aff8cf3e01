package com.bradania.mendeley.pdf

import android.graphics.RectF

// This file holds part of the OpenPdfDocument class: two nested value types that carry
// text lines and search results read from a PDF. The rest of the class lives in other files.
// Members used here but declared elsewhere:
//   class MathRun
class OpenPdfDocument {

    /**
     * One text line on a page. startCharIndex defaults to -1 and fontName to empty, so a line
     * built without a known offset or font keeps those values; joinsNext defaults to false.
     */
    data class ReadingLine(
        val rect: RectF,
        val text: String,
        val fontSize: Double,
        val joinsNext: Boolean = false,
        val startCharIndex: Int = -1,
        val fontName: String = "",
        val isBold: Boolean = false,
        val mathFontRatio: Float = 0f,
        val significantSizes: Set<Float> = emptySet(),
        val mathRuns: List<MathRun> = emptyList()
    )

    /**
     * A match of length chars starting at charIndex on page pageIndex; rects is a list, so one hit
     * may cover several boxes.
     */
    data class SearchHit(
        val pageIndex: Int,
        val charIndex: Int,
        val length: Int,
        val snippet: String,
        val rects: List<RectF>
    )
}
