package com.bradania.mendeley.ink

/**
 * Strokes stored under one bucket, tagged with the optional `space` and `anchorWidth` of the
 * layout they were drawn over.
 */
data class ReadingBucket(
    val bucket: Long,
    val space: String?,
    val anchorWidth: Double?,
    val strokes: List<StoredStroke>,
)
