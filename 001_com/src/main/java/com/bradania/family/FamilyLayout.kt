package com.bradania.family

/** Where the LaTeX family's files lie, relative to its `latex/` folder. */
object FamilyLayout {
    /** One edition's catalogue. */
    fun catalogue(edition: String): String = "catalogue-$edition.json"

    /** One item sent to the LaTeX inbox. */
    fun inboxItem(id: String): String = "inbox/$id.json"
}
