package com.bradania.zotero.ink

/**
 * Remote transport for the shared ink document: [fetch] reads the remote
 * state, [push] publishes a document against it.
 */
interface InkTransport {
    /**
     * Snapshot of the remote side as read by one fetch; it is handed back unchanged to push.
     */
    data class Remote(
        /** The merged document, or null when there is none. */
        val mergedDoc: ByteArray?,
        /** Version token to pass along with the next push. */
        val version: String?,
        /** Every remote file that was considered. */
        val files: List<RemoteFile>,
        /** Number of files that could not be read. */
        val unreadableGenerations: Int = 0,
    )

    /**
     * One file seen during a fetch, identified by id, with name and hash nullable.
     */
    data class RemoteFile(
        val id: String,
        val fileName: String?,
        val filehash: String?,
        /** Server-side version; 0 when unknown. */
        val version: Int = 0,
    )

    /**
     * Null when the remote state could not be obtained at all.
     */
    suspend fun fetch(): Remote?

    /** Publish [doc] against [existing]; returns an id for the upload, or null. */
    suspend fun push(doc: ByteArray, existing: Remote): String?
}
