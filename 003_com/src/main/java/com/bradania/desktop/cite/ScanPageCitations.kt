package com.bradania.desktop.cite

import com.bradania.mendeley.pdf.OpenPdfDocument

/**
 * Finds the in-text citations on one page, resolving them through [resolver].
 */
suspend fun scanPageCitations(
  doc: OpenPdfDocument,
  pageIndex: Int,
  resolver: CitationResolver,
): List<PageCitation> = PaperCitations.find(doc, pageIndex, resolver)
