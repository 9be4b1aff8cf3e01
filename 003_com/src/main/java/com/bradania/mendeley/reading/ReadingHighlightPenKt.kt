@file:JvmName("ReadingHighlightPenKt")

package com.bradania.mendeley.reading

/** [ReadingHighlightPen.Line]s for a source block, one per source line, with 1-based pages. */
fun SourceBlock.penLines(): List<ReadingHighlightPen.Line> =
    lines.map { ReadingHighlightPen.Line(it.pageIndex + 1, it.pdfBox, it.blockTextOffset, it.length) }
