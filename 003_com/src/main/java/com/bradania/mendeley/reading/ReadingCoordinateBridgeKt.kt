/*
 * Converts each source line into a reading quad: its rect becomes a PDF box, and its zero-based
 * page index becomes a one-based page number.
 */
package com.bradania.mendeley.reading

fun SourceBlock.readingQuads(): List<ReadingQuad> =
    lines.map { line -> ReadingQuad(page = line.pageIndex + 1, box = line.pdfBox) }

val SourceBlock.SourceLine.pdfBox: ReadingPdfBox
    get() = ReadingPdfBox.of(
        x0 = rect.left.toDouble(),
        y0 = rect.top.toDouble(),
        x1 = rect.right.toDouble(),
        y1 = rect.bottom.toDouble(),
    )
