package com.bradania.zotero.library

import com.bradania.zotero.filesync.FileSource
import com.bradania.mendeley.util.nowIso
import com.bradania.zotero.zotero.ZoteroClient

/**
 * Builds the catalog row for a just-created item. Fields that [this] [ZoteroClient.CreatedItem]
 * carries use their real values; the rest fall back to neutral defaults. The date-added and
 * modified timestamps are both set to the current time.
 */
fun ZoteroClient.CreatedItem.asRemoteDocument(fileName: String): ZoteroClient.RemoteDocument {
    // One timestamp feeds both date fields so they are always equal on a new row.
    val now = nowIso()
    return ZoteroClient.RemoteDocument(
        id,
        title,
        year,
        authors,
        authorNames,
        null,
        created = now,
        lastModified = now,
        tags = emptyList(),
        doi = doi,
        arxiv = arxiv,
        fileId = fileId,
        filehash = filehash,
        fileName = fileName,
        groupId = groupId,
        itemType = "document",
        version = 0,
        linkMode = "imported_file",
        fileMtime = fileMtime,
        inZfs = source == FileSource.ZFS,
    )
}
