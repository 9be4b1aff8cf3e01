package com.bradania.desktop.library

import com.bradania.mendeley.mendeley.MendeleyClient
import com.bradania.mendeley.sync.SyncCatalog

/**
 * DELETES the local PDFs of [doc] (every cached file of its sync catalog
 * entries). Returns the number REMOVED — zero when nothing was local. Best
 * effort: a file that can't be deleted is simply not counted.
 */
internal suspend fun DesktopLibrary.removeLocalPdfGone(doc: MendeleyClient.RemoteDocument): Int =
    SyncCatalog(context, profileId).entries()
        .filter { it.documentId == doc.id }
        .count { client.cachedFilePath(it.fileId).delete() }
