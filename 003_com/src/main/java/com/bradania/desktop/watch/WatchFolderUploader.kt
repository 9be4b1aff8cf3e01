package com.bradania.desktop.watch

import com.bradania.mendeley.mendeley.MendeleyClient

/**
 * Uploads a fresh PDF to Mendeley and retitles the resulting document.
 *
 * An interface rather than calling [com.bradania.mendeley.mendeley.MendeleyClient] directly, so a fake
 * can stand in for it. [retitle] defaults to returning [document] unchanged, so an upload-only
 * implementation need not override it.
 */
interface WatchFolderUploader {
    /** Uploads [pdf] under [filename]. */
    suspend fun createFromPdf(filename: String, pdf: ByteArray): MendeleyClient.RemoteDocument

    /** Sets the document's title to [title]; the default returns [document] unchanged. */
    suspend fun retitle(document: MendeleyClient.RemoteDocument, title: String): MendeleyClient.RemoteDocument =
        document
}
