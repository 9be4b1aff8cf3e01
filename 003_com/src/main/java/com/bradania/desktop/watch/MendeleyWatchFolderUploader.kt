package com.bradania.desktop.watch

import com.bradania.mendeley.mendeley.MendeleyClient

/**
 * Uploads fresh PDFs to Mendeley through the pinned [MendeleyClient] the caller is already using.
 * [retitle] keeps the document's existing author names and year via
 * [MendeleyClient.updateDocumentMetadata].
 */
class MendeleyWatchFolderUploader(private val pinned: MendeleyClient) : WatchFolderUploader {
    /**
     * The filename is passed through unchanged; callers choose its encoding, as UploadCandidate
     * does with an ASCII form.
     */
    override suspend fun createFromPdf(filename: String, pdf: ByteArray): MendeleyClient.RemoteDocument =
        pinned.createDocumentFromPdf(filename, pdf).document

    /**
     * Only the title changes; author names and year are copied from the given document, so a stale
     * copy would overwrite newer remote values.
     */
    override suspend fun retitle(
        document: MendeleyClient.RemoteDocument,
        title: String,
    ): MendeleyClient.RemoteDocument =
        pinned.updateDocumentMetadata(
            documentId = document.id,
            title = title,
            // Null leaves the document's author list as it is.
            authors = null,
            year = document.year,
        )
}
