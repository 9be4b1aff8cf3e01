package com.bradania.zotero.ink

/**
 * Where a stroke is stored: its bucket and space, with an optional identity
 * as JSON.
 */
data class ReadingInkPart(
    val bucket: Long,
    val space: String?,
    val anchorWidth: Double?,
    val identityJson: String?,
)
