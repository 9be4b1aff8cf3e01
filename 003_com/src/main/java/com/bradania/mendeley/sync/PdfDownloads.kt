package com.bradania.mendeley.sync

import android.content.Context
import com.bradania.mendeley.mendeley.MendeleyClient
import java.io.File

/**
 * Answers "give me this reference's PDF". A cached copy recorded in the [SyncCatalog] is used
 * first, so re-opening a paper never fetches a second copy.
 */
object PdfDownloads {

    class Fetched(val file: File, val fileId: String, val filehash: String?, val groupId: String?)

    /** [groupId] is recorded with the file in the [SyncCatalog] when a filehash is known. */
    suspend fun fetch(
        client: MendeleyClient,
        context: Context,
        documentId: String,
        title: String,
        groupId: String? = null,
    ): Fetched {
        /**
         * A cached file is reused only if its catalog entry exists and the file is still on disk;
         * otherwise it falls through to a fresh lookup.
         */
        SyncCatalog(context, client.profileId).entries().firstOrNull { it.documentId == documentId }
            ?.let { known ->
                val cached = client.cachedFilePath(known.fileId)
                if (cached.exists()) return Fetched(cached, known.fileId, known.filehash, known.groupId ?: groupId)
            }

        val pdf = client.files(documentId).firstOrNull {
            // The first file that has a PDF mime type or a ".pdf" name, ignoring case, wins. If
            // none matches, this throws.
            it.mimeType == "application/pdf" || it.fileName?.endsWith(".pdf", true) == true
        } ?: error("no PDF attached")

        val target = client.cachedFilePath(pdf.id)
        /**
         * An existing file at the target path is kept as it is, so a file without a hash is still
         * reused on disk.
         */
        if (!target.exists()) client.downloadFile(pdf.id, target)

        /**
         * Without a filehash nothing is recorded, so the next call lists the files again.
         */
        pdf.filehash?.let { SyncCatalog(context, client.profileId).record(pdf.id, documentId, it, title, groupId) }
        return Fetched(target, pdf.id, pdf.filehash, groupId)
    }
}
