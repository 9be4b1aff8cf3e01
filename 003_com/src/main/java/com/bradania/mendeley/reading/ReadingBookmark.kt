/*
 * Holds one bookmark; ReadingBookmarkStore saves each field under a JSON key of the same name.
 */
package com.bradania.mendeley.reading

data class ReadingBookmark(
    val blockId: String,
    val excerpt: String,
    val sourcePage: Int
)
