package com.bradania.zotero.sync

import android.content.Context
import com.bradania.zotero.zotero.ZoteroClient
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Adopts a just-uploaded file into [created]'s cache slot: [write] fills a
 * dot-prefixed temp sibling, which is then atomically renamed over the slot,
 * and the entry is recorded in the [SyncCatalog]. Returns true when adoption
 * succeeded.
 */
internal suspend fun PdfDownloads.adoptUploaded(
    client: ZoteroClient,
    context: Context,
    created: ZoteroClient.CreatedItem,
    write: (File) -> Unit,
): Boolean = withContext(Dispatchers.IO) {
    // Order: write the bytes to the dot temp, atomic-rename it over the
    // destination slot (ATOMIC_MOVE never half-replaces it), and record in
    // the catalog last.
    val target = client.cachedFilePath(created.fileId)
    // The temp is a sibling in the same directory, which the atomic rename needs; the dot prefix
    // keeps it apart from real cache entries.
    val temp = File(target.absoluteFile.parentFile, ".${target.name}.adopt")
    // Any failure from mkdirs through the catalog write ends as false rather than an exception.
    runCatching {
        target.absoluteFile.parentFile?.mkdirs()
        write(temp)
        // The catalog entry is recorded only after this succeeds, so a failed move leaves no entry
        // pointing at a partial file.
        Files.move(
            temp.toPath(), target.toPath(),
            StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE,
        )
        SyncCatalog(context, client.userId).record(
            SyncCatalog.Entry(
                created.fileId,
                created.id,
                created.filehash.orEmpty(),
                created.title,
                created.groupId,
                created.source,
                created.fileMtime,
            ),
        )
    }.also {
        // Runs on success too, when the temp is already gone after the move, so the delete simply
        // finds nothing.
        temp.delete() // best-effort; a survivor is just a dot-file in the cache
    }.isSuccess
}
