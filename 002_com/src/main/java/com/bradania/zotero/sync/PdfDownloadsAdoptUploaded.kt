package com.bradania.zotero.sync

import android.content.Context

import com.bradania.zotero.util.AtomicFiles
import com.bradania.zotero.zotero.ZoteroClient

import java.io.File

import kotlinx.coroutines.CoroutineScope

/**
 * Writes the uploaded file into the cache through a temp file, commits it in place
 * and records it in the sync catalog. Returns whether all of that worked.
 */
internal suspend fun CoroutineScope.adoptUploaded(
    client: ZoteroClient,
    created: ZoteroClient.CreatedItem,
    write: (File) -> Unit,
    context: Context,
): Boolean {
    // Any throw in these steps, including a failed commit or catalog write, turns into false
    // rather than reaching the caller.
    return runCatching {
        val target = client.cachedFilePath(created.fileId)
        target.absoluteFile.parentFile?.mkdirs()
        val temp = AtomicFiles.tempFor(target)
        try {
            write(temp)
        } catch (thrown: Throwable) {
            // Drops the half-written temp file so a failed write leaves nothing beside the target.
            temp.delete()
            throw thrown
        }
        // The catalog is written only after the file is in place, so no entry points at a file
        // that is not there.
        check(AtomicFiles.commit(temp, target, false)) { "the uploaded file was not put in place" }
        SyncCatalog(context, client.userId).record(
            SyncCatalog.Entry(
                fileId = created.fileId,
                documentId = created.id,
                filehash = created.filehash.orEmpty(),
                title = created.title,
                groupId = created.groupId,
                source = created.source,
                mtime = created.fileMtime,
            ),
        )
    }.isSuccess
}
