package com.bradania.desktop.workspace

import com.bradania.zotero.library.PdfAttachmentChoice
import com.bradania.zotero.zotero.ZoteroClient

/**
 * Resolves which PDF attachment of [doc] to open, falling back to the document's own
 * group when no [groupId] is given.
 */
internal suspend fun Workspace.resolveChosen(
    client: ZoteroClient,
    doc: ZoteroClient.RemoteDocument,
    groupId: String?,
): ZoteroClient.RemoteDocument =
    PdfAttachmentChoice.resolve(context, client, doc, groupId ?: doc.groupId)
