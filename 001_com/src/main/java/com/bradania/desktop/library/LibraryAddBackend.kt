package com.bradania.desktop.library

import com.bradania.mendeley.mendeley.MendeleyClient

/**
 * The Mendeley operations used when adding a document, behind an interface.
 */
interface LibraryAddBackend {
    /**
     * onCreated receives an id string before the created document is returned.
     */
    suspend fun create(
        filename: String,
        pdf: ByteArray,
        onCreated: (String) -> Unit,
    ): MendeleyClient.CreatedDocument

    /**
     * A null authors list is accepted by the signature; the result is the document as stored after
     * the update.
     */
    suspend fun update(
        documentId: String,
        title: String,
        authors: List<MendeleyClient.Author>?,
        year: Int?,
    ): MendeleyClient.RemoteDocument

    /** Deletes the document with [documentId]. */
    suspend fun delete(documentId: String)

    /**
     * Keeps [pdf] as this machine's copy of [document]; returns whether a
     * copy was kept.
     */
    suspend fun keepLocalCopy(document: MendeleyClient.RemoteDocument, pdf: ByteArray): Boolean
}
