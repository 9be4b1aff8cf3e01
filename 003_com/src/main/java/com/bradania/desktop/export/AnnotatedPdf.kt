package com.bradania.desktop.export

import com.bradania.mendeley.annotations.StoredHighlight
import com.bradania.mendeley.ink.StoredStroke
import com.bradania.mendeley.pdf.PdfShape
import com.bradania.mendeley.pdf.PdfiumWriter

import java.io.File

import kotlin.math.max
import kotlin.math.min

/**
 * Embeds annotations into exported PDFs: highlights, underlines, sticky notes and freehand strokes are
 * turned into vector shapes and written into a copy of the source file (file->file) via PDFium.
 */
object AnnotatedPdf {
    /**
     * Writes [source] to [target] with the shapes built from [highlights] and [strokesByPage] drawn on
     * their pages:
     * - highlights -> translucent filled rects
     * - underlines -> thin rects along the bottom edge
     * - sticky notes -> rounded squares at the top-left corner
     * - strokes -> polylines
     */
    suspend fun write(
        source: File,
        target: File,
        highlights: List<StoredHighlight>,
        strokesByPage: Map<Int, List<StoredStroke>>,
    ): PdfiumWriter.Result = PdfiumWriter.writeWithShapes(source, target, shapes(highlights, strokesByPage))

    /** Page index -> shapes for that page, in page order; pages without shapes are left out. */
    fun shapes(
        highlights: List<StoredHighlight>,
        strokesByPage: Map<Int, List<StoredStroke>>
    ): Map<Int, List<PdfShape>> {
        // A sorted map keeps the result in ascending page order.
        val out = sortedMapOf<Int, MutableList<PdfShape>>()
        fun shapesPage(index: Int) = out.getOrPut(index) { mutableListOf() }
        // Duplicates of the same id on the same page are drawn once. Highlight colour keeps its
        // RGB but gets alpha 0x73, so 0xFFFF0000 becomes 0x73FF0000.
        highlights.distinctBy { it.id to it.pageIndex }.filter { it.kind == "highlight" }.forEach { h ->
            h.pageRects.forEach { r ->
            shapesPage(h.pageIndex).add(
                PdfShape.rect(
                    x0 = r.left,
                    y0 = r.bottom,
                    x1 = r.right,
                    y1 = r.top,
                    fill = (h.colorArgb and 0x00FFFFFF) or 0x73000000,
                )
            )
            }
        }
        // Underlines sit centred on the lower edge, whichever of top or bottom is smaller. They
        // are forced fully opaque, so with width 1.2 a rect with bottom 100 gives y 99.4 to 100.6.
        highlights.distinctBy { it.id to it.pageIndex }.filter { it.kind == "underline" }.forEach { h ->
            h.pageRects.forEach { r ->
                val y = min(r.top, r.bottom)
                shapesPage(h.pageIndex).add(PdfShape.rect(r.left, y - UNDERLINE_WIDTH / 2f, r.right, y + UNDERLINE_WIDTH / 2f, h.colorArgb or 0xFF000000.toInt()))
            }
        }
        // Only the first rect places a sticky note, and a note with no rects is skipped.
        highlights.distinctBy { it.id to it.pageIndex }.filter { it.kind == "sticky_note" }.forEach { h ->
            val r = h.pageRects.firstOrNull() ?: return@forEach
            // Taking min and max makes the corner correct whichever way the rect's edges are
            // ordered.
            val left = min(r.left, r.right)
            val top = max(r.top, r.bottom)
            // The square hangs down and right from the top-left corner.
            shapesPage(h.pageIndex).add(PdfShape.roundedRect(left, top - STICKY_SIDE, left + STICKY_SIDE, top, radius = 2f, fill = STICKY_COLOR))
        }
        // Stroke widths below 0.25 are raised to 0.25. Strokes for which polyline returns null are
        // dropped.
        strokesByPage.forEach { (pageIndex, strokes) ->
            strokes.forEach { stroke ->
                val shape = PdfShape.polyline(stroke.points.map { it.x to it.y }, stroke.colorArgb, maxOf(0.25f, stroke.width)) ?: return@forEach
                shapesPage(pageIndex).add(shape)
            }
        }
        return out.filterValues { it.isNotEmpty() }
    }

    const val HIGHLIGHT_ALPHA = 0x73
    const val UNDERLINE_WIDTH = 1.2f
    const val STICKY_SIDE = 14f
    const val STICKY_COLOR = 0xFFE8A33D.toInt()
}
