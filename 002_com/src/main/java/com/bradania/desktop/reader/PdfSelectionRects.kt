package com.bradania.desktop.reader

import com.bradania.mendeley.annotations.AnnotationPosition
import com.bradania.zotero.annotations.AnchorReanchoring
import com.bradania.zotero.pdf.OpenPdfDocument

/**
 * [AnchorReanchoring.SelectionRects] backed by the open pdf: each selection rect of a
 * character range becomes an annotation position on that page.
 */
internal class PdfSelectionRects(private val pdf: OpenPdfDocument) : AnchorReanchoring.SelectionRects {
    /**
     * Every rect is tagged with the same pageIndex it was measured on, keeping positions
     * page-local and in selection order.
     */
    override suspend fun rects(pageIndex: Int, chars: IntRange): List<AnnotationPosition> =
        pdf.selectionRects(pageIndex, chars).map { AnnotationPosition.fromPageRect(it, pageIndex) }
}
