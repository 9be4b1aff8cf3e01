package com.bradania.desktop.cite

/** Identifies a marker by the page it is on and its range on that page. */
data class PageMarkerKey(val pageIndex: Int, val range: IntRange)
