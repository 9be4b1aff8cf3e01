package com.bradania.mendeley.ai

/** A mark as a card holds it. */
data class PaperCardOwnMark(
    val id: String,
    val kind: String,
    val page: Int,
    val words: String?,
    val note: String?,
    val colorArgb: Int?,
    val createdAt: String?,
    val isFromMendeley: Boolean = false,
) {
    /** 0-based, for the reader. */
    val pageIndex: Int get() = (page - 1).coerceAtLeast(0)
}
