package com.bradania.desktop.library

import android.content.Context
import com.bradania.mendeley.mendeley.MendeleyClient

/** The Mendeley-backed [LibraryAddBackend]: documents are created, updated and deleted through
 *  [MendeleyClient], and keepLocalCopy writes the PDF as the local copy of the document's PDF file. */
class MendeleyAddBackend(private val context: Context, accountId: String) : LibraryAddBackend {
    private val client = MendeleyClient(context, accountId)

    /**
     * onCreated is passed straight to the client, which decides when it receives the new
     * document's id.
     */
    override suspend fun create(
        filename: String,
        pdf: ByteArray,
        onCreated: (String) -> Unit,
    ): MendeleyClient.CreatedDocument =
        client.createDocumentFromPdf(filename, pdf, onCreated)

    override suspend fun update(
        documentId: String,
        title: String,
        authors: List<MendeleyClient.Author>?,
        year: Int?,
    ): MendeleyClient.RemoteDocument =
        client.updateDocumentMetadata(documentId, title, authors, year)

    override suspend fun delete(documentId: String) = client.deleteDocument(documentId)

    /**
     * Returns false when the document has no file that looks like a PDF; otherwise the result is
     * whatever LocalCopy.write reports.
     */
    override suspend fun keepLocalCopy(
        document: MendeleyClient.RemoteDocument,
        pdf: ByteArray,
    ): Boolean {
        // The document's first PDF file, by MIME type or by file name.
        val file = client.files(document.id)
            .firstOrNull { it.mimeType == "application/pdf" || it.fileName?.endsWith(".pdf", true) == true }
            ?: return false
        // File writing and catalog access run on the IO dispatcher so the caller's context is not
        // blocked.
        return kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
            // The server's filehash and the client's cache path for this file id go along, so the
            // written copy lands where the client looks for it.
            LocalCopy.write(pdf, file.filehash, client.cachedFilePath(file.id),
                com.bradania.mendeley.sync.SyncCatalog(context, client.profileId),
                file.id, document)
        }
    }
}
