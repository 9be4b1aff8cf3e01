package com.bradania.mendeley.reading

/** A character range within one block's text. */
data class ReadAloudSpan(
    val blockId: String,
    val start: Int,
    val end: Int,
)
