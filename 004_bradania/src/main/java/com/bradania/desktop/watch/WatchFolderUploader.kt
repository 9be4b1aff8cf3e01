package com.bradania.desktop.watch

import com.bradania.zotero.zotero.ZoteroClient

/**
 * Uploads a fresh PDF to Zotero and retitles the resulting document.
 *
 * An interface rather than calling [ZoteroClient] directly, so a fake can stand in for it.
 * [retitle] defaults to returning [document] unchanged, so an upload-only implementation need
 * not override it.
 */
interface WatchFolderUploader {
    /** Uploads [pdf] under [filename]. */
    suspend fun createFromPdf(filename: String, pdf: ByteArray): ZoteroClient.RemoteDocument

    /** Sets the document's title to [title]; the default returns [document] unchanged. */
    suspend fun retitle(document: ZoteroClient.RemoteDocument, title: String): ZoteroClient.RemoteDocument =
        document
}
