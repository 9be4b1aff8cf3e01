package com.bradania.zotero.library

import android.content.Context

import com.bradania.zotero.zotero.ZoteroClient

import kotlinx.coroutines.CoroutineScope

/**
 * Asks [PdfAttachmentChoice.notedOther] about one parent document from within
 * a coroutine scope.
 */
internal class NotedOtherRequest(
    private val context: Context,
    private val client: ZoteroClient,
    private val doc: ZoteroClient.RemoteDocument,
    private val groupId: String,
) {
    /** The result of [PdfAttachmentChoice.notedOther] for [doc]. */
    suspend operator fun invoke(scope: CoroutineScope): String? =
        PdfAttachmentChoice.notedOther(context, client, doc, groupId)
}
