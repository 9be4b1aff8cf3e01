package com.bradania.zotero.reading

import com.bradania.zotero.core.CorePdfDocument
import com.bradania.zotero.pdf.OpenPdfDocument
import com.bradania.zotero.pdf.PageScan

/** Scans the first page. */
internal suspend fun scanFirstPage(
  doc: OpenPdfDocument,
  core: CorePdfDocument,
  anchors: Map<Int, List<SectionAnchor>>,
  stamps: AstExtractor.StampPageReader,
): PageScan = AstExtractor.scan(doc, core, anchors, stamps, pageIndex = 0)
