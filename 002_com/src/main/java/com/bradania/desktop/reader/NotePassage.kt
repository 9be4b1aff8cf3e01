package com.bradania.desktop.reader

import com.bradania.desktop.reader.NoteSource

/**
 * The passage a note is about: the quoted text, its pages, an optional
 * comment and the source it came from.
 */
data class NotePassage(
    val quote: String?,
    val pages: List<Int>,
    val comment: String? = null,
    val source: NoteSource? = null,
) {
    /**
     * Pages and source are ignored; whitespace-only quote and comment count as empty.
     */
    val isEmpty: Boolean get() = quote.isNullOrBlank() && comment.isNullOrBlank()
}
