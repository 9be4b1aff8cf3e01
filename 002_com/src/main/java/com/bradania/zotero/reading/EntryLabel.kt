package com.bradania.zotero.reading

/**
 * The kind and number of an entry's label.
 */
data class EntryLabel(
    val kind: Int,
    val number: Int,
)
