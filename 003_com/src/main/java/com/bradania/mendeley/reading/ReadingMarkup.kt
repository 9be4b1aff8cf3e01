package com.bradania.mendeley.reading

import android.graphics.RectF
import com.bradania.mendeley.annotations.AnnotationPosition
import com.bradania.mendeley.pdf.OpenPdfDocument

/**
 * Resolves a Reading-Mode text selection - a span inside one
 * [SourceBlock] - into `(positions, pageRects)`. Each
 * (pageIndex, charRange) pair from [SourceBlock.pdfRanges] is resolved
 * independently via [OpenPdfDocument.selectionRects]; the rects are
 * collected per page. Returns `null` when no rect was found.
 */
internal suspend fun resolveSelection(
    document: OpenPdfDocument,
    block: SourceBlock,
    start: Int,
    end: Int,
): Pair<List<AnnotationPosition>, Map<Int, List<RectF>>>? {
    val positions = mutableListOf<AnnotationPosition>()
    // Pages keep their first-seen order, so iteration follows the order in which pdfRanges yields
    // them.
    val pageRects = linkedMapOf<Int, MutableList<RectF>>()
    for ((pageIndex, charRange) in block.pdfRanges(start, end)) {
        for (rect in document.selectionRects(pageIndex, charRange)) {
            // Positions and rects are filled together, so a page appears in the map only when at
            // least one position was added.
            positions.add(AnnotationPosition.fromPageRect(rect, pageIndex))
            pageRects.getOrPut(pageIndex) { mutableListOf() }.add(rect)
        }
    }
    // An empty map never comes back with a non-null result, so callers can treat null as "nothing
    // to mark".
    return if (positions.isEmpty()) null else positions to pageRects
}
