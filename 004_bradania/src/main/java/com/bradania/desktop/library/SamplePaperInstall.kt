package com.bradania.desktop.library

import android.content.Context
import com.bradania.desktop.i18n.Strings
import com.bradania.desktop.workspace.LocalPapers
import com.bradania.desktop.workspace.OpenPaper
import com.bradania.zotero.util.AtomicFiles
import com.bradania.zotero.zotero.AccountStore
import java.io.File

/**
 * Returns null when the bundled bytes are unavailable or the file can't be moved into place.
 */
suspend fun installSamplePaper(context: Context): OpenPaper? {
    val bytes = SamplePaper.bytes() ?: return null
    val stableHash = SamplePaper.hash(bytes)
    // Plain local file under the active account's "local" files dir.
    val dir = File(
        AccountStore.filesDir(context, AccountStore.activeIdOrAnonymous),
        "local",
    ).apply { mkdirs() }
    // The name comes from the content hash, so reinstalling the same sample reuses the file
    // instead of duplicating it.
    val file = File(dir, "$stableHash.pdf")
    if (!file.isFile) {
        // Writing to a temp file and then replacing means a crash mid-write never leaves a partial
        // PDF under the final name.
        val tmp = File(dir, "$stableHash.pdf.tmp")
        tmp.writeBytes(bytes)
        if (!AtomicFiles.replace(tmp, file)) {
            tmp.delete()
            return null
        }
    }
    // Title is persisted so the library row keeps it across restarts; the
    // localized default is stored on first install.
    val title = LocalPapers.all(context)[stableHash]
        ?: Strings["sample.title"].also { LocalPapers.remember(context, stableHash, it) }
    return OpenPaper(
        documentId = "local:$stableHash",
        title = title,
        file = file,
        // Stable synthetic hash derived from the PDF content.
        fileId = "local-$stableHash",
        null,
        null,
    )
}
