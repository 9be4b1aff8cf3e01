/*
 * Holds the API key, user id and username for one Zotero account.
 */
package com.bradania.zotero.zotero

data class ZoteroCredentials(
    val apiKey: String,
    val userId: String,
    val username: String,
)
