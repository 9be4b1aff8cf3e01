package com.bradania.desktop.cite

/**
 * One author name, as BibTeX needs it.
 *
 * BibTeX separates authors with the word *and*, so a name crosses into BibTeX as a family and a
 * given name, or as a literal in braces, and never as a single string that might contain either.
 */
data class BibAuthor(
    /** A surname, or a name that is written whole ("Knott Group"). */
    val family: String,
    /** Null when [family] is the whole name; such a name is written in braces. */
    val given: String? = null,
)
