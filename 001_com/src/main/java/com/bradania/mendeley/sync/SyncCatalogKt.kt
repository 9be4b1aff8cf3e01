@file:JvmName("SyncCatalogKt")

package com.bradania.mendeley.sync

/**
 * True when the catalog entry for [fileId] is never sent to Mendeley.
 *
 * An entry missing from the catalog returns false.
 */
fun SyncCatalog.isLocalOnly(fileId: String): Boolean {
    // A missing entry counts as sent to Mendeley, so unknown files are not treated as local-only.
    val entry = entry(fileId) ?: return false
    return !entry.sendsToMendeley
}

/** True when [documentId] was saved as a web-page snapshot. */
fun SyncCatalog.isWebPageDocument(documentId: String): Boolean =
    entries().any { it.documentId == documentId && it.webSnapshot }
