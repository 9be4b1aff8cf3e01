package com.bradania.zotero.reading

import com.bradania.zotero.core.CorePdfDocument
import com.bradania.zotero.pdf.OpenPdfDocument
import com.bradania.zotero.pdf.PageScan

/** Scans the page after [page]. */
internal suspend fun scanNextPage(
  page: Int,
  doc: OpenPdfDocument,
  core: CorePdfDocument,
  anchors: Map<Int, List<SectionAnchor>>,
  stamps: AstExtractor.StampPageReader,
): PageScan = AstExtractor.scan(doc, core, anchors, stamps, pageIndex = page + 1)
