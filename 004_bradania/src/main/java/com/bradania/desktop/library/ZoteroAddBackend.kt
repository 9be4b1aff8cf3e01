/*
 * Backs library adds, edits and deletions with a Zotero account, routing each call through one
 * client built for the given account id. New PDFs go through ZoteroPdfAdd.add with state "active";
 * a delete removes the item first, then cleans up any attachment through PdfDownloads and, if
 * requested, WebDAV.
 */
package com.bradania.desktop.library

import android.content.Context
import com.bradania.zotero.filesync.WebDavAccounts
import com.bradania.zotero.observability.Analytics
import com.bradania.zotero.sync.PdfDownloads
import com.bradania.zotero.zotero.ZoteroClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ZoteroAddBackend(
    private val context: Context,
    accountId: String,
) : LibraryAddBackend {
    /**
     * Shared by all three operations; its userId also selects the WebDAV entry removed on delete.
     */
    private val client = ZoteroClient(context, accountId)

    override suspend fun create(
        name: String,
        pdf: ByteArray,
        mtimeMs: Long?,
        via: Analytics.AddVia,
        steps: ZoteroPdfAdd.AddSteps,
    ) = ZoteroPdfAdd.add(
        client = client,
        context = context,
        name = name,
        pdf = pdf,
        via = via,
        state = "active",
        steps = steps,
        mtimeMs = mtimeMs,
    )

    override suspend fun update(
        itemKey: String,
        title: String,
        authorNames: List<String>,
        year: Int?,
    ): Unit = client.updateDocumentMetadata(itemKey, title, authorNames, year, null)

    override suspend fun delete(itemKey: String, attachmentKey: String?, fromWebDav: Boolean) {
        client.deleteItemPermanently(itemKey, null)
        // Without an attachment key, only the item is deleted and both cleanup steps are skipped.
        val attachment = attachmentKey ?: return
        withContext(Dispatchers.IO) {
            PdfDownloads.discardUploaded(client, context, attachment)
        }
        // WebDAV cleanup happens only when the caller sets fromWebDav.
        if (fromWebDav) {
            WebDavAccounts.removeUploaded(context, client.userId, attachment)
        }
    }
}
