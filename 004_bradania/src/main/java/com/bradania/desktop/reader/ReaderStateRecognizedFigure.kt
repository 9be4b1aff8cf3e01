package com.bradania.desktop.reader

import com.bradania.zotero.pdf.OpenPdfDocument
import com.bradania.zotero.pdf.ocr.OcrFigureCaptions

/**
 * The display geometry of page `index`, ready for [OcrFigureCaptions].
 */
internal suspend fun recognizedFigure(
    doc: OpenPdfDocument,
    index: Int,
): OcrFigureCaptions.PageGeometry? = doc.displayFrame(index)?.let { OcrFigureCaptions.PageGeometry.of(it) }
