package com.bradania.desktop.reader

/** A page shown for a document, with the document's page count and when it landed. */
internal data class TwinPageShown(val document: String?, val page: Int, val pageCount: Int, val landed: Long)
