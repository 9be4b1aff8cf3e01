/*
 * Adapts ZoteroClient to ThemeZoteroNoteWriter by forwarding each call. The version and HTML pair
 * from myLibraryNote is wrapped in a ThemeZoteroNoteState, and null is passed through.
 */
package com.bradania.zotero.zotero

class ZoteroThemeNoteWriter(
    private val client: ZoteroClient,
) : ThemeZoteroNoteWriter {
    override suspend fun themeNote(key: String): ThemeZoteroNoteState? =
        client.myLibraryNote(key)?.let { (version, html) -> ThemeZoteroNoteState(version, html) }

    override suspend fun createThemeNote(html: String): Pair<String, Int>? = client.createStandaloneNote(html)

    override suspend fun updateThemeNote(key: String, html: String, version: Int): Int? =
        client.replaceMyLibraryNote(key, html, version)
}
