package com.bradania.desktop.library

import com.bradania.mendeley.mendeley.MendeleyClient

/**
 * What adding a document needs from the backend.
 */
interface LibraryAddBackend {
    /**
     * The onCreated callback receives a string id; it defaults to doing nothing.
     */
    suspend fun create(
        filename: String,
        pdf: ByteArray,
        onCreated: (String) -> Unit = {},
    ): MendeleyClient.RemoteDocument

    /**
     * Returns the updated record, which callers use in place of the one from create.
     */
    suspend fun update(
        documentId: String,
        title: String,
        authorNames: List<String>,
        year: Int?,
    ): MendeleyClient.RemoteDocument

    suspend fun delete(documentId: String)

    /** Keeps a local copy of a file that was just added. */
    suspend fun keepLocalCopy(
        document: MendeleyClient.RemoteDocument,
        pdf: ByteArray,
    ): Boolean
}
