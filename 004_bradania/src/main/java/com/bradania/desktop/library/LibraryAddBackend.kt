/*
 * Declares the remote operations an add needs: create a document from PDF bytes, rewrite its
 * title, authors and year by item key, and delete it.
 */
package com.bradania.desktop.library

import com.bradania.zotero.observability.Analytics
import com.bradania.zotero.zotero.ZoteroClient

interface LibraryAddBackend {
    suspend fun create(name: String, pdf: ByteArray, mtimeMs: Long?,
                       via: Analytics.AddVia, steps: ZoteroPdfAdd.AddSteps): ZoteroClient.RemoteDocument
    suspend fun update(itemKey: String, title: String, authorNames: List<String>, year: Int?)
    suspend fun delete(itemKey: String, attachmentKey: String?, fromWebDav: Boolean)
}
