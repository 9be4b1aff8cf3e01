/*
 * Turns the word boxes of one recognized line into a single RawLine: words that are blank or have
 * no area are dropped, the rest are joined into the line text, and their boxes are merged into one
 * enclosing rectangle. The result is null when no word survives, and confidence is fixed at zero.
 */
package com.bradania.desktop.ocr

import com.bradania.zotero.pdf.ocr.OcrTextLayer
import com.bradania.zotero.pdf.ocr.PxRect
import com.bradania.zotero.pdf.ocr.RawElement
import com.bradania.zotero.pdf.ocr.RawLine

/** Build a `RawLine` from WinRT word boxes. */
object WindowsOcrLines {
    fun rawLine(words: List<OcrWordBox>): RawLine? {
        val kept = words.filter { it.text.isNotBlank() && it.width > 0f && it.height > 0f }
        if (kept.isEmpty()) return null
        val text = buildString {
            kept.forEach { word ->
                val piece = word.text.trim()
                // Words are separated by a space unless both neighbouring characters are CJK.
                if (isNotEmpty() && (
                        !OcrTextLayer.isCJK(codePointBefore(length)) ||
                            !OcrTextLayer.isCJK(piece.codePointAt(0))
                        )
                ) {
                    append(' ')
                }
                append(piece)
            }
        }
        // The line box spans all kept words; for example, words at x 10 (width 20) and x 40 (width
        // 15) give x 10 and right 55.
        val x = kept.minOf { it.x }
        val y = kept.minOf { it.y }
        val right = kept.maxOf { it.x + it.width }
        val bottom = kept.maxOf { it.y + it.height }
        return RawLine(
            text = text,
            box = PxRect(x.toDouble(), y.toDouble(), right.toDouble(), bottom.toDouble()),
            confidence = 0f,
            elements = kept.map { RawElement(it.text.trim(), it.rect, emptyList()) },
        )
    }
}
