/*
 * Routes watch-folder PDF uploads and retitles through one fixed Mendeley client.
 */
package com.bradania.desktop.watch

import com.bradania.mendeley.mendeley.MendeleyClient

/** Uploads watched PDFs through one pinned Mendeley client. */
class MendeleyUploader(private val pinned: MendeleyClient) : WatchFolderUploader {

    override suspend fun createFromPdf(filename: String, pdf: ByteArray): MendeleyClient.RemoteDocument =
        pinned.createDocumentFromPdf(filename, pdf).document

    /**
     * Retitling reuses the document's id and year, and passes null as the third argument.
     */
    override suspend fun retitle(document: MendeleyClient.RemoteDocument, title: String): MendeleyClient.RemoteDocument =
        pinned.updateDocumentMetadata(document.id, title, null, document.year)
}
