package com.bradania.zotero.reading.citation

/**
 * Where a caption block sits: its [text], its [page] and the [top] edge of its first quad (`top_left.y`).
 * Any part can be null; a null top just leaves the position unknown.
 */
data class CaptionTarget(val text: String?, val page: Int?, val top: Float?)
