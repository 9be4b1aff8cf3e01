package com.bradania.desktop.export

/**
 * Build a Zotero-client deep link for an item: `groups/<ID>` for a group
 * library, `library` for the user's own.
 */
fun zoteroSelectUri(itemKey: String, groupId: String?): String =
    if (!groupId.isNullOrEmpty()) "zotero://select/groups/$groupId/items/$itemKey"
    else "zotero://select/library/items/$itemKey"
