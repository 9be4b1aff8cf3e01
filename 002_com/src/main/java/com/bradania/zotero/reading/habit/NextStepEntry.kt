package com.bradania.zotero.reading.habit

/**
 * The next-step row shown for a reading paper: its key, title, pass number, the step text,
 * an optional ISO deadline date, the link the row opens and the paper's update time.
 */
data class NextStepEntry(
    val paperKey: String,
    val title: String,
    val pass: Int,
    val step: String,
    val deadline: String?,
    val link: String,
    val updatedAt: Long
)
