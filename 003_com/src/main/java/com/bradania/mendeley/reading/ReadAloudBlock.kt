package com.bradania.mendeley.reading

/**
 * A read-aloud block: one logical, speech-ready unit. Plain data.
 * [text] may be null when the block carries no spoken text.
 */
data class ReadAloudBlock(
    val id: String,
    /** The block's type. */
    val type: String,
    val text: String?,
    /** True when this block continues into the next one. */
    val continuesIntoNext: Boolean = false,
)
