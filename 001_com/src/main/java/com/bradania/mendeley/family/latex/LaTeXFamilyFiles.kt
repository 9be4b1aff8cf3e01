package com.bradania.mendeley.family.latex

/**
 * The family LaTeX files: the catalogue, links, cited families and
 * inbox entries.
 */
interface LaTeXFamilyFiles {

    /** The catalogue text, or null when there isn't one. */
    fun readCatalogue(): String?

    fun writeCatalogue(text: String)

    /**
     * Returns whether a catalogue was removed.
     */
    fun removeCatalogue(): Boolean

    /**
     * Null when there are no links, as with [readCatalogue].
     */
    fun readLinks(): String?

    fun readCited(): String?

    fun writeInbox(id: String, text: String)

    /** Remove a previously written inbox entry. */
    fun removeInbox(id: String)
}
