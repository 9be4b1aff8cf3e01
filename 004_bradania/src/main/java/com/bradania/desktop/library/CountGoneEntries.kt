package com.bradania.desktop.library

import com.bradania.zotero.sync.SyncCatalog
import com.bradania.zotero.zotero.ZoteroClient

/** Deletes the cached files of [doc]'s catalog entries and returns how
 *  many of them were actually removed. */
internal suspend fun DesktopLibrary.countGone(doc: ZoteroClient.RemoteDocument): Int {
    val fileIds = SyncCatalog(context, profileId).entries()
        .filter { it.documentId == doc.id }
        .map { it.fileId }
    // Entries whose file was already gone, or whose delete fails, are not counted.
    return fileIds.count { client.cachedFilePath(it).delete() }
}
