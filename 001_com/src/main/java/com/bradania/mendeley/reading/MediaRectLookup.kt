package com.bradania.mendeley.reading

import com.bradania.mendeley.pdf.OpenPdfDocument
import com.bradania.mendeley.translation.PdfRect

/**
 * The media box of a page of this document as a [PdfRect]
 * (left, bottom, right, top), or `null` when the page has none.
 */
internal class MediaRectLookup(private val doc: OpenPdfDocument) {
    /**
     * Field order follows PdfRect's left, bottom, right, top; swapping them would flip the
     * rectangle.
     */
    suspend operator fun invoke(page: Int): PdfRect? =
        doc.mediaBox(page)?.let { PdfRect(it.left, it.bottom, it.right, it.top) }
}
