package com.bradania.desktop.cite

/**
 * One resolved occurrence of a bracket expression in a block's text.
 *
 * @property range character range of the whole expression within the source text.
 * @property text the expression as written.
 * @property keys one or more cite keys.
 */
data class CitationMarker(
    val range: IntRange,
    val text: String,
    internal val keys: List<CiteKey>,
)
