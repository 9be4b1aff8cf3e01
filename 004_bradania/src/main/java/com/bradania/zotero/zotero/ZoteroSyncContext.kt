/*
 * Groups a client with the item, attachment and group keys and a file hash.
 */
package com.bradania.zotero.zotero

data class ZoteroSyncContext(
    val client: ZoteroClient,
    val itemKey: String?,
    val attachmentKey: String,
    val filehash: String,
    val groupId: String? = null
) {
    /**
     * Uses itemKey when present, otherwise falls back to attachmentKey.
     */
    val documentId: String
        get() = itemKey ?: attachmentKey
}
