package com.bradania.desktop.cite

/** A reference span on one page, tagged with its page index. */
data class ReferenceSpan(val pageIndex: Int, val start: Int, val end: Int)
