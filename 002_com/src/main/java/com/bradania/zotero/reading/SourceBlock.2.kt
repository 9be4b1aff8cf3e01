package com.bradania.zotero.reading

import android.graphics.RectF

import com.bradania.zotero.annotations.AnnotationPosition
import com.bradania.zotero.pdf.OpenPdfDocument

import org.json.JSONArray

/** Converts a [ReadingPdfBox] to a [RectF] whose top is the box's max Y and whose bottom is its min Y. */
fun ReadingPdfBox.toPageRect(): RectF = RectF(minX.toFloat(), maxY.toFloat(), maxX.toFloat(), minY.toFloat())

/**
 * Builds the annotation positions and per-page overlay rectangles for the text range [start]..[end]
 * within one source block. Returns null when the range selects nothing.
 */
internal suspend fun resolveSelection(
    document: OpenPdfDocument,
    block: SourceBlock,
    start: Int,
    end: Int,
): Pair<List<AnnotationPosition>, Map<Int, List<RectF>>>? {
    val positions = mutableListOf<AnnotationPosition>()
    val rectsByPage = mutableMapOf<Int, MutableList<RectF>>()
    // Each block range is mapped to page-local character ranges, so one selection spanning a page
    // break yields boxes on both pages.
    for ((pageIndex, charRange) in block.pdfRanges(start, end)) {
        for (box in document.selectionRects(pageIndex, charRange)) {
            positions.add(AnnotationPosition.fromPageRect(box, pageIndex))
            // Rectangles are grouped by page so overlays can be drawn per page; a page absent from
            // the map had no boxes.
            rectsByPage.getOrPut(pageIndex) { mutableListOf() }.add(box)
        }
    }
    // An empty range or one whose characters have no boxes gives null rather than an empty
    // annotation.
    if (positions.isEmpty()) return null
    return positions to rectsByPage
}

/**
 * A null array reads as empty, and non-numeric entries become zero through optInt.
 */
private fun JSONArray?.ints(): List<Int> =
    if (this == null) emptyList() else List(length()) { optInt(it) }
