package com.bradania.desktop.cite

import android.graphics.RectF

/** Pure citation data for one detected marker on one rendered page. */
class PageCitation(
    val pageIndex: Int,
    val marker: CitationMarker,
    val rects: List<RectF>,
    val entries: List<ReferenceListEntry>,
)
