package com.bradania.mendeley.reading

import androidx.compose.ui.text.TextLayoutResult

/**
 * Horizontal character boundaries for each wrapped line of a [TextLayoutResult].
 *
 * `charX[i]` is the x offset at the start of local character `i`; the last
 * element is the line end, so a line of length `n` has `n + 1` boundaries.
 */
class ReadingTextLayout(val lines: List<Line>, val em: Float) {
    /**
     * start and length are in characters of the whole text; top and height are in layout pixels.
     */
    class Line(
        val start: Int,
        val length: Int,
        val top: Float,
        val height: Float,
        val charX: FloatArray,
    )

    companion object {
        fun from(result: TextLayoutResult, em: Float): ReadingTextLayout {
            val textLength = result.layoutInput.text.length
            val lines = (0 until result.lineCount).map { index ->
                val start = result.getLineStart(index)
                // Clamped so the end never falls before start or past the text, keeping length
                // non-negative.
                val end = result.getLineEnd(index, visibleEnd = false)
                    .coerceIn(start, textLength)
                val length = end - start
                // One extra boundary for the line end; an empty line still gets a single element.
                val charX = FloatArray(length + 1) { character ->
                    // Caret position at the start of each character, clamped to the text.
                    result.getHorizontalPosition(
                        (start + character).coerceIn(0, textLength),
                        usePrimaryDirection = true,
                    )
                }
                val top = result.getLineTop(index)
                Line(
                    start = start,
                    length = length,
                    top = top,
                    height = result.getLineBottom(index) - top,
                    charX = charX,
                )
            }
            return ReadingTextLayout(lines, em)
        }
    }
}
