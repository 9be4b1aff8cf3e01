package com.bradania.zotero.reading

/**
 * Which blocks of the paper are the references.
 */
data class ReferenceList(

    /** Per-block membership in the reference list. */
    val inside: List<Boolean>,

    /** The headings that bound the list. */
    val boundaryHeadings: List<Int>,

    /** Headings promoted into the list. */
    val promoted: List<Int>,
)
