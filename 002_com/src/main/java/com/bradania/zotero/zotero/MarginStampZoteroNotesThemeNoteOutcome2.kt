package com.bradania.zotero.zotero

/** Writes [html] over the theme note under [key] at the given version. */
internal fun themeNoteUpdate(
    theme: MarginStampZoteroNotes.ThemeNote,
    key: String,
): suspend (String, Int) -> Int? = { html, version -> theme.writer.updateThemeNote(key, html, version) }
