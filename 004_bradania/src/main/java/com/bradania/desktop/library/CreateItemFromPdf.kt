package com.bradania.desktop.library

import com.bradania.zotero.zotero.ZoteroClient
import java.io.File

/** Create the parent + attachment item from the staged bytes via
 *  [com.bradania.zotero.zotero.ZoteroClient.createDocumentFromPdf].
 *
 *  `storagePathFor` is passed as `null` explicitly; the item and attachment keys are
 *  reported to [steps] as they are created, and [mtimeMs] is handed on as the
 *  file's modification time. */
internal suspend fun createItemFromPdf(
    client: ZoteroClient,
    steps: ZoteroPdfAdd.AddSteps,
    mtimeMs: Long?,
    filename: String,
    staged: File,
    metadata: ZoteroClient.PdfAddMetadata,
    onStage: (String) -> Unit,
): ZoteroClient.CreatedItem =
    client.createDocumentFromPdf(
        filename = filename,
        bytes = staged,
        metadata = metadata,
        storagePathFor = null,
        onCreated = ItemCreatedCallback(steps),
        onStage = onStage,
        onAttachmentCreated = AttachmentCreatedCallback(steps),
        fileNamePlusMtime = mtimeMs,
    )
