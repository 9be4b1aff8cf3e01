package com.bradania.zotero.ink

/** One bucket of strokes with its space and anchor width. */
data class ReadingBucket(
    val bucket: Long,
    val space: String?,
    val anchorWidth: Double?,
    val strokes: List<StoredStroke>,
)
