package com.bradania.zotero.ink

/** One PDF ink surface: its group count plus the strokes of each page. */
class PdfSurface(val groupCount: Int, val pages: Map<Int, List<StoredStroke>>)
