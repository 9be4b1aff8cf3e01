package com.bradania.mendeley.ai

/**
 * One claim plus the numbers of the passages that support it.
 */
data class PaperCardSentence(
    val text: String,
    val passages: List<Int>,
)
