package com.bradania.zotero.sync

import android.content.Context
import com.bradania.zotero.filesync.LinkedFiles
import com.bradania.zotero.zotero.ZoteroClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Whether the cached file no longer matches what [known] records, as judged
 * by [LinkedFiles.changed].
 */
internal suspend fun isStaleFile(
    context: Context,
    client: ZoteroClient,
    known: SyncCatalog.Entry,
): Boolean = withContext(Dispatchers.IO) {
    // The disk check runs on the IO dispatcher, so callers may invoke this from the main thread.
    LinkedFiles.changed(context, client.userId, known)
}
