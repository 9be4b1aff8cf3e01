package com.bradania.desktop.reader

import com.bradania.mendeley.pdf.OpenPdfDocument

/** Character boxes of page [pageIndex] in [doc], used for line rects. */
internal suspend fun lineRectCharBoxes(doc: OpenPdfDocument, pageIndex: Int): FloatArray = doc.charBoxes(pageIndex)
