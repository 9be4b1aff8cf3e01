package com.bradania.zotero.zotero

/**
 * The operations needed to find, update and create a theme note.
 */
interface ThemeZoteroNoteWriter {
    /** The current version + html of a standalone theme note, or null if it can't be read. */
    suspend fun themeNote(key: String): ThemeZoteroNoteState?

    /** Create a standalone theme note; returns its key + its version. */
    suspend fun createThemeNote(html: String): Pair<String, Int?>

    /** Replace a standalone theme note body at the given version; returns the new version. */
    suspend fun updateThemeNote(
        key: String,
        html: String,
        version: Int,
    ): Int?
}
