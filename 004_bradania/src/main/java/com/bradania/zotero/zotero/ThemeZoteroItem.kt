package com.bradania.zotero.zotero

/** An item's tags and collections as read for a theme write, with the [version] the write goes against. */
data class ThemeZoteroItem(
    val version: Int,
    val tags: List<ThemeZoteroOrganize.TagWrite>,
    val collections: List<String>,
)
