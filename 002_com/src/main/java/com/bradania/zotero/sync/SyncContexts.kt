package com.bradania.zotero.sync

import com.bradania.zotero.zotero.ZoteroClient
import com.bradania.zotero.zotero.ZoteroSyncContext

/**
 * The sync context of a catalogued file: a standalone PDF has no parent item, and an empty
 * filehash stays empty.
 */
fun syncContext(entry: SyncCatalog.Entry, client: ZoteroClient): ZoteroSyncContext =
    ZoteroSyncContext(
        client = client,
        itemKey = if (entry.isStandalonePdf) null else entry.documentId,
        attachmentKey = entry.fileId,
        filehash = entry.filehash,
        groupId = entry.groupId,
    )
