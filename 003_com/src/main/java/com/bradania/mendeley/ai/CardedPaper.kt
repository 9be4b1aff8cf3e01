package com.bradania.mendeley.ai

/**
 * A [PaperCard] together with what the app knows about its paper: the identifiers,
 * the title and authors it is shown with, and the [file] pointer to the paper on disk.
 * [authors] stays a list; shortening to "et al." is left to the display.
 */
data class CardedPaper(
    val fileId: String,
    val documentId: String? = null,
    val groupId: String? = null,
    val title: String,
    val authors: List<String> = emptyList(),
    val year: Int? = null,
    val isSample: Boolean = false,
    val card: PaperCard,
    val file: String,
)
