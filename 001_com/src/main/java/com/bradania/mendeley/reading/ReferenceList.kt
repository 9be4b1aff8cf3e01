package com.bradania.mendeley.reading

/**
 * A reference list found in a page's text layer.
 */
data class ReferenceList(
    /** For each line, whether it sits inside the list. */
    val inside: List<Boolean>,

    /** The heading lines that bound the list. */
    val boundaryHeadings: List<Int>,

    /** Lines promoted into the list. */
    val promoted: List<Int>,
)
