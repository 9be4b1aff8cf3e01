package com.bradania.desktop.reading

/** One inline markup the user drew: a [kind] over the character span from [start] to [end], in
 * one [colorArgb]. */
internal data class InlineMarkup(
    val id: String,
    val kind: String,
    val colorArgb: Int,
    val start: Int,
    val end: Int,
)
