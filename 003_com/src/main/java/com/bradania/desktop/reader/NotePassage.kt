package com.bradania.desktop.reader

/** A quote and a comment captured together, with their pages and source. Either text may be
 *  empty. */
data class NotePassage(
    val quote: String?,
    val pages: List<Int>,
    val comment: String? = null,
    val source: NoteSource? = null,
) {
    /**
     * Pages and source are ignored: a passage with no non-blank quote or comment counts as empty.
     */
    val isEmpty: Boolean get() = quote.isNullOrBlank() && comment.isNullOrBlank()
}
