package com.bradania.desktop.library

import android.content.Context
import com.bradania.mendeley.mendeley.MendeleyClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The real backend, delegating to [MendeleyClient].
 *
 * [keepLocalCopy] stores the added PDF locally under the document's first
 * PDF file, if the document has one.
 */
class MendeleyAddBackend(private val context: Context, accountId: String) : LibraryAddBackend {
    private val client = MendeleyClient(context, accountId)

    /**
     * onCreated is passed straight to the client unchanged.
     */
    override suspend fun create(
        filename: String,
        pdf: ByteArray,
        onCreated: (String) -> Unit,
    ): MendeleyClient.CreatedDocument = client.createDocumentFromPdf(filename, pdf, onCreated)

    override suspend fun update(
        documentId: String,
        title: String,
        authors: List<MendeleyClient.Author>?,
        year: Int?,
    ): MendeleyClient.RemoteDocument =
        client.updateDocumentMetadata(documentId, title, authors, year)

    override suspend fun delete(documentId: String) = client.deleteDocument(documentId)

    override suspend fun keepLocalCopy(
        document: MendeleyClient.RemoteDocument,
        pdf: ByteArray,
    ): Boolean {
        // The first file counts when its MIME type is PDF or its name ends in ".pdf" in any letter
        // case; with neither, nothing is written and false is returned.
        val file = client.files(document.id)
            .firstOrNull { it.mimeType == "application/pdf" || it.fileName?.endsWith(".pdf", true) == true }
            ?: return false
        // Writing the copy is blocking I/O; keep it off the caller's thread.
        return withContext(Dispatchers.IO) { copyPdfToLocal(pdf, file, context, document) }
    }
}
