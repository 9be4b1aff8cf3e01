package com.bradania.desktop.workspace

import com.bradania.zotero.library.PdfAttachmentChoice
import com.bradania.zotero.zotero.ZoteroClient

/**
 * Resolves which PDF attachment of [doc] to open. [groupId] falls back to
 * the document's own when the caller has none.
 */
internal suspend fun chosenDocument(
    client: ZoteroClient,
    workspace: Workspace,
    doc: ZoteroClient.RemoteDocument,
    groupId: String?,
): ZoteroClient.RemoteDocument = PdfAttachmentChoice.resolve(client, workspace.context, doc, groupId ?: doc.groupId)
