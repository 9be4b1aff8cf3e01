/*
 * Holds one Zotero account as an immutable value with an id, display name and two Long fields.
 */
package com.bradania.zotero.zotero

/**
 * Data class equality compares all four fields, so identical ids with different times are unequal.
 */
data class ZoteroAccount(val id: String, val displayName: String, val addedAt: Long, val lastUsedAt: Long)
