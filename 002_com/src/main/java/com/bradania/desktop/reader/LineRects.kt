package com.bradania.desktop.reader

import com.bradania.zotero.pdf.OpenPdfDocument

/** One PDF page's character boxes. */
internal suspend fun lineRects(doc: OpenPdfDocument, pageIndex: Int) = doc.charBoxes(pageIndex)
