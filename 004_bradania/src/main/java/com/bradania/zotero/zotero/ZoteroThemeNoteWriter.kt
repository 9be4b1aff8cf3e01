/*
 * Forwards note reads, creates and updates to ZoteroClient, changing only the shape of the read
 * result.
 */
package com.bradania.zotero.zotero

/**
 * Binds [ThemeZoteroNoteWriter] to the Zotero Web API note calls of [ZoteroClient].
 */
class ZoteroThemeNoteWriter(
    private val client: ZoteroClient,
) : ThemeZoteroNoteWriter {

    override suspend fun themeNote(key: String): ThemeZoteroNoteState? {
        // A null from the client stays null; otherwise its version and html are destructured into
        // the state.
        return client.myLibraryNote(key)?.let { (version, html) ->
            ThemeZoteroNoteState(version, html)
        }
    }

    override suspend fun createThemeNote(html: String): Pair<String, Int> {
        return client.createStandaloneNote(html)
    }

    override suspend fun updateThemeNote(key: String, html: String, version: Int): Int {
        return client.replaceMyLibraryNote(key, html, version)
    }
}
