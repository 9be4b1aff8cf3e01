package com.bradania.desktop.library

import android.content.Context
import com.bradania.zotero.sync.PdfDownloads
import com.bradania.zotero.zotero.ZoteroClient
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption

/**
 * Adopt the uploaded PDF via [PdfDownloads.adoptUploaded], moving the [staged] bytes
 * into the target file it hands back (replacing any existing file there).
 */
internal suspend fun adoptStaged(
    client: ZoteroClient,
    context: Context,
    created: ZoteroClient.CreatedItem,
    staged: File,
) {
    // The move runs inside the adoptUploaded callback, so the staged file is gone once it returns;
    // REPLACE_EXISTING lets it overwrite an earlier copy at dest.
    PdfDownloads.adoptUploaded(client, context, created) { dest ->
        Files.move(staged.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING)
    }
}
