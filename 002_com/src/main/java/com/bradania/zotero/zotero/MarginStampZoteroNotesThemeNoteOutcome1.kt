package com.bradania.zotero.zotero

/** Reads the theme note under [key] through the theme's writer. */
internal fun themeNoteFetch(
    theme: MarginStampZoteroNotes.ThemeNote,
    key: String,
): suspend () -> ThemeZoteroNoteState? = { theme.writer.themeNote(key) }
