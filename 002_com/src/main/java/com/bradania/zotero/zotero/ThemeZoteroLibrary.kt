/*
 * Declares the suspend calls the theme organize path makes on a Zotero library: read one item,
 * write its tags and collections guarded by the item's version, fetch one collection, list them
 * all, and create a top-level one. Each call takes the group id that selects the library.
 */
package com.bradania.zotero.zotero

/**
 * What the theme organize path needs of a Zotero library: read and patch one item's tags and
 * collections, and find or create the themes collection. A null groupId is the user's own
 * library. See [ZoteroThemeLibrary].
 */
interface ThemeZoteroLibrary {
    suspend fun themeItem(key: String, groupId: String?): ThemeZoteroItem

    /** Writes [tags] and [collections] (null leaves that field alone) at the item's [version]. */
    suspend fun writeThemeItem(
        key: String,
        groupId: String?,
        tags: List<ThemeZoteroOrganize.TagWrite>?,
        collections: List<String>?,
        version: Int,
    )

    suspend fun themeCollection(key: String, groupId: String?): ZoteroClient.RemoteFolder

    suspend fun themeCollections(groupId: String?): List<ZoteroClient.RemoteFolder>

    /** Creates a top-level collection named [name]; returns its key. */
    suspend fun createThemeCollection(name: String, groupId: String?): String
}
