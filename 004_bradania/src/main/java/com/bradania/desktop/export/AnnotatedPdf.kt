package com.bradania.desktop.export

import com.bradania.zotero.annotations.StoredHighlight
import com.bradania.zotero.ink.StoredStroke
import com.bradania.mendeley.pdf.PdfShape
import com.bradania.zotero.pdf.PdfiumWriter
import java.io.File

/**
 * Turns stored highlights, underlines, image boxes, sticky notes and ink
 * strokes into per-page shapes, and writes them onto a copy of the PDF.
 *
 * The mapping from data to shapes is [shapes]; the draw itself is
 * [PdfiumWriter.writeWithShapes].
 */
object AnnotatedPdf {

    /**
     * 0x73 is 115, and 115/255 is about 0.45. Only the RGB of a highlight colour is kept, and this
     * value replaces its alpha.
     */
    const val HIGHLIGHT_ALPHA = 0x73 // ~0.45
    const val UNDERLINE_WIDTH = 1.2f
    const val STICKY_SIDE = 14f
    const val IMAGE_OUTLINE_WIDTH = 1.5f

    /** Fill colour of the square drawn for a sticky note (#e8a33d, opaque). */
    const val STICKY_COLOR = -1531075

    /**
     * Groups the shapes to draw by page index, in page order. Pages that end up
     * with no shapes are left out.
     */
    fun shapes(
        highlights: List<StoredHighlight>,
        strokesByPage: Map<Int, List<StoredStroke>>,
    ): Map<Int, List<PdfShape>> {
        // getOrPut creates a page's list on first use.
        val byPage = sortedMapOf<Int, MutableList<PdfShape>>()
        fun onPage(page: Int) = byPage.getOrPut(page) { mutableListOf() }

        // The same annotation on the same page is drawn only once.
        val rows = highlights.distinctBy { it.id to it.pageIndex }

        // Filled rect per line, with the colour made translucent.
        rows.filter { it.kind == "highlight" }.forEach { h ->
            h.pageRects.forEach { r ->
                onPage(h.pageIndex) += PdfShape.rect(
                    r.left, r.bottom, r.right, r.top,
                    (h.colorArgb and 0x00FFFFFF) or (HIGHLIGHT_ALPHA shl 24),
                )
            }
        }

        rows.filter { it.kind == "underline" }.forEach { u ->
            u.pageRects.forEach { r ->
                val baseline = minOf(r.top, r.bottom)
                // This is a band UNDERLINE_WIDTH tall centred on the lower edge of the rect. For a
                // rect with bottom 100 and top 112, the band runs from 99.4 to 100.6. The colour
                // is forced to full opacity.
                onPage(u.pageIndex) += PdfShape.rect(
                    r.left, baseline - UNDERLINE_WIDTH / 2,
                    r.right, baseline + UNDERLINE_WIDTH / 2,
                    u.colorArgb or (0xFF shl 24),
                )
            }
        }

        // Outline only, drawn as a closed polyline around the area.
        rows.filter { it.kind == "image" }.forEach { h ->
            h.pageRects.forEach { r ->
                val shape = PdfShape.polyline(
                    listOf(
                        r.left to r.top, r.right to r.top, r.right to r.bottom, r.left to r.bottom,
                        r.left to r.top,
                    ),
                    h.colorArgb or (0xFF shl 24),
                    IMAGE_OUTLINE_WIDTH,
                )
                // polyline may return null, in which case nothing is added for this rect.
                if (shape != null) onPage(h.pageIndex) += shape
            }
        }

        // A small rounded square anchored at the note's first rect.
        rows.filter { it.kind == "sticky_note" }.forEach { h ->
            val anchor = h.pageRects.firstOrNull() ?: return@forEach
            // Taking min and max makes the anchor corner the top-left even if the rect's edges
            // arrive swapped. The square extends STICKY_SIDE right and down from that corner.
            val left = minOf(anchor.left, anchor.right)
            val top = maxOf(anchor.top, anchor.bottom)
            onPage(h.pageIndex) += PdfShape.roundedRect(
                left, top - STICKY_SIDE, left + STICKY_SIDE, top, radius = 2f, fill = STICKY_COLOR,
            )
        }

        // Ink strokes become polylines with their own colour and width.
        strokesByPage.forEach { (page, strokes) ->
            strokes.forEach { s ->
                val points = s.points.map { it.x to it.y }
                // Widths below 0.25 are raised to 0.25, so a stored width of 0 or less still draws
                // a visible line. Strokes whose polyline comes back null are skipped.
                val shape = PdfShape.polyline(points, s.colorArgb, s.width.coerceAtLeast(0.25f))
                if (shape != null) onPage(page) += shape
            }
        }

        // byPage is a SortedMap, so the filtered result keeps ascending page order. Ink pages are
        // added through onPage, so they are only created when a shape is actually drawn.
        return byPage.filterValues { it.isNotEmpty() }
    }

    /** Convenience over [shapes] + [PdfiumWriter.writeWithShapes]. */
    suspend fun write(
        source: File,
        target: File,
        highlights: List<StoredHighlight>,
        strokesByPage: Map<Int, List<StoredStroke>>,
    ): PdfiumWriter.Result =
        PdfiumWriter.writeWithShapes(source, target, shapes(highlights, strokesByPage))
}
