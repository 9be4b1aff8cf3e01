package com.bradania.desktop.crosspaper

/** Markers shared by the handwriting page index and its searches. */
object DivaIndex {
    /**
     * Ends a query term that must match the row-key half of a page's search text. It is the same
     * private-use separator that joins the two halves in the index, so it never occurs in
     * recognised text.
     */
    const val ROW_KEY_MARKER: Char = '\ue000'
}
