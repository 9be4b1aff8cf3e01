package com.bradania.zotero.zotero

/** The version the theme note is at and its HTML. */
data class ThemeZoteroNoteState(
    val version: Int,
    val html: String,
)
