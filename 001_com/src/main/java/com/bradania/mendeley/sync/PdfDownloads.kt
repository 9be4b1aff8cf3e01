package com.bradania.mendeley.sync

import android.content.Context
import com.bradania.mendeley.mendeley.MendeleyClient
import com.bradania.mendeley.websnapshot.MendeleyPaperFiles
import com.bradania.mendeley.websnapshot.WebSnapshotPdf
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

/**
 * Fetches a paper's PDF into the local cache, reusing what we already have.
 */
object PdfDownloads {

    /** A cached PDF, plus the identity needed to record what it is. */
    class Fetched(
        val file: File,
        val fileId: String,
        val filehash: String?,
        val groupId: String?,
        /** The file is a webpage we converted to a PDF, not Mendeley's own. */
        val webSnapshot: Boolean = false,
    )

    /**
     * @param onConverting called just before a web page is turned into a PDF.
     */
    suspend fun fetch(
        client: MendeleyClient,
        context: Context,
        documentId: String,
        title: String,
        groupId: String? = null,
        onConverting: (() -> Unit)? = null,
    ): Fetched = fetch(
        context, client.profileId, documentId, title, groupId, onConverting,
        files = { fetchFiles(client, documentId) },
        download = { fileId, target -> downloadToDestination(client, fileId, target) },
        cachedFilePath = { fileId -> client.cachedFilePath(fileId) },
    )

    /** Same as [fetch], with the Mendeley calls passed in. */
    internal suspend fun fetch(
        context: Context,
        profileId: String,
        documentId: String,
        title: String,
        groupId: String?,
        onConverting: (() -> Unit)?,
        files: suspend () -> List<MendeleyClient.RemoteFile>,
        download: suspend (fileId: String, target: File) -> Unit,
        cachedFilePath: (fileId: String) -> File,
    ): Fetched {
        // The catalog is checked before any network call. A hit is reused only if its file is
        // still on disk, so an entry whose cache file was deleted falls through to a fresh fetch.
        val cached = SyncCatalog(context, profileId).entries().firstOrNull { it.documentId == documentId }
        if (cached != null) {
            val onDisk = cachedFilePath(cached.fileId)
            if (onDisk.exists()) {
                // The catalog's group id wins over the caller's, which is used only when the entry
                // has none.
                return Fetched(onDisk, cached.fileId, cached.filehash,
                    cached.groupId ?: groupId, cached.webSnapshot)
            }
        }

        // This fails with an error when no attached file can be opened, so callers see an
        // exception rather than a null.
        val file = MendeleyPaperFiles.toOpen(files())
            ?: error("no PDF attached")
        val target = cachedFilePath(file.id)

        if (MendeleyPaperFiles.isWebPage(file)) {
            // An existing converted PDF at the target is reused without downloading or converting
            // again, but the catalog entry is still written.
            if (!target.exists()) {
                makeFromWebPage(context, file, target, title, onConverting, download)
            }
            SyncCatalog(context, profileId).record(SyncCatalog.Entry(
                fileId = file.id,
                documentId = documentId,
                filehash = file.filehash.orEmpty(),
                title = title,
                groupId = groupId,
                webSnapshot = true,
                1,
            ))
            return Fetched(target, file.id, file.filehash, groupId, webSnapshot = true)
        }

        if (!target.exists()) download(file.id, target)
        // Only a file with a known hash is recorded in the catalog.
        file.filehash?.let { SyncCatalog(context, profileId).record(file.id, documentId, it, title, groupId) }
        return Fetched(target, file.id, file.filehash, groupId)
    }

    /**
     * Turns a webpage snapshot into a PDF the reader can open.
     *
     * The download and the unpacked files are written to scratch space, which
     * is removed afterwards whether or not the conversion succeeded.
     */
    private suspend fun makeFromWebPage(
        context: Context,
        file: MendeleyClient.RemoteFile,
        target: File,
        title: String,
        onConverting: (() -> Unit)?,
        download: suspend (fileId: String, target: File) -> Unit,
    ) {
        val scratch = withContext(Dispatchers.IO) {
            File(context.cacheDir, "web-snapshot/${file.id}").apply {
                // Leftovers from an earlier run for the same file id are wiped first, so unpack
                // always starts from an empty directory.
                deleteRecursively()
                mkdirs()
            }
        }
        try {
            val handle = File(scratch, "download")
            download(file.id, handle)
            val staged = withContext(Dispatchers.IO) {
                unpackSnapshot(handle, file, scratch)
            }
            // This runs only after the download and unpack have succeeded, right before the slow
            // conversion.
            onConverting?.invoke()
            WebSnapshotPdf.make(staged, target, title, file.id)
        } finally {
            // Clean up even if the coroutine is being cancelled.
            withContext(NonCancellable + Dispatchers.IO) {
                scratch.deleteRecursively()
            }
        }
    }
}
