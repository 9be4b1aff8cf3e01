package com.bradania.desktop.watch

import com.bradania.mendeley.mendeley.MendeleyClient
import com.bradania.mendeley.sync.WatchedFolderScan

/**
 * Uploads one found PDF whose bytes were already read and are passed in, so the upload uses exactly
 * the bytes that were read.
 */
internal class UploadCandidate(
    private val upload: WatchFolderUploader,
    private val candidate: WatchedFolderScan.Found,
    private val bytes: ByteArray,
    private val engine: WatchFolderEngine,
) {
    /**
     * Creates the remote document from the PDF, marks the candidate processed, and then retitles the
     * document to the candidate's name. The remote filename goes through
     * [MendeleyClient.asciiPdfFilename]; the title uses the local name as is.
     */
    suspend operator fun invoke(): MendeleyClient.RemoteDocument {
        // Only the remote filename is made ASCII; the title passed to the retitle step below keeps
        // the original name.
        val created = upload.createFromPdf(MendeleyClient.asciiPdfFilename(candidate.name), bytes)
        // The document exists upstream from here on; recording it before retitling keeps a retitle
        // failure from causing the file to be uploaded again.
        engine.store.markProcessed(candidate.fingerprint)
        // An exception thrown here escapes after the candidate was already marked processed, so it
        // will not be retried.
        return engine.retitled(upload, created, candidate.name)
    }
}
